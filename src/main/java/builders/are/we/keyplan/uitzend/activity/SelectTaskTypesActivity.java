/*
 * Task type version of the generic entity selection screen. It loads all task types through the
 * content provider, turns the cursor into TmTaskType models, and shows them in a
 * TaskTypeListAdapter. It also answers the base class's at-least-one question with false.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import builders.are.we.keyplan.uitzend.adapter.CheckableEntityListAdapter;
import builders.are.we.keyplan.uitzend.adapter.TaskTypeListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.TmTaskType;

import java.util.List;

public class SelectTaskTypesActivity extends AbstractSelectEntitiesActivity<TmTaskType> {
    public static final String TRACK_SCREEN = "SelectTaskTypes";

    @Override
    protected CheckableEntityListAdapter<TmTaskType> createEntityListAdapter(Context context, List<TmTaskType> entities) {
        // The adapter receives the models produced by createMany together with the base class's
        // row layout id.
        return new TaskTypeListAdapter(context, getAdapterResourceId(), entities);
    }

    @Override
    protected List<TmTaskType> createMany(Cursor cursor) {
        return TmTaskType.createMany(cursor, false);
    }

    @Override
    protected CursorLoader createLoader() {
        // No selection or sort is given, so every task type row comes back in the provider's
        // default order.
        return new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE, null, null, null, null);
    }

    @Override
    protected boolean shouldSelectAtLeastOne() {
        return false;
    }
}
