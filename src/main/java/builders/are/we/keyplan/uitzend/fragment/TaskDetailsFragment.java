/*
 * Shows one task as an expandable list with three groups: a basic group, a photos group and a
 * details group. The details group loads the task by id through a CursorLoader. When its cursor
 * arrives, TaskLoader builds a TmTask, hands it to the hosting TaskActivity and fills both the
 * details form and the basic form, so the basic group gets no loader of its own. The photos group
 * loads the task's non-deleted photos, and PhotosLoader shows them in a photo form or clears the
 * group when there are none. The group ids saved in setupGroups decide which branch each loader
 * callback takes.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.TaskActivity;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.TaskDetailsExpandableListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.form.AbstractForm;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;

public class TaskDetailsFragment extends AbstractFormsListsFragment<TaskDetailsExpandableListAdapter> {
    /**
     * Screen name returned by getTrackScreenName.
     */
    private static final String TRACK_SCREEN = "TmTask";

    /**
     * Argument keys written by newInstance and read back by onCreate, so both sides must use the
     * same constants.
     */
    private static final String ARG_TASK_ID = "argTaskId";
    private static final String ARG_FILTER_TYPE = "argFilterType";
    private static final String ARG_ENTRY_CONTEXT = "argEntryContext";
    private static final String ARG_TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO = "argTaskCurrentUserAllowedToAddRemovePhoto";

    private int mTaskId;
    private FilterType mFilterType;
    private EntryContext mEntryContext;
    /**
     * Forwarded to TaskPhotosForm to decide whether photos can be added or removed from this
     * screen.
     */
    private boolean mCurrentUserAllowedToAddRemovePhoto;

    /**
     * Group ids recorded in setupGroups; they stay null until then, which is why every comparison
     * below checks for null before calling equals.
     */
    private Long mBasicGroupId;
    private Long mDetailsGroupId;
    private Long mPhotosGroupId;

    /**
     * Task from the latest details load; cleared when the details loader is created or reset, so
     * it is null while a load is pending.
     */
    private TmTask mTask;
    /**
     * Kept so TaskLoader can fill and expand the basic group, which has no loader of its own.
     */
    private Group mBasicGroup;

    @Override
    protected String getTrackScreenName() {
        return TRACK_SCREEN;
    }

    @Override
    protected boolean hasFloatingButton() {
        return false;
    }

    public static TaskDetailsFragment newInstance(int taskId, FilterType filterType, EntryContext entryContext, boolean currentUserAllowedToAddRemovePhoto) {
        TaskDetailsFragment fragment = new TaskDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TASK_ID, taskId);
        args.putSerializable(ARG_FILTER_TYPE, filterType);
        args.putSerializable(ARG_ENTRY_CONTEXT, entryContext);
        args.putBoolean(ARG_TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO, currentUserAllowedToAddRemovePhoto);
        fragment.setArguments(args);
        return fragment;
    }

    public TaskDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: task id 0, null filter type and entry
        // context, and photo editing off.
        if (getArguments() != null) {
            mTaskId = getArguments().getInt(ARG_TASK_ID);
            mFilterType = (FilterType) getArguments().getSerializable(ARG_FILTER_TYPE);
            mEntryContext = (EntryContext) getArguments().getSerializable(ARG_ENTRY_CONTEXT);
            mCurrentUserAllowedToAddRemovePhoto = getArguments().getBoolean(ARG_TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO);
        }
    }

    @Override
    protected Group.GroupList setupGroups() {
        Group.GroupList groups = new Group.GroupList();
        // The order of the add calls sets the display order: basic, then photos, then details.
        mBasicGroup = new Group(getString(R.string.task_details_basic_header), mFilterType, mEntryContext, PmObject.class.getSimpleName());
        groups.add(mBasicGroup);
        mBasicGroupId = mBasicGroup.getGroupId();

        Group photosGroup = new Group(getString(R.string.task_details_group_photos), mFilterType, mEntryContext, PmObject.class.getSimpleName());
        groups.add(photosGroup);
        mPhotosGroupId = photosGroup.getGroupId();

        Group group = new Group(getString(R.string.task_details_header), mFilterType, mEntryContext, PmObject.class.getSimpleName());
        groups.add(group);
        mDetailsGroupId = group.getGroupId();

        return groups;
    }

    @Override
    protected boolean shouldCreateLoader(Group group) {
        // The basic group is skipped here because it is filled from the task loaded for the
        // details group.
        if (mBasicGroupId != null && mBasicGroupId.equals(group.getGroupId())) {
            return false;
        }
        return super.shouldCreateLoader(group);
    }

    @Override
    protected CursorLoader createLoader(Group group) {
        CursorLoader cursorLoader = null;
        // The single-task URI plus " LIMIT 1" appended to the sort order keeps the cursor at no
        // more than one row.
        if (mDetailsGroupId != null && mDetailsGroupId.equals(group.getGroupId())) {
            cursorLoader = new CursorLoader(
                    requireActivity(),
                    TmTask.getSingleUri(mTaskId),
                    null,
                    null,
                    null,
                    TmTaskContract.QueryHelper.getSortQuery() + " LIMIT 1"
            );
            mTask = null;
        } else if (mBasicGroupId != null && mBasicGroupId.equals(group.getGroupId())) {
            // The basic group is filled from the task loaded for the details group.
        } else if (mPhotosGroupId != null && mPhotosGroupId.equals(group.getGroupId())) {
            // Only photos of this task that are not flagged as deleted are selected.
            WhereConstraints constraints = new WhereConstraints();
            constraints.add("TmPhoto.tm_task_id", mTaskId);
            constraints.add("TmPhoto.is_deleted", false);
            // The CASE sorts non-negative photo ids before negative ones, then orders each part
            // ascending; ids 5, -2, 3, -7 come out as 3, 5, -7, -2.
            cursorLoader = new CursorLoader(
                    requireActivity(),
                    WabContentProviderInfo.CONTENT_URI_TM_PHOTO,
                    null,
                    constraints.build(),
                    null,
                    "CASE \n" +
                            "           WHEN TmPhoto.tm_photo_id >= 0 THEN 0 \n" +
                            "           ELSE 1 \n" +
                            "         END, TmPhoto.tm_photo_id ASC"
            );
        }
        // Null for the basic group or any group that matches no stored id.
        return cursorLoader;
    }

    @Override
    protected void onLoaderFinished(@NonNull Group group, Cursor cursor) {
        if (mDetailsGroupId != null && mDetailsGroupId.equals(group.getGroupId())) {
            // The cursor is passed to a GroupProcessing subclass, which turns it into models and
            // then updates the group through onFinishedLoadingModels.
            new TaskLoader(this, group).execute(cursor);
        } else if (mPhotosGroupId != null && mPhotosGroupId.equals(group.getGroupId())) {
            new PhotosLoader(this, group).execute(cursor);
        }
    }

    @Override
    protected void resetLoader(Group group) {
        super.resetLoader(group);
        if (mDetailsGroupId != null && mDetailsGroupId.equals(group.getGroupId())) {
            // Drops the cached task so it is not used after its cursor has been reset.
            mTask = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getTaskActivity casts the parent activity to TaskActivity, so any other host is rejected
        // as soon as the fragment is attached.
        if (!(context instanceof TaskActivity)) {
            throw new RuntimeException(context.toString() + " must be task activity");
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.core_no_results);
    }

    /**
     * Keeps the task and passes it to the activity when one is attached, so the activity and the
     * fragment show the same task.
     */
    public void setTask(TmTask task) {
        mTask = task;
        if (getTaskActivity() != null) {
            getTaskActivity().setTask(task);
        }
    }

    private TaskActivity getTaskActivity() {
        return (TaskActivity) getParentActivity();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Only the details loader is restarted, using the details group id as the loader id; the
        // basic group refreshes with it because it is filled from the same task. setupGroups must
        // already have run, or the unboxing here fails.
        getLoaderManager().restartLoader(mDetailsGroupId.intValue(), null, this);
    }

    /**
     * Turns the details cursor into one TmTask, then fills both the details group and the basic
     * group.
     */
    static class TaskLoader extends GroupProcessing<TmTask, TaskDetailsFragment> {
        public TaskLoader(@NonNull TaskDetailsFragment fragment, @NonNull Group group) {
            super(fragment, group);
        }

        @Override
        TmTask loadingModels(Cursor cursor) {
            return TmTask.createOneByCursor(cursor, false);
        }

        @Override
        void onFinishedLoadingModels(@NonNull TaskDetailsFragment fragment, @NonNull Group group, @NonNull TmTask task) {
            fragment.setTask(task);
            // The current user is passed in so the form can decide whether to show registered
            // time.
            fragment.mExpandableListAdapter.changeForm(group, fragment.mExpandableListView, new TaskDetailsForm(fragment.getTaskActivity(), task, fragment.getTaskActivity().getWabApplication().getMe()));

            // The basic group is marked as loaded by hand because no loader ever does this for it.
            fragment.mBasicGroup.setHasBeenLoaded();
            fragment.mExpandableListAdapter.changeForm(fragment.mBasicGroup, fragment.mExpandableListView, new TaskBasicForm(fragment.getTaskActivity(), task));
            // The group is collapsed or expanded only after it has its form, so the view reflects
            // the new content.
            fragment.collapseOrExpandListByGroup(fragment.mBasicGroup);
            // Signals that the details group is done, after the basic group has been updated as
            // well.
            fragment.onLoaderProcessed(group);
        }
    }

    /**
     * Wraps the photo list in a single photo item; the form has no task model, so it passes null
     * to the base form.
     */
    static class TaskPhotosForm extends AbstractForm<TmTask> {
        TaskPhotosForm(Context context, ArrayList<TmPhoto> photos, boolean currentUserAllowedToAddRemovePhoto) {
            super(null);
            add(new FormItemPhotos(context, photos, currentUserAllowedToAddRemovePhoto));
        }
    }

    /**
     * Turns the photos cursor into a list of TmPhoto and puts it into the photos group.
     */
    static class PhotosLoader extends GroupProcessing<ArrayList<TmPhoto>, TaskDetailsFragment> {
        public PhotosLoader(@NonNull TaskDetailsFragment fragment, @NonNull Group group) {
            super(fragment, group);
        }

        @Override
        ArrayList<TmPhoto> loadingModels(Cursor cursor) {
            return TmPhoto.createMany(cursor, false);
        }

        @Override
        void onFinishedLoadingModels(@NonNull TaskDetailsFragment fragment, @NonNull Group group, @NonNull ArrayList<TmPhoto> photos) {
            // An empty list sets a null form, which clears the group instead of showing an empty
            // photo item.
            if (photos.size() > 0) {
                fragment.mExpandableListAdapter.changeForm(group, fragment.mExpandableListView, new TaskPhotosForm(fragment.getTaskActivity(), photos, fragment.mCurrentUserAllowedToAddRemovePhoto));
            } else {
                fragment.mExpandableListAdapter.changeForm(group, fragment.mExpandableListView, null);
            }
            fragment.onLoaderProcessed(group);
        }
    }

    /**
     * Builds the labelled rows of the details group; nothing is added when the task is null.
     */
    static class TaskDetailsForm extends AbstractForm<TmTask> {
        TaskDetailsForm(Context context, TmTask task, User me) {
            super(task);
            if (task != null) {
                String taskTypeNames = task.getDisplayTaskTypeNamesCommaSeparated();
                int taskTypeNamesMaxTextLength = context.getResources().getInteger(R.integer.task_type_names_max_text_length);
                // Long type lists use the multiline row; with a limit of 30, a 45-character list
                // is shown multiline and a 20-character one on a single line.
                if (taskTypeNames.length() > taskTypeNamesMaxTextLength) {
                    addIfNotEmptyMultiline(context, R.string.task_details_type, taskTypeNames);
                } else {
                    addIfNotEmpty(context, R.string.task_details_type, taskTypeNames);
                }

                addIfNotEmpty(context, R.string.task_details_rm_department_id, task.getRmDepartment());
                PmObject pmObject = task.getPmObject();
                // Location, group, subgroup and object rows exist only when the task has an
                // object.
                if (pmObject != null) {
                    addIfNotEmpty(context, R.string.task_details_pm_location_id, pmObject.getPmLocation());
                    addIfNotEmpty(context, R.string.task_details_pm_group_id, pmObject.getPmGroup());
                    addIfNotEmpty(context, R.string.task_details_pm_subgroup_id, pmObject.getPmSubgroup());
                    addIfNotEmpty(context, R.string.task_details_pm_object_id, pmObject);
                }
                addIfNotEmpty(context, R.string.task_details_rm_employee_id, task.getRmEmployee());
                add(new FormItem(context, R.string.task_details_is_haste, task.getIsHaste()));
                // A task without a deadline shows the "no deadline" text instead of a formatted
                // date.
                add(new FormItem(context, R.string.task_details_deadline, task.getDeadlineDatetime() != null ? task.getDisplayDeadLineDatetime(true) : context.getString(R.string.my_tasks_deadline_none)));
                // Registered time is shown only to managers.
                if (me.isManager()) {
                    add(new FormItem(context, R.string.task_details_time_registration, task.getDisplayTotalRegisteredTime(context)));
                }
                add(new FormItem(context, R.string.task_details_created_datetime, task.getDisplayCreatedDatetime(true)));
                addIfNotEmpty(context, R.string.task_details_created_user_id, task.getCreatedUser());
            }
        }
    }

    /**
     * Builds the basic group from the title, the unlabelled details text, any completion notes
     * and, if the task is completed, the completion time.
     */
    static class TaskBasicForm extends AbstractForm<TmTask> {
        TaskBasicForm(Context context, TmTask task) {
            super(task);
            if (task != null) {
                add(new FormItem(context, R.string.task_details_title, task.getTitle()));
                // The details text is added without a label.
                add(new FormItem(context, task.getDetails()));
                addIfNotEmptyMultiline(context, R.string.task_details_completed_notes, task.getCompletedNotes());
                // The completion row appears only when a completion time is set.
                if (task.getCompletedDatetime() != null) {
                    add(new FormItem(context, R.string.task_details_completed, task.getDisplayCompletedDatetime(true)));
                }
            }
        }
    }
}
