/*
 * Shows department tasks as an expandable list with two sections, today and later, both filtered
 * by FilterType.DEPARTMENT. AbstractMainContextFragment does the loading, tracking and empty-state
 * display and calls the three overrides here for the groups, the screen name and the empty text.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.DepartmentTasksExpandableListAdapter;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;

public class DepartmentTasksFragment extends AbstractMainContextFragment<DepartmentTasksExpandableListAdapter>
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TRACK_SCREEN = "DepartmentTasks";

    @Override
    protected Group.GroupList setupGroups() {
        // The order of the adds sets the order of the sections on screen. The two groups differ
        // only in their EntryContext.
        Group.GroupList groupList = new Group.GroupList();
        groupList.add(new Group(getString(R.string.my_tasks_today), FilterType.DEPARTMENT, EntryContext.TODAY));
        groupList.add(new Group(getString(R.string.my_tasks_later), FilterType.DEPARTMENT, EntryContext.LATER));
        return groupList;
    }

    @Override
    protected String getTrackScreenName() {
        return TRACK_SCREEN;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.department_tasks_no_results);
    }
}
