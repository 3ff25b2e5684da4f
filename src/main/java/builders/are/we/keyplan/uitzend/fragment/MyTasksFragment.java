package builders.are.we.keyplan.uitzend.fragment;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.MyTasksExpandableListAdapter;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;

/**
 * Lists the user's own tasks in three groups: today, later and still to assign.
 */
public class MyTasksFragment extends AbstractMainContextFragment<MyTasksExpandableListAdapter>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TRACK_SCREEN = "MyTasks";

    @Override
    protected Group.GroupList setupGroups() {
        Group.GroupList groupList = new Group.GroupList();
        groupList.add(new Group(getString(R.string.my_tasks_today), FilterType.TODO, EntryContext.TODAY));
        groupList.add(new Group(getString(R.string.my_tasks_later), FilterType.TODO, EntryContext.LATER));
        groupList.add(new Group(getString(R.string.my_tasks_to_assign), FilterType.TODO, EntryContext.ASSIGN));
        return groupList;
    }

    @Override
    protected String getTrackScreenName() {
        return TRACK_SCREEN;
    }

    @Override
    protected String getEmptyText() {
        // Shown when none of the three groups has any rows.
        return getString(R.string.my_tasks_no_results);
    }
}
