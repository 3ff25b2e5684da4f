/*
 * Shows one object's details and opens tasks from it. The launching intent carries an object id, a
 * filter type and an entry context. Those three values pick the toolbar title and subtitle and are
 * handed to a single ObjectDetailsFragment. When the fragment reports a task click, the screen
 * builds the intent for TaskActivity. mObjectId and mFilterType are set only in onCreateExtended,
 * and both the new-task button and the task launch reuse them, so they carry meaningful values
 * only after creation has run.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.fragment.ObjectDetailsFragment;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;

public class ObjectActivity extends AbstractActivity implements ObjectDetailsFragment.OnObjectDetailsFragmentInteractionListener {
    /**
     * Screen name reported to analytics through getAnalyticsActivityName.
     */
    public static final String TRACK_SCREEN = "PmObject";

    private static final String TAG = ObjectActivity.class.getSimpleName();

    /**
     * Holds -1 when the launching intent has no object id extra.
     */
    private int mObjectId;
    private FilterType mFilterType;

    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        setContentView(R.layout.activity_object);

        // Supports action bar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupAddNewTaskFloatingButton();

        // Shows home button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The extra keys here must match the ones the starting screen used, or the defaults apply:
        // -1 for the id and null for the two enums.
        mObjectId = getIntent().getIntExtra(Constants.INTENT_DATA.OBJECT_ID, -1);
        mFilterType = (FilterType) getIntent().getSerializableExtra(Constants.INTENT_DATA.FILTER_TYPE);
        EntryContext entryContext = (EntryContext) getIntent().getSerializableExtra(Constants.INTENT_DATA.ENTRY_CONTEXT);

        Log.d(TAG, String.format("activity started: %d %s %s", mObjectId, mFilterType.toString(), entryContext.toString()));

        // Sets toolbar title and subtitle
        String title = "";
        String subtitle = "";

        // The title depends on both the entry context and the filter type. TODAY with MY_OBJECTS
        // gives object_overview_rentable, while TODAY with any other filter gives my_tasks_today.
        // ASSIGN ignores the filter. Any context not listed leaves the title empty.
        switch (entryContext) {
            case TODAY:
                title = getString(mFilterType == FilterType.MY_OBJECTS ? R.string.object_overview_rentable : R.string.my_tasks_today);
                break;
            case LATER:
                title = getString(mFilterType == FilterType.MY_OBJECTS ? R.string.object_overview_all : R.string.my_tasks_later);
                break;
            case ASSIGN:
                title = getString(R.string.my_tasks_to_assign);
                break;
        }

        // The subtitle follows the filter type alone. A filter value not listed keeps the empty
        // string.
        switch (mFilterType) {
            case TODO:
                subtitle = getString(R.string.menu_my_tasks);
                break;
            case DEPARTMENT:
                subtitle = getString(R.string.menu_department_tasks);
                break;
            case MY_OBJECTS:
                subtitle = getString(R.string.menu_object_overview);
                break;
        }

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // When the activity is recreated, for example on rotation, the fragment manager restores
        // the fragment under this tag. Adding it again would stack a second copy, so the tag here
        // must equal the one used in add.
        if (fragmentManager.findFragmentByTag(ObjectDetailsFragment.class.getSimpleName()) == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, ObjectDetailsFragment.newInstance(mObjectId, mFilterType, entryContext), ObjectDetailsFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this screen instead of building a parent, so the user returns
            // to whichever screen started it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void startNewTaskActivity() {
        // Fills the base class hook so that a task created from the floating button starts out
        // with this object's id and filter type.
        startNewTaskActivity(mObjectId, mFilterType);
    }

    @Override
    public void onObjectDetailsTaskClicked(PmObject objectModel, TmTask taskModel, FilterType filterType, EntryContext entryContext) {
        Log.d(TAG, String.format("onObjectDetailsTaskClicked: %s %s %s %s", objectModel, taskModel, filterType, entryContext));

        openTaskActivity(taskModel, filterType, entryContext);
    }

    protected void openTaskActivity(TmTask taskModel, FilterType filterType, EntryContext entryContext) {
        // A null task opens nothing. Each optional extra is added only when non-null, so the
        // receiving screen sees a missing extra rather than a stored null.
        if (taskModel != null) {
            Intent intent = new Intent(this, TaskActivity.class);

            // Passes the filter type of this screen as parent filter type
            FilterType parentFilterType = mFilterType;
            if (parentFilterType != null) {
                intent.putExtra(Constants.INTENT_DATA.PARENT_FILTER_TYPE, parentFilterType);
            }
            if (filterType != null) {
                intent.putExtra(Constants.INTENT_DATA.FILTER_TYPE, filterType);
            }
            if (entryContext != null) {
                intent.putExtra(Constants.INTENT_DATA.ENTRY_CONTEXT, entryContext);
            }
            intent.putExtra(Constants.INTENT_DATA.TASK_ID, taskModel.getTmTaskId());

            User me = getWabApplication().getMe();
            // The photo permission is worked out here and passed as a boolean. It is false
            // whenever no current user is known, so isAllowedToAddPhoto is never called with null.
            intent.putExtra(Constants.INTENT_DATA.TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO, me != null && taskModel.isAllowedToAddPhoto(me));

            startActivity(intent);
        }
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }
}
