/*
 * Lets a user assign many tasks of one department to a single employee at once. Three cursor
 * loaders fill cascading location, department and employee spinners: a new location restarts the
 * department loader, a new department restarts the employee loader, and either change clears the
 * chosen tasks. Tasks are picked in SelectTasksActivity and come back as JSON through
 * onActivityResult into mSelectedTasks. The assign action validates the form, updates each task's
 * employee, haste and deadline, and writes them all in one content provider batch before starting
 * synchronisation and closing. updateUI redraws the deadline and task labels from this shared
 * state.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.RmDepartmentContract;
import builders.are.we.keyplan.uitzend.database.contract.UserContract;
import builders.are.we.keyplan.uitzend.dialog.FutureDateTimePicker;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.query.PmLocationQuery;
import builders.are.we.keyplan.uitzend.utils.DateTimeFormatter;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One LoaderCallbacks implementation serves all three loaders, so every callback switches on the
 * loader id.
 */
public class AssignBulkTasksActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TRACK_SCREEN = "AssignBulkTasks";

    /**
     * The loader ids only tell the three loaders apart in the callbacks, so they must stay
     * distinct.
     */
    private static final int LOADER_LOCATIONS = 3;
    private static final int LOADER_DEPARTMENTS = 1;
    private static final int LOADER_EMPLOYEES = 2;

    /**
     * Matched in onActivityResult to recognise the result coming back from the task picker.
     */
    private static final int REQUEST_CODE_SELECT_TASKS = 0x15;

    /**
     * Each projection keeps a column named "_id" because a cursor adapter needs one; the ADAPTER
     * arrays bind only the name column into text1.
     */
    private static final String[] LOCATION_PROJECTION = new String[] {
            "_id",
            "name"
    };
    private static final String[] LOCATION_ADAPTER = new String[] {
            "name"
    };

    private static final String[] DEPARTMENT_PROJECTION = new String[] {
            "_id",
            "name"
    };
    private static final String[] DEPARTMENT_ADAPTER = new String[] {
            "name"
    };

    /**
     * The employee id is aliased to "_id", so the spinner's selected item id is the employee id
     * that doAssignTasks and validateForm read.
     */
    private static final String[] EMPLOYEE_PROJECTION = new String[] {
            Columns.asColumn(UserContract.QueryHelper.getSelectEmployeeWithUser(), "_id"),
            "full_name"
    };
    private static final String[] EMPLOYEE_ADAPTER = new String[] {
            "full_name"
    };

    private TextView mDeadlineErrorTextView;
    private TextView mDeadlineTextView;
    private FutureDateTimePicker mFutureDateTimePicker;
    private SwitchCompat mIsHasteSwitch;
    private SwitchCompat mOverrideHasteAndDeadline;
    private TextView mTasksErrorTextView;
    private TextView mTasksTextView;
    private Spinner mDepartmentSpinner;
    private SimpleCursorAdapter mDepartmentCursorAdapter;
    private Spinner mEmployeeSpinner;
    private SimpleCursorAdapter mEmployeeCursorAdapter;
    private Spinner mLocationSpinner;
    private SimpleCursorAdapter mLocationCursorAdapter;

    /**
     * Null means no location or department is chosen; the employee loader reads
     * mSelectedDepartmentId when it is created.
     */
    private Long mSelectedLocationId;
    private Long mSelectedDepartmentId;
    /**
     * Stays null until the task picker first returns. It is cleared whenever the location or
     * department changes, so tasks chosen for an earlier selection are not kept.
     */
    private ArrayList<TmTask> mSelectedTasks;

    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        setContentView(R.layout.activity_assign_bulk_tasks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // The picker starts at now plus a configured number of minutes, and every date change
        // redraws the labels through updateUI.
        mFutureDateTimePicker = new FutureDateTimePicker(this,
                Preferences.getCompanyTimeZoneOrDefault(this),
                DateTimeUtils.incrementDateByMinutes(new Date(), getResources().getInteger(R.integer.amount_of_minutes_to_add_for_new_deadline)),
                date -> updateUI()
        );

        // Every spinner row shows its single mapped column in text1.
        int[] to = new int[]{
                android.R.id.text1
        };

        mIsHasteSwitch = (SwitchCompat) findViewById(R.id.isHasteSwitch);
        mOverrideHasteAndDeadline = (SwitchCompat) findViewById(R.id.overrideHasteAndDeadlineSwitch);

        mLocationSpinner = (Spinner) findViewById(R.id.locationSpinner);
        mLocationCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, LOCATION_ADAPTER, to, 0);
        mLocationCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mLocationSpinner.setAdapter(mLocationCursorAdapter);
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedLocationId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSelectedLocationId(null);
            }

            // Acts only on a real change. If the current id is 5 and 5 is selected again, nothing
            // happens. If the current id is null, it always runs, even when the new id is also
            // null.
            void updateSelectedLocationId(@Nullable Long locationId) {
                if (mSelectedLocationId == null || !mSelectedLocationId.equals(locationId)) {
                    mSelectedLocationId = locationId;
                    // Restarting discards the old department query, and onCreateLoader builds it
                    // again for this id.
                    getLoaderManager().restartLoader(LOADER_DEPARTMENTS, null, AssignBulkTasksActivity.this);

                    if (mSelectedTasks != null) {
                        mSelectedTasks.clear();
                    }
                    updateUI();
                }
            }
        });

        mDepartmentSpinner = (Spinner) findViewById(R.id.departmentSpinner);
        mDepartmentCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, DEPARTMENT_ADAPTER, to, 0);
        mDepartmentCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDepartmentSpinner.setAdapter(mDepartmentCursorAdapter);
        mDepartmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedDepartmentId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSelectedDepartmentId(null);
            }

            void updateSelectedDepartmentId(@Nullable Long departmentId) {
                if (mSelectedDepartmentId == null || !mSelectedDepartmentId.equals(departmentId)) {
                    // The field is set before the restart because onCreateLoader reads it when it
                    // builds the employee query.
                    mSelectedDepartmentId = departmentId;
                    getLoaderManager().restartLoader(LOADER_EMPLOYEES, null, AssignBulkTasksActivity.this);

                    if (mSelectedTasks != null) {
                        mSelectedTasks.clear();
                    }
                    updateUI();
                }
            }
        });

        mEmployeeSpinner = (Spinner) findViewById(R.id.employeeSpinner);
        mEmployeeCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, EMPLOYEE_ADAPTER, to, 0);
        mEmployeeCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mEmployeeSpinner.setAdapter(mEmployeeCursorAdapter);

        // initLoader reuses a loader that already exists for an id, so existing cursors survive
        // recreation instead of being queried again.
        getLoaderManager().initLoader(LOADER_LOCATIONS, null, this);
        getLoaderManager().initLoader(LOADER_DEPARTMENTS, null, this);
        getLoaderManager().initLoader(LOADER_EMPLOYEES, null, this);

        mDeadlineErrorTextView = (TextView) findViewById(R.id.deadlineErrorTextView);
        mDeadlineTextView = (TextView) findViewById(R.id.deadlineTextView);
        mDeadlineTextView.setOnClickListener(view -> mFutureDateTimePicker.show());

        mTasksErrorTextView = (TextView) findViewById(R.id.tasksErrorTextView);
        mTasksTextView = (TextView) findViewById(R.id.tasksTextView);
        TableRow tasksTableRow = (TableRow) findViewById(R.id.tasksTableRow);
        // Before Lollipop, the row is given a selectable background drawable explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tasksTableRow.setBackground(ContextCompat.getDrawable(this, R.drawable.list_item_selectable_selector));
        }

        tasksTableRow.setOnClickListener(view -> {
            // The task picker needs a department, so the user is told to choose one first.
            if (mSelectedDepartmentId == null) {
                new AlertDialog.Builder(AssignBulkTasksActivity.this)
                        .setMessage(R.string.assign_bulk_tasks_selected_department)
                        .setPositiveButton(R.string.core_ok, null)
                        .show();
            } else {
                Intent intent = new Intent(AssignBulkTasksActivity.this, SelectTasksActivity.class);
                // Ids are sent as int extras, and the long values are narrowed with a cast.
                intent.putExtra(SelectTasksActivity.INTENT_DATA_SELECTED_LOCATION_ID, (int) mSelectedLocationId.longValue());
                intent.putExtra(SelectTasksActivity.INTENT_DATA_SELECTED_DEPARTMENT_ID, (int) mSelectedDepartmentId.longValue());
                // The current selection goes along as JSON, or null if the picker has not yet
                // returned.
                intent.putExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITIES_JSON, mSelectedTasks != null ? GsonBuilder.getGson().toJson(mSelectedTasks) : null);
                startActivityForResult(intent, REQUEST_CODE_SELECT_TASKS);
            }
        });

        resetErrors();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.assign_bulk_tasks_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_assign_tasks:
                doAssignTasks();
                return true;
            case android.R.id.home:
                // Confirmation is asked only when tasks are selected; otherwise the screen closes
                // straight away.
                if (mSelectedTasks != null && mSelectedTasks.size() > 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.task_details_close_edit)
                            .setPositiveButton(R.string.core_yes, (DialogInterface dialog, int which) -> finish())
                            .setNegativeButton(R.string.core_no, null)
                            .show();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds one update operation per selected task and applies them all together. On failure, it
     * offers to run the whole method again.
     */
    protected void doAssignTasks() {
        if (!validateForm()) {
            return;
        }

        // This is the aliased employee "_id" of the selected spinner row.
        int assignedRmEmployeeId = (int) mEmployeeSpinner.getSelectedItemId();

        // The actual operations list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (TmTask tmTask : mSelectedTasks) {
            // A task from a different department is reported and left out of the batch rather than
            // reassigned. The department id is narrowed to int before the comparison.
            if (tmTask.getRmDepartmentId().equals((int) mSelectedDepartmentId.longValue())) {
                tmTask.setRmEmployeeId(assignedRmEmployeeId);
                // Haste is overwritten only when the override switch is on; otherwise each task
                // keeps its own value.
                if (mOverrideHasteAndDeadline.isChecked()) {
                    tmTask.setIsHaste(mIsHasteSwitch.isChecked());
                }
                // The picker date is used when a task has no deadline or the override is on. This
                // is the same condition validateForm uses to decide whether to check the picker.
                if (tmTask.getDeadlineDatetime() == null || mOverrideHasteAndDeadline.isChecked()) {
                    tmTask.setDeadlineDatetime(mFutureDateTimePicker.getSelectedDate());
                }
                operations.add(tmTask.newUpdateOperation());
            } else {
                WabApplication.captureException(new Exception(String.format(Locale.getDefault(), "TmTask should be in the department[%1$d] for bulk assignment", mSelectedDepartmentId)));
            }
        }

        try {
            // Synchronisation and finish run only if the whole batch call returns without an
            // exception.
            getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);

            // Start the synchronisation Service
            getWabApplication().startSynchronizationService();

            finish();
        } catch (Exception e) {
            WabApplication.captureException(e);

            // Choosing yes calls doAssignTasks again, which re-validates and rebuilds the
            // operations from the current selection.
            new AlertDialog.Builder(AssignBulkTasksActivity.this)
                    .setMessage(R.string.core_data_saved_failed)
                    .setPositiveButton(R.string.core_yes, (DialogInterface dialog, int which) -> {
                        doAssignTasks();
                    })
                    .setNegativeButton(R.string.core_no, null)
                    .show();
        }
    }

    protected void resetErrors() {
        resetError(mDeadlineErrorTextView);
        resetError(mTasksErrorTextView);
    }

    /**
     * Checks every field before returning, so all errors show at once. Focus goes to the last
     * failing field in the order department, employee, deadline. A missing task selection shows an
     * error but never takes focus.
     */
    protected boolean validateForm() {
        resetErrors();

        View focusView = null;
        boolean cancel = false;

        long rmEmployeeId = mEmployeeSpinner.getSelectedItemId();

        if (mSelectedDepartmentId == null) {
            focusView = mDepartmentSpinner;
            cancel = true;
        }
        // The spinner reports INVALID_ROW_ID when no row is selected, for example when the
        // employee cursor is empty.
        if (rmEmployeeId == Spinner.INVALID_ROW_ID) {
            focusView = mEmployeeSpinner;
            cancel = true;
        }

        if (mSelectedTasks == null || mSelectedTasks.size() == 0) {
            setError(mTasksErrorTextView, getString(R.string.error_field_required));
            cancel = true;
            // Don't set focus here
        }

        // Verify deadline if:
        // - There is at least one task without a deadline.
        // - Based on setting
        boolean validateDeadline = false;
        // The deadline matters only if some task will receive the picker date. For example, if
        // every task already has a deadline and the override is off, the picker's validity is
        // ignored.
        if (mSelectedTasks != null) {
            for (TmTask task : mSelectedTasks) {
                if (task.getDeadlineDatetime() == null || mOverrideHasteAndDeadline.isChecked()) {
                    validateDeadline = true;
                    break;
                }
            }
        }
        if (validateDeadline) {
            if (!mFutureDateTimePicker.isValid()) {
                setError(mDeadlineErrorTextView, getString(R.string.task_details_deadline_should_be_in_the_future_error));
                focusView = mDeadlineErrorTextView;
                cancel = true;
            }
        }

        if (cancel && focusView != null) {
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id that is not one of the three loader constants.
        CursorLoader cursorLoader = null;

        switch (id) {
            case LOADER_LOCATIONS:
                PmLocationQuery pmQuery = new PmLocationQuery("LOCATIONS WITH MANAGED DEPARTMENT WITH UNASSIGNED TASKS");
                pmQuery.filterByHavingUnassignedTasks();
                pmQuery.filterByUserFilteredLocations(getWabApplication().getMe());
                cursorLoader = new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_PM_LOCATION, LOCATION_PROJECTION, pmQuery.build(), null, "PmLocation.name ASC");
                break;
            case LOADER_DEPARTMENTS:
                WhereConstraints whereConstraints = new WhereConstraints("MANAGED DEPARTMENT WITH UNASSIGNED TASKS");
                // Departments are limited by the current user's employee id and must also have
                // unassigned tasks at the chosen location; with none chosen, -1 matches no
                // department.
                whereConstraints.add(RmDepartmentContract.QueryHelper.getWhereForDepartmentUserIsMemberOrOptionalManager(getWabApplication().getMe().getRmEmployeeId().intValue(), true));
                whereConstraints.add(RmDepartmentContract.QueryHelper.getWhereForDepartmentHasUnassignedTasksAtLocation());
                String[] locationArgs = {String.valueOf(mSelectedLocationId != null ? mSelectedLocationId : -1)};
                cursorLoader = new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT, DEPARTMENT_PROJECTION, whereConstraints.build(), locationArgs, "RmDepartment.name ASC");
                break;
            case LOADER_EMPLOYEES:
                // With no department chosen, -1 is passed in place of a department id.
                String whereClause = UserContract.QueryHelper.getSelectForUserByDepartmentIdNotArchivedAndIsMemberOrOptionalManager(mSelectedDepartmentId != null ? mSelectedDepartmentId.intValue() : -1, false);
                cursorLoader = new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_USER, EMPLOYEE_PROJECTION, whereClause, null, "User.full_name ASC");
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor replaces the adapter's previous one. The spinner is enabled only when the
        // result has at least one row.
        switch (loader.getId()) {
            case LOADER_LOCATIONS:
                mLocationSpinner.setEnabled(data.getCount() > 0);
                mLocationCursorAdapter.changeCursor(data);
                mLocationCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_DEPARTMENTS:
                mDepartmentSpinner.setEnabled(data.getCount() > 0);
                mDepartmentCursorAdapter.changeCursor(data);
                mDepartmentCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_EMPLOYEES:
                mEmployeeSpinner.setEnabled(data.getCount() > 0);
                mEmployeeCursorAdapter.changeCursor(data);
                mEmployeeCursorAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case LOADER_LOCATIONS:
                mLocationSpinner.setEnabled(false);
                mLocationCursorAdapter.changeCursor(null);
                mLocationCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_DEPARTMENTS:
                mDepartmentSpinner.setEnabled(false);
                mDepartmentCursorAdapter.changeCursor(null);
                mDepartmentCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_EMPLOYEES:
                mEmployeeSpinner.setEnabled(false);
                mEmployeeCursorAdapter.changeCursor(null);
                mEmployeeCursorAdapter.notifyDataSetChanged();
                break;
        }
    }

    protected void updateUI() {
        // Callers such as the picker callback may run off the main thread, so the call is reposted
        // to the UI thread before any view is touched.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            runOnUiThread(this::updateUI);
        } else {
            // The deadline label always shows the picker date, even when no task will use it.
            mDeadlineTextView.setText(DateTimeFormatter.getInstance(this).formatDateToServerTimeZone(mFutureDateTimePicker.getSelectedDate(), true));

            if (mSelectedTasks != null && mSelectedTasks.size() > 0) {
                // The task label is a comma-separated list of each task's string form.
                mTasksTextView.setText(TextUtils.join(", ", AbstractModel.modelToStringArray(mSelectedTasks)));
            } else {
                mTasksTextView.setText("");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_SELECT_TASKS:
                // Only an OK result changes the selection, so cancelling keeps the previous tasks.
                // An OK result without JSON becomes an empty list.
                if (resultCode == RESULT_OK) {
                    String selectedEntitiesJson = intent.getStringExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITIES_JSON);
                    if (selectedEntitiesJson != null) {
                        mSelectedTasks = TmTask.createMany(selectedEntitiesJson);
                        // The tasks error is cleared only when at least one task came back.
                        if (mSelectedTasks.size() > 0) {
                            resetError(mTasksErrorTextView);
                        }
                    } else {
                        mSelectedTasks = new ArrayList<>();
                    }
                }
                break;
        }

        // Runs for every request code and result, so the labels always match mSelectedTasks.
        updateUI();
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }
}
