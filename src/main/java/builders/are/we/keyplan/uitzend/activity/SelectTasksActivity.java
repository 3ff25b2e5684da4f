/*
 * Selection screen for tasks, narrowed to one location and one department whose ids arrive in the
 * launching intent. createLoader combines those ids with two shared query helpers: one for tasks
 * without an employee and one for tasks not completed. The resulting cursor is converted into
 * TmTask models and shown with a task-specific row layout.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Bundle;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.adapter.CheckableEntityListAdapter;
import builders.are.we.keyplan.uitzend.adapter.TaskListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.List;

public class SelectTasksActivity extends AbstractSelectEntitiesActivity<TmTask> {
    public static final String TRACK_SCREEN = "SelectTasks";
    public static final String INTENT_DATA_SELECTED_LOCATION_ID = "selectedLocationId";
    public static final String INTENT_DATA_SELECTED_DEPARTMENT_ID = "selectedDepartmentId";

    private Integer mSelectedLocationId;
    private Integer mSelectedDepartmentId;

    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        // The ids are read before calling super so that they are set before any base class setup
        // runs. createLoader unboxes them with intValue, which would throw on a null Integer. A
        // missing extra gives 0, so the query then filters on id 0.
        mSelectedDepartmentId = getIntent().getIntExtra(INTENT_DATA_SELECTED_DEPARTMENT_ID, 0);
        mSelectedLocationId = getIntent().getIntExtra(INTENT_DATA_SELECTED_LOCATION_ID, 0);

        super.onCreateExtended(savedInstanceState);
    }

    @Override
    protected CheckableEntityListAdapter<TmTask> createEntityListAdapter(Context context, List<TmTask> entities) {
        return new TaskListAdapter(context, getAdapterResourceId(), entities);
    }

    @Override
    protected List<TmTask> createMany(Cursor cursor) {
        return TmTask.createMany(cursor, false);
    }

    @Override
    protected CursorLoader createLoader() {
        // The four constraints are passed through build() as the selection string with no
        // selection arguments, so each value is placed directly into the query text.
        WhereConstraints whereConstraints = new WhereConstraints();

        whereConstraints.add("_OBJECT_pm_location_id", mSelectedLocationId.intValue());
        whereConstraints.add("TmTask.rm_department_id", mSelectedDepartmentId.intValue());
        whereConstraints.add(TmTaskContract.QueryHelper.getWhereForEmployeeIsNull());
        whereConstraints.add(TmTaskContract.QueryHelper.getWhereForNotCompleted());

        // Rows are ordered by the task contract's shared sort query rather than by the provider's
        // default order.
        return new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_TM_TASK, null, whereConstraints.build(), null, TmTaskContract.QueryHelper.getSortQuery());
    }

    @Override
    protected int getAdapterResourceId() {
        // Row layout handed to TaskListAdapter through createEntityListAdapter.
        return R.layout.item_selectable_task;
    }
}
