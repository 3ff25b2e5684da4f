/*
 * Runs the form for creating a new task. A background TaskLoader builds the TmTask, and eight
 * cursor loaders fill the task types, the photos and the cascading spinners (location to group to
 * subgroup to object, and department to employee). The mSelected* fields are shared by the spinner
 * listeners, the loader queries, the saved instance state and TaskLoader. Each spinner change
 * restarts the loader that depends on it, and that loader's query reads those fields.
 * onLoadFinished ignores every result until mTask is set; TaskLoader then restarts all loaders.
 * Once every loader reports finished, a snapshot string of the form is stored, so Back can warn
 * about unsaved edits. Saving validates the form, copies the widget values into the task, inserts
 * it with its task types and starts synchronization.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.adapter.PhotoAdapter;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.UserContract;
import builders.are.we.keyplan.uitzend.dialog.FutureDateTimePicker;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.keyplan.uitzend.query.PmGroupQuery;
import builders.are.we.keyplan.uitzend.query.PmLocationQuery;
import builders.are.we.keyplan.uitzend.query.PmSubGroupQuery;
import builders.are.we.keyplan.uitzend.query.TmTaskTypeQuery;
import builders.are.we.keyplan.uitzend.utils.DateTimeFormatter;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;
import builders.are.we.waf.libraries.utils.FormUtils;
import builders.are.we.waf.libraries.utils.IntentUtils;
import builders.are.we.waf.libraries.utils.InterfaceUtils;
import builders.are.we.waf.view.SpaceItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the callback for all eight loaders itself. onCreateLoader, onLoadFinished and
 * onLoaderReset each switch on the loader id, so adding a loader means adding a case to all three.
 */
