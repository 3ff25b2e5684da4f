/*
 * Lists the user's objects in a single group that the search box narrows as the user types.
 * AbstractMainContextFragment drives the loading and calls setupGroups and then createLoader.
 * onQueryTextChange stores the query and restarts that group's loader, so createLoader builds a
 * new where clause that includes the current text.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.SearchView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.MyObjectsOverviewExpandableListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.PmObjectContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;

public class MyObjectsOverviewFragment extends AbstractMainContextFragment<MyObjectsOverviewExpandableListAdapter>
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener {

    private static final String TRACK_SCREEN = "MyObjectsOverview";

    /**
     * Is null until setupGroups runs, which is why onQueryTextChange checks it before restarting
     * anything.
     */
    private Group mGroup;
    /**
     * Starts as null and is replaced on every keystroke. createLoader passes it straight into the
     * where clause for the overview.
     */
    private String mSearchQuery;

    @Override
    protected Group.GroupList setupGroups() {
        Group.GroupList groupList = new Group.GroupList();
        // The title is empty because this screen shows only one group.
        mGroup = new Group("", FilterType.MY_OBJECTS, EntryContext.LATER);
        groupList.add(mGroup);
        return groupList;
    }

    @Override
    protected CursorLoader createLoader(Group group) {
        // Queries the PmObject table with a where clause built from the current user, the group's
        // filter and entry context, and the search text. The sort order depends on the filter
        // type.
        return new CursorLoader(
                requireActivity(),
                WabContentProviderInfo.CONTENT_URI_PM_OBJECT,
                null,
                PmObjectContract.QueryHelper.getWhereForOverview(getMe(), group.getFilterType(), group.getEntryContext(), mSearchQuery),
                null,
                PmObjectContract.QueryHelper.getSortQuery(group.getFilterType())
        );
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.object_overview_no_results);
    }

    @Override
    protected String getTrackScreenName() {
        return TRACK_SCREEN;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, because filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQuery = newText;
        if (mGroup != null) {
            // Restarting makes the loader manager call createLoader again, so the new mSearchQuery
            // reaches the query. resetLoader then clears the group's current rows.
            getLoaderManager().restartLoader(mGroup.getLoaderId(), null, this);
            resetLoader(mGroup);
        }
        return true;
    }
}