public class NewTaskActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Screen name handed to analytics through getAnalyticsActivityName.
     */
    public static final String TRACK_SCREEN = "NewTask";

    private static final String TAG = NewTaskActivity.class.getSimpleName();

    /**
     * Request code for SelectTaskTypesActivity. It must differ from PICK_IMAGE, the request code
     * used for photo picking, because onActivityResult tells the two results apart only by this
     * number.
     */
    private static final int REQUEST_CODE_SELECT_TASK_TYPES = 22;

    /**
     * Loader ids. They are also the keys of mFinishedLoading, so each value must be unique.
     */
    private static final int LOADER_GROUPS = 1;
    private static final int LOADER_DEPARTMENTS = 2;
    private static final int LOADER_OBJECTS = 3;
    private static final int LOADER_EMPLOYEES = 4;
    private static final int LOADER_PHOTOS = 5;
    private static final int LOADER_LOCATIONS = 6;
    private static final int LOADER_SUBGROUPS = 7;
    private static final int LOADER_TASK_TYPE = 8;

    /**
     * Bundle key for the task id. The same constant is used to write in onSaveInstanceState and to
     * read in onRestoreInstanceState, so the two always match.
     */
    private static final String STATE_KEY_TASK_ID = "taskId";

    private static final String STATE_KEY_SELECTED_TASK_TYPES = "selectedTaskTypes";
    private static final String STATE_KEY_SELECTED_LOCATION_ID = "selectedLocationId";
    private static final String STATE_KEY_SELECTED_GROUP_ID = "selectedGroupId";
    private static final String STATE_KEY_SELECTED_SUBGROUP_ID = "selectedSubgroupId";
    private static final String STATE_KEY_SELECTED_DEPARTMENT_ID = "selectedDepartmentId";
    private static final String STATE_KEY_SELECTED_OBJECT_ID = "selectedObjectId";
    private static final String STATE_KEY_SELECTED_EMPLOYEE_ID = "selectedEmployeeId";

    private static final String STATE_KEY_SELECTED_DEADLINE_DATE = "selectedDeadlineDate";

    /**
     * Bundle key for mManualSelectedTaskTypes. Keeping it across recreation stops a reload of the
     * task types from overwriting the user's own choice.
     */
    private static final String STATE_KEY_MANUAL_SELECTED_TASK_TYPES = "manualSelectedTaskTypes";

    /**
     * Every spinner projection includes _id because SimpleCursorAdapter needs that column. Its
     * value becomes the item id passed to the selection listeners and returned by
     * getSelectedItemId.
     */
    private static final String[] SUBGROUP_PROJECTION = new String[]{
            "_id",
            "name"
    };

    /**
     * Adapter source column. It is bound to android.R.id.text1 through ui_fields, so each spinner
     * row shows only the name.
     */
    private static final String[] SUBGROUPS_ADAPTER = new String[]{
            "name"
    };

    private static final String[] LOCATION_PROJECTION = new String[]{
            "_id",
            "name"
    };

    private static final String[] LOCATIONS_ADAPTER = new String[]{
            "name"
    };

    private static final String[] GROUP_PROJECTION = new String[]{
            "_id",
            "name"
    };

    private static final String[] GROUPS_ADAPTER = new String[]{
            "name"
    };

    private static final String[] DEPARTMENT_PROJECTION = new String[]{
            "_id",
            "name"
    };

    private static final String[] DEPARTMENT_ADAPTER = new String[]{
            "name"
    };

    private static final String[] OBJECT_PROJECTION = new String[]{
            "_id",
            "name"
    };

    private static final String[] OBJECT_ADAPTER = new String[]{
            "name"
    };

    /**
     * The employee id comes from the helper's select expression, aliased as _id. getSelectedItemId
     * on the employee spinner therefore returns that value, and it is what gets saved as the
     * task's employee id.
     */
    private static final String[] EMPLOYEE_PROJECTION = new String[]{
            Columns.asColumn(UserContract.QueryHelper.getSelectEmployeeWithUser(), "_id"),
            "full_name"
    };

    private static final String[] EMPLOYEE_ADAPTER = new String[]{
            "full_name"
    };

    /**
     * Per-loader flag: false when onCreateLoader builds the loader, true once its cursor has been
     * applied. TaskLoader replaces the whole array. The form snapshot is taken only when every
     * flag present is true.
     */
    private SparseBooleanArray mFinishedLoading = new SparseBooleanArray();

    /**
     * Stays null until TaskLoader.onPostExecute assigns it. updateUI, onResume and onLoadFinished
     * do nothing while it is null.
     */
    private TmTask mTask;

    private ScrollView mScrollView;

    private Spinner mLocationSpinner;

    private EditText mTaskTypesEditText;
    private TextInputLayout mTaskTypesEditTextInputLayout;
    private EditText mTitleEditText;
    private EditText mDetailsEditText;

    private AppCompatCheckBox mEmployeeSpinnerCheckbox;
    private AppCompatCheckBox mDeadlineCheckbox;

    private Spinner mSubgroupSpinner;
    private Spinner mGroupSpinner;
    private Spinner mDepartmentSpinner;
    private Spinner mObjectSpinner;
    private Spinner mEmployeeSpinner;

    private ViewGroup mPhotosGroup;
    private PhotoAdapter mPhotosRecyclerViewAdapter;

    private TextView mDeadlineTextView;

    private TextView mObjectLabelTextView;

    private TextView mObjectErrorTextView;
    private TextInputLayout mTitleEditTextInputLayout;
    private TextInputLayout mDetailsEditTextInputLayout;

    private TextView mDeadlineErrorTextView;

    private SwitchCompat mIsHasteSwitch;

    private ProgressBar mLoadingDataProgressBar;
    /**
     * Keeps the last photos cursor, so it can be closed when a new one arrives or when the loader
     * resets.
     */
    private Cursor mPhotosCursor;
    private FutureDateTimePicker mFutureDateTimePicker;

    /**
     * Id of the loaded task. The task type and photo queries filter on it, and new photos are
     * attached to it. It is restored from saved state.
     */
    private Integer mTaskId;
    private ViewGroup mEmployeeGroup;

    /**
     * Snapshot of the form values taken after the first full load. While it is null,
     * hasFormChanged reports false and Back never asks for confirmation.
     */
    private String mFormHash;

    /**
     * Deadline the user intends to set. It is filled from the task, from the picker callback, from
     * a default of now plus the configured minutes, or from saved state.
     */
    private Date mSelectedDeadlineDate;
    /**
     * The mSelected* ids hold the intended spinner choices. They are applied again after every
     * cursor swap through FormUtils.setSelectedItemForSpinnerById. The listeners overwrite them,
     * and the loader queries read them when the loaders are built.
     */
    private Long mSelectedLocationId;
    private SimpleCursorAdapter mLocationCursorAdapter;
    private Long mSelectedGroupId;
    private SimpleCursorAdapter mGroupCursorAdapter;
    private Long mSelectedSubgroupId;
    private SimpleCursorAdapter mSubgroupCursorAdapter;
    private Long mSelectedDepartmentId;
    private SimpleCursorAdapter mDepartmentCursorAdapter;
    private Long mSelectedObjectId;
    private SimpleCursorAdapter mObjectCursorAdapter;
    private Long mSelectedEmployeeId;
    private SimpleCursorAdapter mEmployeeCursorAdapter;
    /**
     * Held so onDestroy can cancel it.
     */
    private TaskLoader mTmTaskAsyncTask;
    /**
     * Task types chosen for this task. They come from the task type loader, from the selector
     * activity's JSON result or from saved state, and may be null.
     */
    protected ArrayList<TmTaskType> mSelectedTaskTypes;
    /**
     * True once the user has confirmed a choice in the selector. From then on, results from the
     * task type loader no longer replace mSelectedTaskTypes.
     */
    protected boolean mManualSelectedTaskTypes = false;

    /**
     * Builds and wires the views, then starts TaskLoader and initializes every loader. Loaders
     * that finish before the task arrives are ignored by onLoadFinished; TaskLoader restarts all
     * of them once mTask is set, so those results are applied then.
     */
    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateExtended");
        super.onCreateExtended(savedInstanceState);
        this.setContentView(R.layout.activity_new_task);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // Target view for the single displayed column of every spinner adapter.
        int[] ui_fields = new int[]{
                android.R.id.text1
        };

        RecyclerView photosRecyclerView = (RecyclerView) findViewById(R.id.photosRecyclerView);
        // Shows photos in a vertical staggered grid of three columns.
        photosRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        mPhotosRecyclerViewAdapter = new PhotoAdapter(this, Api.getInstance().getImageLoader(), true);
        photosRecyclerView.setAdapter(mPhotosRecyclerViewAdapter);
        photosRecyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.photos_margin)));

        mScrollView = (ScrollView) this.findViewById(R.id.scrollView);
        // Hidden while the task loads. TaskLoader.onPostExecute shows it and hides the progress
        // bar.
        mScrollView.setVisibility(View.GONE);
        // Tints the scroll edge effect only on versions before Lollipop.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            InterfaceUtils.changeEdgeEffect(this, mScrollView, R.color.colorAccent);
        }

        mPhotosGroup = (ViewGroup) this.findViewById(R.id.photosGroup);

        mTitleEditText = (EditText) this.findViewById(R.id.titleEditText);
        mDetailsEditText = (EditText) this.findViewById(R.id.detailsEditText);
        mTitleEditTextInputLayout = (TextInputLayout) this.findViewById(R.id.titleEditTextInputLayout);
        mDetailsEditTextInputLayout = (TextInputLayout) this.findViewById(R.id.detailsEditTextInputLayout);
        mIsHasteSwitch = (SwitchCompat) this.findViewById(R.id.isHasteSwitch);
        mEmployeeSpinnerCheckbox = (AppCompatCheckBox) this.findViewById(R.id.employeeSpinnerCheckbox);
        mEmployeeGroup = (ViewGroup) this.findViewById(R.id.employeeGroup);

        mLoadingDataProgressBar = (ProgressBar) this.findViewById(R.id.loadingDataProgressBar);

        TableRow taskTypesTableRow = (TableRow) this.findViewById(R.id.taskTypesTableRow);
        mTaskTypesEditText = (EditText) this.findViewById(R.id.taskTypesEditText);
        mTaskTypesEditTextInputLayout = (TextInputLayout) this.findViewById(R.id.taskTypesEditTextInputLayout);
        mSubgroupSpinner = (Spinner) this.findViewById(R.id.subgroupSpinner);
        // Adapters start with no cursor; onLoadFinished supplies one and onLoaderReset clears it.
        mSubgroupCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, SUBGROUPS_ADAPTER, ui_fields, 0);
        mSubgroupCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSubgroupSpinner.setAdapter(mSubgroupCursorAdapter);
        // The objects query filters on subgroup id, so any change, including losing the selection,
        // restarts the objects loader.
        mSubgroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedSubgroupId = id;
                getLoaderManager().restartLoader(LOADER_OBJECTS, null, NewTaskActivity.this);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedSubgroupId = null;
                getLoaderManager().restartLoader(LOADER_OBJECTS, null, NewTaskActivity.this);
            }
        });

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            taskTypesTableRow.setBackground(ContextCompat.getDrawable(this, R.drawable.list_item_selectable_selector));
        }
        // The same listener sits on the row, the input layout and the edit text, so a tap anywhere
        // on the field opens the selector. The current selection goes out as JSON under
        // selectedEntitiesJson, or null when no list exists.
        View.OnClickListener taskTypesCallback = view -> {
            Intent intent = new Intent(NewTaskActivity.this, SelectTaskTypesActivity.class);
            intent.putExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITIES_JSON, mSelectedTaskTypes != null ? GsonBuilder.getGson().toJson(mSelectedTaskTypes) : null);
            startActivityForResult(intent, REQUEST_CODE_SELECT_TASK_TYPES);
        };

        taskTypesTableRow.setOnClickListener(taskTypesCallback);
        mTaskTypesEditTextInputLayout.setOnClickListener(taskTypesCallback);
        mTaskTypesEditText.setOnClickListener(taskTypesCallback);

        mLocationSpinner = (Spinner) this.findViewById(R.id.locationSpinner);
        mLocationCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, LOCATIONS_ADAPTER, ui_fields, 0);
        mLocationCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mLocationSpinner.setAdapter(mLocationCursorAdapter);
        // A location change restarts the groups loader. When the groups finish, onLoadFinished
        // restarts subgroups, and they in turn restart objects, so one location change ripples
        // down the whole chain.
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedLocationId = id;
                getLoaderManager().restartLoader(LOADER_GROUPS, null, NewTaskActivity.this);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedLocationId = null;
                getLoaderManager().restartLoader(LOADER_GROUPS, null, NewTaskActivity.this);
            }
        });

        mGroupSpinner = (Spinner) this.findViewById(R.id.groupSpinner);
        mGroupCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, GROUPS_ADAPTER, ui_fields, 0);
        mGroupCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mGroupSpinner.setAdapter(mGroupCursorAdapter);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedGroupId = id;
                // Subgroups are filtered by both group and location, so a group change reloads
                // them.
                getLoaderManager().restartLoader(LOADER_SUBGROUPS, null, NewTaskActivity.this);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedGroupId = null;
                getLoaderManager().restartLoader(LOADER_SUBGROUPS, null, NewTaskActivity.this);
            }
        });

        mDepartmentSpinner = (Spinner) this.findViewById(R.id.departmentSpinner);
        mDepartmentCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, DEPARTMENT_ADAPTER, ui_fields, 0);
        mDepartmentCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDepartmentSpinner.setAdapter(mDepartmentCursorAdapter);
        // The employee area is shown and enabled only when the current user manages the chosen
        // department. The long row id is narrowed to int for that check. The employee list is then
        // reloaded for the new department.
        mDepartmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedDepartmentId = id;
                boolean isDepartmentManager = getWabApplication().getMe().isManagerOfDepartment((int) id);
                mEmployeeSpinner.setEnabled(isDepartmentManager);
                mEmployeeGroup.setVisibility(isDepartmentManager ? View.VISIBLE : View.GONE);
                getLoaderManager().restartLoader(LOADER_EMPLOYEES, null, NewTaskActivity.this);
            }

            // With no department, only the employee list reloads. The visibility set by the last
            // selection stays as it was.
            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedDepartmentId = null;
                getLoaderManager().restartLoader(LOADER_EMPLOYEES, null, NewTaskActivity.this);
            }
        });

        mObjectSpinner = (Spinner) this.findViewById(R.id.objectSpinner);
        mObjectCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, OBJECT_ADAPTER, ui_fields, 0);
        mObjectCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mObjectSpinner.setAdapter(mObjectCursorAdapter);
        // No other loader depends on the object, so only the id is recorded.
        mObjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedObjectId = id;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedObjectId = null;
            }
        });
        mObjectErrorTextView = (TextView) this.findViewById(R.id.objectErrorTextView);
        mObjectLabelTextView = (TextView) this.findViewById(R.id.objectLabelTextView);

        mEmployeeSpinner = (Spinner) this.findViewById(R.id.employeeSpinner);
        mEmployeeCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, EMPLOYEE_ADAPTER, ui_fields, 0);
        mEmployeeCursorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mEmployeeSpinner.setAdapter(mEmployeeCursorAdapter);
        mEmployeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mSelectedEmployeeId = id;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedEmployeeId = null;
            }
        });
        // Showing or hiding the employee spinner is done in updateUI, which reads this checkbox.
        mEmployeeSpinnerCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateUI());

        mDeadlineCheckbox = (AppCompatCheckBox) this.findViewById(R.id.deadlineCheckbox);
        // Ticking the deadline box with no date yet picks now plus the configured number of
        // minutes. This happens only after the task has loaded. Example: with the resource set to
        // 60, ticking at 10:00 gives 11:00.
        mDeadlineCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mTask != null && isChecked && mSelectedDeadlineDate == null) {
                mSelectedDeadlineDate = DateTimeUtils.incrementDateByMinutes(new Date(), getResources().getInteger(R.integer.amount_of_minutes_to_add_for_new_deadline));
            }
            updateUI();
        });

        mDeadlineErrorTextView = (TextView) this.findViewById(R.id.deadlineErrorTextView);
        mDeadlineTextView = (TextView) this.findViewById(R.id.deadlineTextView);
        // Opens the lazily created picker. Its callback stores the chosen date and refreshes the
        // view.
        mDeadlineTextView.setOnClickListener(view -> getFutureDateTimePicker().show());

        // The flag is true when the activity is being recreated. TaskLoader then keeps the
        // restored selections instead of seeding them from the task.
        mTmTaskAsyncTask = new TaskLoader(this, (savedInstanceState != null));
        mTmTaskAsyncTask.execute();

        // initLoader reuses loaders that survived a configuration change. Their results stay
        // unused until mTask is set.
        getLoaderManager().initLoader(LOADER_TASK_TYPE, null, this);
        getLoaderManager().initLoader(LOADER_LOCATIONS, null, this);

        getLoaderManager().initLoader(LOADER_GROUPS, null, this);
        getLoaderManager().initLoader(LOADER_SUBGROUPS, null, this);
        getLoaderManager().initLoader(LOADER_DEPARTMENTS, null, this);
        getLoaderManager().initLoader(LOADER_OBJECTS, null, this);
        getLoaderManager().initLoader(LOADER_EMPLOYEES, null, this);
        getLoaderManager().initLoader(LOADER_PHOTOS, null, this);
    }

    /**
     * Created on first use with the company time zone and the deadline held at that moment.
     * Validation, saving and createFormHash all read this picker, so any of them can trigger the
     * creation.
     */
    public FutureDateTimePicker getFutureDateTimePicker() {
        if (mFutureDateTimePicker == null) {
            mFutureDateTimePicker = new FutureDateTimePicker(this, Preferences.getCompanyTimeZoneOrDefault(this), mSelectedDeadlineDate, selectedDate -> {
                mSelectedDeadlineDate = selectedDate;
                updateUI();
            });
        }
        return mFutureDateTimePicker;
    }

    /**
     * Falls back to building a new task when none is held yet. TaskLoader sets mTask directly and
     * does not go through this method.
     */
    public TmTask getTask() {
        if (mTask == null) {
            mTask = loadOrCreateNewTask();
        }
        return mTask;
    }

    /**
     * Always returns a fresh task with a new id and no deadline. An object id extra links the
     * object; 0, which is also the default when the extra is missing, means no object. TaskLoader
     * calls this on a background thread, so the PmObject lookup runs off the UI thread there.
     */
    protected TmTask loadOrCreateNewTask() {
        TmTask task = new TmTask();
        task.setNewId();
        task.setDeadlineDatetime(null);

        int objectId = getIntent().getIntExtra(Constants.INTENT_DATA.OBJECT_ID, 0);
        if (objectId != 0) {
            task.setPmObject(PmObject.getById(NewTaskActivity.this, objectId));
        }
        return task;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The view is refreshed only when a task exists, because updateUI reads widgets that
        // TaskLoader makes visible.
        if(mTask != null) {
            updateUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancelling stops TaskLoader from touching a destroyed activity. Cleanup of unused photo
        // files runs on a separate thread, off the main thread, once the form is left; a form
        // recreated after a configuration change keeps its photos.
        mTmTaskAsyncTask.cancel(true);
        if (isFinishing()) {
            new Thread(TmPhoto::cleanupUnusedPhotos).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.new_task_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save, add photo and Up. Up goes through onBackPressed, so the unsaved-changes prompt
        // applies to it too.
        switch (item.getItemId()) {
            case R.id.action_save_task:
                this.doSaveTaskAndFinish();
                return true;
            case R.id.action_add_photo:
                // Asks for an image that is written to a temporary file shared through the
                // FileProvider authority. The result comes back to onActivityResult under request
                // code PICK_IMAGE.
                IntentUtils.pickImage(
                        this,
                        getString(R.string.task_details_add_photo),
                        FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), TmPhoto.getTemporalFile(this)),
                        Constants.REQUEST_CODES.PICK_IMAGE);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears every error indicator that validateForm can set, so old messages don't remain after a
     * new check.
     */
    protected void resetErrors() {
        this.resetError(mDetailsEditTextInputLayout);
        this.resetError(mTitleEditTextInputLayout);
        this.resetError(mDeadlineErrorTextView);
        this.resetError(mObjectErrorTextView);
        this.resetError(mTaskTypesEditTextInputLayout);
    }

    /**
     * Runs every check rather than stopping at the first. Each failing check overwrites focusView,
     * so the last failure in code order gets focus: object, then title, then details, then
     * deadline. Example: with an empty title and no object, both errors show and focus goes to the
     * object label. Returns true only when no check failed.
     */
    protected boolean validateForm() {
        String title = mTitleEditText.getText().toString();
        String details = mDetailsEditText.getText().toString();

        View focusView = null;
        boolean cancel = false;

        this.resetErrors();

        // Assigning an employee requires a deadline. Otherwise, a deadline that is ticked and was
        // changed in the picker must pass the picker's validity check; a deadline left untouched
        // is not rechecked.
        if (mEmployeeSpinnerCheckbox.isChecked()
                && mEmployeeSpinner.getSelectedItemId() != -1L
                && !mDeadlineCheckbox.isChecked()) {
            this.setError(mDeadlineErrorTextView, getString(R.string.error_field_required));
            focusView = mDeadlineErrorTextView;
            cancel = true;
        } else if (mDeadlineCheckbox.isChecked() && getFutureDateTimePicker().isChanged() && !getFutureDateTimePicker().isValid()) {
            this.setError(mDeadlineErrorTextView, getString(R.string.task_details_deadline_should_be_in_the_future_error));
            focusView = mDeadlineErrorTextView;
            cancel = true;
        }

        if (TextUtils.isEmpty(details)) {
            this.setError(mDetailsEditTextInputLayout, this.getString(R.string.error_field_required));
            focusView = mDetailsEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(title)) {
            this.setError(mTitleEditTextInputLayout, this.getString(R.string.error_field_required));
            focusView = mTitleEditText;
            cancel = true;
        }

        // INVALID_ROW_ID is returned both when the spinner has no rows and when nothing is
        // selected.
        if (mObjectSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID) {
            this.setError(mObjectErrorTextView, this.getString(R.string.error_field_required));
            focusView = mObjectLabelTextView;
            cancel = true;
        }

        if (cancel && focusView != null) {
            // There was an error; don't attempt saving and focus the first
            // form field with an error.
            if (focusView.hasFocus()) {
                focusView.clearFocus();
            }
            focusView.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // An edit text gets the soft keyboard. Any other view, such as the object label,
                // hides it.
                if (!(focusView instanceof EditText)) {
                    // Hide the keyboard
                    inputMethodManager.hideSoftInputFromWindow(
                            focusView.getWindowToken(),
                            0
                    );
                } else {
                    // Show the keyboard
                    inputMethodManager.showSoftInput(
                            focusView,
                            0
                    );
                }
            }
        }
        return !cancel;
    }

    /**
     * True only if at least one loader is registered and every registered flag is true; an empty
     * array gives false. Only loaders created since TaskLoader replaced the array are counted.
     */
    private boolean haveLoadersInitiallyFinishedLoading() {
        int loadersCount = mFinishedLoading.size();
        if (loadersCount > 0) {
            for (int i = 0; i < loadersCount; i++) {
                if (!mFinishedLoading.valueAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * False until a snapshot exists. After that it is true whenever the current values build a
     * different string, including when createFormHash returns null.
     */
    private boolean hasFormChanged() {
        return mFormHash != null
                && !mFormHash.equals(this.createFormHash());
    }

    /**
     * Saves only after validation passes. Spinner ids are long _id values narrowed to int. The
     * deadline is read from the picker, not from mSelectedDeadlineDate. If saving throws, a dialog
     * offers to retry, and a retry runs this whole method again, validation included.
     */
    protected void doSaveTaskAndFinish() {
        if (this.validateForm()) {
            // The employee is stored only when assignment is ticked; otherwise it is cleared even
            // if the spinner still shows someone.
            if (mEmployeeSpinnerCheckbox.isChecked()) {
                mTask.setRmEmployeeId((int) mEmployeeSpinner.getSelectedItemId());
            } else {
                mTask.setRmEmployeeId(null);
            }

            mTask.setRmDepartmentId((int) mDepartmentSpinner.getSelectedItemId());
            mTask.setPmObjectId((int) mObjectSpinner.getSelectedItemId());
            mTask.setTitle(mTitleEditText.getText().toString());
            mTask.setDetails(mDetailsEditText.getText().toString());
            mTask.setIsHaste(mIsHasteSwitch.isChecked());
            mTask.setCreatedUserId(this.getWabApplication().getMe().getId());

            if (mDeadlineCheckbox.isChecked()) {
                mTask.setDeadlineDatetime(getFutureDateTimePicker().getSelectedDate());
            } else {
                mTask.setDeadlineDatetime(null);
            }

            try {
                this.saveTask();
                this.getWabApplication().startSynchronizationService();
                this.finish();
            } catch (Exception e) {
                WabApplication.captureException(e);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.core_data_saved_failed)
                        .setPositiveButton(
                                R.string.core_yes,
                                (dialog, which) -> NewTaskActivity.this.doSaveTaskAndFinish()
                        )
                        .setNegativeButton(R.string.core_no, null)
                        .show();
            }
        }
    }

    /**
     * Inserts the task and its task type links through the content resolver. The list passed may
     * be null or empty.
     */
    protected void saveTask() throws RemoteException, OperationApplicationException {
        mTask.insertWithRelatedTaskTypes(getContentResolver(), mSelectedTaskTypes);
    }

    /**
     * Marks the loader as unfinished and builds its query from the mSelected* fields as they are
     * at this moment. That is why the listeners call restartLoader: initLoader would keep the old
     * query. An unknown id falls through and returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader " + id);

        CursorLoader cursorLoader = null;
        mFinishedLoading.put(id, false);

        switch (id) {
            case LOADER_DEPARTMENTS:
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT,
                        DEPARTMENT_PROJECTION,
                        null,
                        null,
                        "RmDepartment.name ASC"
                );
                break;
            case LOADER_LOCATIONS:
                // Lists only locations that have objects and that pass the current user's location
                // filter.
                PmLocationQuery pmLocationQueryUser = new PmLocationQuery("LOCATIONS FOR NEW/EDIT TASK");
                pmLocationQueryUser.filterByHavingPmObjects();
                pmLocationQueryUser.filterByUserFilteredLocations(getWabApplication().getMe());
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_PM_LOCATION,
                        LOCATION_PROJECTION,
                        pmLocationQueryUser.build(),
                        null,
                        "PmLocation.name ASC"
                );
                break;
            case LOADER_TASK_TYPE:
                TmTaskTypeQuery tmTaskTypeQuery = new TmTaskTypeQuery("Task types related to task");
                // Loads the task types linked to mTaskId. That id is null until TaskLoader has
                // run.
                tmTaskTypeQuery.filterByTmTaskId(mTaskId);
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE,
                        null,
                        tmTaskTypeQuery.build(),
                        null,
                        "TmTaskType.name ASC"
                );
                break;
            case LOADER_GROUPS:
                PmGroupQuery pmGroupQuery = new PmGroupQuery("Groups filter");
                // Lists only groups that have objects in the selected location.
                pmGroupQuery.filterByHavingPmObjectsInLocation(mSelectedLocationId);
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_PM_GROUP,
                        GROUP_PROJECTION,
                        pmGroupQuery.build(),
                        null,
                        "PmGroup.name ASC"
                );
                break;
            case LOADER_SUBGROUPS:
                PmSubGroupQuery pmSubGroupQuery = new PmSubGroupQuery("Sub groups filter");
                pmSubGroupQuery.filterByGroupAndByHavingPmObjectsInGroupAndLocation(mSelectedGroupId, mSelectedLocationId);
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP,
                        SUBGROUP_PROJECTION,
                        pmSubGroupQuery.build(),
                        null,
                        "PmSubgroup.name ASC"
                );
                break;
            case LOADER_OBJECTS:
                // An object must match the selected group, location and subgroup all at once. A
                // null selection is replaced by -1, so the constraint still gets a value.
                WhereConstraints constraints = new WhereConstraints();
                constraints.add("PmObject.pm_group_id", mSelectedGroupId != null ? mSelectedGroupId : -1f);
                constraints.add("PmObject.pm_location_id", mSelectedLocationId != null ? mSelectedLocationId : -1f);
                constraints.add("PmObject.pm_subgroup_id", mSelectedSubgroupId != null ? mSelectedSubgroupId : -1f);
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_PM_OBJECT,
                        OBJECT_PROJECTION,
                        constraints.build(),
                        null,
                        "PmObject.name ASC"
                );
                break;
            case LOADER_EMPLOYEES:
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_USER,
                        EMPLOYEE_PROJECTION,
                        UserContract.QueryHelper.getSelectForUserByDepartmentIdNotArchivedAndIsMemberOrOptionalManager(mSelectedDepartmentId != null ? mSelectedDepartmentId.intValue() : -1, false),
                        null,
                        "User.full_name ASC"
                );
                break;
            case LOADER_PHOTOS:
                WhereConstraints photoWhereConstraints = new WhereConstraints();
                // Lists the photos of this task that are not marked deleted, using 0 when no task
                // id is known.
                photoWhereConstraints.add("TmPhoto.tm_task_id", mTaskId != null ? mTaskId : 0);
                photoWhereConstraints.add("TmPhoto.is_deleted", false);
                cursorLoader = new CursorLoader(
                        this,
                        WabContentProviderInfo.CONTENT_URI_TM_PHOTO,
                        null,
                        photoWhereConstraints.build(),
                        null,
                        "TmPhoto.tm_photo_id ASC"
                );
                break;
        }

        return cursorLoader;
    }

    /**
     * Applies a cursor to its spinner, swaps it into the adapter and selects the stored id again.
     * The loads chain in order: locations restart groups, groups restart subgroups, and subgroups
     * restart objects. Results that arrive before mTask is set are dropped without being marked
     * finished; TaskLoader restarts every loader afterwards.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished " + loader.getId());
        // A load dropped here is never marked finished, so the snapshot cannot be taken on partial
        // data.
        if(mTask == null) {
            // Task is not finished loading yet, the onLoadFinished continues when this is done
            return;
        }
        switch (loader.getId()) {
            case LOADER_DEPARTMENTS:
                mDepartmentSpinner.setEnabled(cursor.getCount() > 0);
                mDepartmentCursorAdapter.changeCursor(cursor);
                mDepartmentCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mDepartmentSpinner, mDepartmentCursorAdapter, mSelectedDepartmentId);

                mFinishedLoading.put(loader.getId(), true);
                break;
            case LOADER_LOCATIONS:
                mLocationSpinner.setEnabled(cursor.getCount() > 0);
                mLocationCursorAdapter.changeCursor(cursor);
                mLocationCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mLocationSpinner, mLocationCursorAdapter, mSelectedLocationId);

                mFinishedLoading.put(loader.getId(), true);

                // The groups query depends on the location just reselected, so it must run again.
                getLoaderManager().restartLoader(LOADER_GROUPS, null, NewTaskActivity.this);

                break;
            case LOADER_TASK_TYPE:
                // A database result replaces the list only if the user has not chosen types in the
                // selector.
                if (!mManualSelectedTaskTypes) {
                    //Only do when not set yet
                    mSelectedTaskTypes = TmTaskType.createMany(cursor);
                    updateUI();
                }

                mFinishedLoading.put(loader.getId(), true);
                break;
            case LOADER_GROUPS:
                mGroupSpinner.setEnabled(cursor.getCount() > 0);
                mGroupCursorAdapter.changeCursor(cursor);
                mGroupCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mGroupSpinner, mGroupCursorAdapter, mSelectedGroupId);

                mFinishedLoading.put(loader.getId(), true);

                getLoaderManager().restartLoader(LOADER_SUBGROUPS, null, NewTaskActivity.this);

                break;
            case LOADER_SUBGROUPS:
                mSubgroupSpinner.setEnabled(cursor.getCount() > 0);
                mSubgroupCursorAdapter.changeCursor(cursor);
                mSubgroupCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mSubgroupSpinner, mSubgroupCursorAdapter, mSelectedSubgroupId);

                mFinishedLoading.put(loader.getId(), true);

                getLoaderManager().restartLoader(LOADER_OBJECTS, null, NewTaskActivity.this);

                break;
            case LOADER_OBJECTS:
                mObjectSpinner.setEnabled(cursor.getCount() > 0);
                mObjectCursorAdapter.changeCursor(cursor);
                mObjectCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mObjectSpinner, mObjectCursorAdapter, mSelectedObjectId);

                // Objects count as finished only after locations, groups and subgroups have
                // finished. Each subgroup load restarts objects again, so the last objects load,
                // built from final selections, is the one that gets marked.
                if(mFinishedLoading.get(LOADER_LOCATIONS) && mFinishedLoading.get(LOADER_GROUPS) && mFinishedLoading.get(LOADER_SUBGROUPS)) {
                    mFinishedLoading.put(loader.getId(), true);
                }
                break;
            case LOADER_EMPLOYEES:
                mEmployeeSpinner.setEnabled(cursor.getCount() > 0);
                mEmployeeCursorAdapter.changeCursor(cursor);
                mEmployeeCursorAdapter.notifyDataSetChanged();
                FormUtils.setSelectedItemForSpinnerById(mEmployeeSpinner, mEmployeeCursorAdapter, mSelectedEmployeeId);

                // The employee list depends on the department, so it counts as finished only after
                // departments have loaded.
                if(mFinishedLoading.get(LOADER_DEPARTMENTS)) {
                    mFinishedLoading.put(loader.getId(), true);
                }
                break;
            case LOADER_PHOTOS:
                // Closes the cursor held from the previous photos load before storing the new one.
                if (mPhotosCursor != null) {
                    if (!mPhotosCursor.isClosed()) {
                        mPhotosCursor.close();
                    }
                    mPhotosCursor = null;
                }

                // The photos section is shown only when the task has at least one photo.
                mPhotosGroup.setEnabled(cursor.getCount() > 0);
                mPhotosGroup.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
                ArrayList<TmPhoto> photos = TmPhoto.createMany(cursor, false);
                mPhotosRecyclerViewAdapter.setPhotos(photos);
                mPhotosCursor = cursor;

                mFinishedLoading.put(loader.getId(), true);
                break;
        }

        // Once everything has loaded, the snapshot is taken 250 ms later, which gives the
        // spinners' pending selection callbacks time to run first. saveFormHash stores a value
        // only once, so later calls do nothing.
        if (this.haveLoadersInitiallyFinishedLoading()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::saveFormHash, 250);
        }
    }

    /**
     * Marks the loader as unfinished and detaches its cursor, so no adapter keeps using data the
     * loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset " + loader.getId());

        mFinishedLoading.put(loader.getId(), false);

        switch (loader.getId()) {
            case LOADER_DEPARTMENTS:
                mDepartmentSpinner.setEnabled(false);
                mDepartmentCursorAdapter.changeCursor(null);
                mDepartmentCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_LOCATIONS:
                mLocationSpinner.setEnabled(false);
                mLocationCursorAdapter.changeCursor(null);
                mLocationCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_GROUPS:
                mGroupSpinner.setEnabled(false);
                mGroupCursorAdapter.changeCursor(null);
                mGroupCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_SUBGROUPS:
                mSubgroupSpinner.setEnabled(false);
                mSubgroupCursorAdapter.changeCursor(null);
                mSubgroupCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_OBJECTS:
                mObjectSpinner.setEnabled(false);
                mObjectCursorAdapter.changeCursor(null);
                mObjectCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_EMPLOYEES:
                mEmployeeSpinner.setEnabled(false);
                mEmployeeCursorAdapter.changeCursor(null);
                mEmployeeCursorAdapter.notifyDataSetChanged();
                break;
            case LOADER_PHOTOS:
                if (mPhotosCursor != null) {
                    if (!mPhotosCursor.isClosed()) {
                        mPhotosCursor.close();
                    }
                    mPhotosCursor = null;
                }
                break;
        }
    }

    /**
     * Copies the loaded task's values into the widgets. TaskLoader calls it only on a fresh start;
     * after recreation the framework restores the widget state instead.
     */
    protected void initializeUI() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Schedule an update on the main UI thread
            this.runOnUiThread(this::updateUI);
        }

        this.resetErrors();

        // Checking these boxes fires their change listeners, which call updateUI.
        mDeadlineCheckbox.setChecked(mTask.getDeadlineDatetime() != null);
        mEmployeeSpinnerCheckbox.setChecked(mTask.getRmEmployeeId() != null);

        mTitleEditText.setText(mTask.getTitle());
        mDetailsEditText.setText(mTask.getDetails());
        mIsHasteSwitch.setChecked(mTask.getIsHaste());

        // Hint animation is enabled on a later pass of the message loop, after the text has
        // already been set.
        mTitleEditTextInputLayout.post(() -> {
            mTitleEditTextInputLayout.setHintAnimationEnabled(true);
            mDetailsEditTextInputLayout.setHintAnimationEnabled(true);
        });

        this.updateUI();
    }

    /**
     * Derives the view state from the current fields: visibility and enabled state come from the
     * two checkboxes, and the deadline is shown in the server time zone. The task types are joined
     * with ", ". Example: two types named A and B show as "A, B", and an empty or null list shows
     * blank text.
     */
    protected void updateUI() {
        if (mTask == null) {
            return;
        }

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Schedule an update on the main UI thread
            this.runOnUiThread(this::updateUI);
        }

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.getInstance(this);
        mDeadlineTextView.setText(dateTimeFormatter.formatDateToServerTimeZone(mSelectedDeadlineDate, true));
        mDeadlineTextView.setVisibility(mDeadlineCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        mDeadlineTextView.setEnabled(mDeadlineCheckbox.isChecked());
        mEmployeeSpinner.setVisibility(mEmployeeSpinnerCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        mEmployeeSpinner.setEnabled(mEmployeeSpinnerCheckbox.isChecked());
        if (mSelectedTaskTypes != null && mSelectedTaskTypes.size() > 0) {
            mTaskTypesEditText.setText(TextUtils.join(", ", AbstractModel.modelToStringArray(mSelectedTaskTypes)));
        } else {
            mTaskTypesEditText.setText("");
        }
    }

    /**
     * Request code PICK_IMAGE adds the picked photo to mTaskId. For the task type selector, an OK
     * result replaces the list, with a null extra giving an empty list, and marks the choice as
     * manual. The view is refreshed even when the selector is cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == Constants.REQUEST_CODES.PICK_IMAGE) {
            Log.d(TAG, "onActivityResult: CAMERA_REQUEST");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: RESULT_OK");
                TmPhoto.handleAddPhoto(data, this, mTaskId);
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: RESULT_CANCELED");
            }
        } else if (requestCode == REQUEST_CODE_SELECT_TASK_TYPES) {
            if (resultCode == RESULT_OK) {
                String selectedEntitiesJson = data.getStringExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITIES_JSON);
                if (selectedEntitiesJson != null) {
                    mSelectedTaskTypes = TmTaskType.createMany(selectedEntitiesJson);
                    // Clears the required-field error once at least one type has been chosen.
                    if (mSelectedTaskTypes.size() > 0) {
                        resetError(mTaskTypesEditTextInputLayout);
                    }
                } else {
                    mSelectedTaskTypes = new ArrayList<>();
                }
                mManualSelectedTaskTypes = true;
            }
            updateUI();
        }
    }

    /**
     * Takes the snapshot only once. createFormHash returns null while required spinners have no
     * selection, so the call is retried every 250 ms until a value is stored or the activity is
     * finishing or destroyed.
     */
    private void saveFormHash() {
        if (mFormHash == null) {
            mFormHash = this.createFormHash();

            if (mFormHash == null && !this.isFinishing() && !this.isDestroyed()) {
                // Hash creation failed; retry within a few moments.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this::saveFormHash, 250);
            }
        }
    }

    /**
     * Builds one string from every form value, and only equality between two such strings matters.
     * Returns null while department, location, group or subgroup has no selection, while objects
     * exist but none is chosen, or while assignment is ticked with no employee. An empty object
     * list counts as 0. Example: department 3, location 1, group 2, subgroup 5 and no objects give
     * "..._D:3_L:1_G:2_SG:5_O:0_...".
     */
    @SuppressLint("DefaultLocale")
    private String createFormHash() {
        if (mDepartmentSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID
                || mLocationSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID
                || mGroupSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID
                || mSubgroupSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID
                || (mObjectSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID && mObjectSpinner.getCount() != 0)
                || (mEmployeeSpinnerCheckbox.isChecked() && mEmployeeSpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID)
        ) {
            Log.d(TAG, "Unable to create form hash");
            return null;
        }

        long selectedObjectId = mObjectSpinner.getCount() == 0 ?
                0 :
                mObjectSpinner.getSelectedItemId();

        String formHash = String.format(
                "TY:%d_D:%d_L:%d_G:%d_SG:%d_O:%d_TI:%s_:DET:%s_ASSIGN:%d_EMPLOYEE:%d_HA:%d_DC:%d_DE:%s",
                mSelectedTaskTypes != null ? mSelectedTaskTypes.hashCode() : 45,
                mDepartmentSpinner.getSelectedItemId(),
                mLocationSpinner.getSelectedItemId(),
                mGroupSpinner.getSelectedItemId(),
                mSubgroupSpinner.getSelectedItemId(),
                selectedObjectId,
                mTitleEditText.getText(),
                mDetailsEditText.getText(),
                mEmployeeSpinnerCheckbox.isChecked() ? 1 : 0,
                mEmployeeSpinner.getSelectedItemId(),
                mIsHasteSwitch.isChecked() ? 1 : 0,
                mDeadlineCheckbox.isChecked() ? 1 : 0,
                getFutureDateTimePicker().getSelectedDate()
        );
        Log.d(TAG, String.format("Form hash: %1$s", formHash));
        return formHash;
    }

    /**
     * When the form differs from its snapshot, asks before leaving. Yes runs the default back
     * behaviour, and No keeps the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.hasFormChanged()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.task_details_close_edit)
                    .setPositiveButton(
                            R.string.core_yes,
                            (dialog, which) -> NewTaskActivity.super.onBackPressed()
                    )
                    .setNegativeButton(R.string.core_no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /*
     *  Saving / restoring instance state
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the task id, the intended selections, the manual-types flag and the two error text
        // views, so a recreated screen selects the same rows again once its loaders finish.
        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState");

        this.saveInstanceDateState(outState, STATE_KEY_SELECTED_DEADLINE_DATE, mSelectedDeadlineDate);

        this.saveInstanceOptionalNumberState(outState, STATE_KEY_TASK_ID, mTaskId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_TASK_TYPES, mSelectedTaskTypes);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_LOCATION_ID, mSelectedLocationId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_GROUP_ID, mSelectedGroupId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_SUBGROUP_ID, mSelectedSubgroupId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_DEPARTMENT_ID, mSelectedDepartmentId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_OBJECT_ID, mSelectedObjectId);
        this.saveInstanceOptionalNumberState(outState, STATE_KEY_SELECTED_EMPLOYEE_ID, mSelectedEmployeeId);
        outState.putBoolean(STATE_KEY_MANUAL_SELECTED_TASK_TYPES, mManualSelectedTaskTypes);

        this.saveInstanceErrorState(outState, mObjectErrorTextView);
        this.saveInstanceErrorState(outState, mDeadlineErrorTextView);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreateExtended and onStart, within the same main-thread turn, so
        // TaskLoader's onPostExecute cannot run in between. TaskLoader was started with its
        // restore flag set, so it keeps the values read back here.
        super.onRestoreInstanceState(savedInstanceState);

        Log.d(TAG, "onRestoreInstanceState");

        if (savedInstanceState != null) {
            mTaskId = this.getRestoredInstanceOptionalIntegerState(savedInstanceState, STATE_KEY_TASK_ID);
            mSelectedTaskTypes = this.getRestoredInstanceOptionalArrayListState(TmTaskType.class, savedInstanceState, STATE_KEY_SELECTED_TASK_TYPES);
            mSelectedLocationId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_LOCATION_ID);
            mSelectedGroupId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_GROUP_ID);
            mSelectedSubgroupId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_SUBGROUP_ID);
            mSelectedDepartmentId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_DEPARTMENT_ID);
            mSelectedObjectId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_OBJECT_ID);
            mSelectedEmployeeId = this.getRestoredInstanceOptionalLongState(savedInstanceState, STATE_KEY_SELECTED_EMPLOYEE_ID);
            mSelectedDeadlineDate = this.getRestoredInstanceOptionalDateState(savedInstanceState, STATE_KEY_SELECTED_DEADLINE_DATE);

            mManualSelectedTaskTypes = savedInstanceState.getBoolean(STATE_KEY_MANUAL_SELECTED_TASK_TYPES, false);

            this.restoredInstanceErrorState(savedInstanceState, mObjectErrorTextView);
            this.restoredInstanceErrorState(savedInstanceState, mDeadlineErrorTextView);
        }
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }

    /**
     * Loads or creates the task off the UI thread and then starts the rest of the screen. It holds
     * the activity weakly, so a running load does not keep a destroyed activity in memory.
     */
    private static class TaskLoader extends AsyncTask<Void, Void, TmTask> {

        private final WeakReference<NewTaskActivity> activityReference;
        private final boolean mInstanceStateWasSet;

        TaskLoader(NewTaskActivity context, boolean instanceStateWasSet) {
            activityReference = new WeakReference<>(context);
            mInstanceStateWasSet = instanceStateWasSet;
        }

        @Override
        protected TmTask doInBackground(Void... nothing) {
            // Returns null when the activity is gone or finishing, and builds no task in that
            // case.
            NewTaskActivity activity = activityReference.get();
            return activity != null && !activity.isFinishing() ?
                    activity.loadOrCreateNewTask() :
                    null;
        }

        @Override
        protected void onPostExecute(TmTask tmTask) {
            NewTaskActivity activity = activityReference.get();
            // Does nothing when the activity has been collected or is finishing.
            if (activity != null && !activity.isFinishing()) {
                super.onPostExecute(tmTask);
                Log.d(TAG, "Finished loading task");
                if (this.isCancelled()) {
                    Log.d(TAG, "Loading task was cancelled");
                    //Activity is destroyed, do not use for UI purposes
                } else {
                    // From here on, onLoadFinished stops ignoring results, because mTask is no
                    // longer null. A restored screen keeps its task id, which its photos use.
                    if (mInstanceStateWasSet && activity.mTaskId != null) {
                        tmTask.setTmTaskId(activity.mTaskId);
                    }
                    activity.mTask = tmTask;
                    activity.mTaskId = tmTask.getTmTaskId();

                    // A fresh array drops the flags of loaders created before the task existed.
                    // The restarts below register all eight loaders again.
                    activity.mFinishedLoading = new SparseBooleanArray();
                    // On a fresh start, the selections are seeded from the task. The location
                    // comes from the linked object when there is one, otherwise from the current
                    // user's location, and may stay null.
                    if (!mInstanceStateWasSet) {
                        if (activity.mTask.getPmObject() != null) {
                            activity.mSelectedLocationId = activity.mTask.getPmObject().getPmLocationId().longValue();
                        } else {
                            activity.mSelectedLocationId = activity.getWabApplication().getMe().getPmLocationId() != null ?
                                    activity.getWabApplication().getMe().getPmLocationId().longValue() :
                                    null;
                        }
                        activity.mSelectedDepartmentId = activity.mTask.getRmDepartmentId() != null ?
                                activity.mTask.getRmDepartmentId().longValue() : null;
                        activity.mSelectedGroupId = activity.mTask.getPmGroupId() != null ?
                                activity.mTask.getPmGroupId().longValue() : null;
                        activity.mSelectedSubgroupId = activity.mTask.getPmSubgroupId() != null ?
                                activity.mTask.getPmSubgroupId().longValue() : null;
                        activity.mSelectedObjectId = activity.mTask.getPmObjectId() != null ?
                                activity.mTask.getPmObjectId().longValue() : null;
                        activity.mSelectedEmployeeId = activity.mTask.getRmEmployeeId() != null ?
                                activity.mTask.getRmEmployeeId().longValue() : null;
                        activity.mSelectedDeadlineDate = activity.mTask.getDeadlineDatetime();
                    }

                    // Every loader is restarted so its query uses the ids just set and its result
                    // is now applied.
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_TASK_TYPE, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_LOCATIONS, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_GROUPS, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_SUBGROUPS, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_DEPARTMENTS, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_OBJECTS, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_EMPLOYEES, null, activity);
                    activity.getLoaderManager().restartLoader(NewTaskActivity.LOADER_PHOTOS, null, activity);

                    // A missing deadline defaults to now plus the configured minutes, on a fresh
                    // start and after recreation alike.
                    if (activity.mSelectedDeadlineDate == null) {
                        activity.mSelectedDeadlineDate = DateTimeUtils.incrementDateByMinutes(new Date(), activity.getResources().getInteger(R.integer.amount_of_minutes_to_add_for_new_deadline));
                    }

                    // On a fresh start the task's values are written into the widgets. After
                    // recreation only the derived view state is refreshed, keeping what the
                    // framework restored.
                    if (!mInstanceStateWasSet) {
                        activity.initializeUI();
                    } else {
                        activity.updateUI();
                    }

                    // Reveals the form now that the task and its loaders are in place.
                    activity.mLoadingDataProgressBar.setVisibility(View.GONE);
                    activity.mScrollView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
