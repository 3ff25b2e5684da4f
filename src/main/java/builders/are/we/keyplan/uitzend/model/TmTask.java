package builders.are.we.keyplan.uitzend.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.base.BaseTmTask;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TmTask extends BaseTmTask {
    private static final String TAG = "TmTask";

    /**
     * These values come only from optional columns in fillBy; null means the column was absent
     * from the query. No initializers: they would run after the super constructor's fillBy and
     * wipe the values it read.
     */
    private transient String[] mTaskTypeNames;
    private transient Double mTotalRegisteredTimeInHours;
    private transient Boolean mHasRunningTimers;
    private transient Boolean mUserHasRunningTimer;

    public TmTask() {
        super();
    }

    public TmTask(Cursor cursor) {
        super(cursor);
    }

    public TmTask(Cursor cursor, String prefix) {
        super(cursor, prefix);
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    protected void fillBy(Cursor cursor, String prefix) {
        super.fillBy(cursor, prefix);

        // Separately add TmTaskTypeNames
        int index = cursor.getColumnIndex(prefix + "taskTypeNames");
        // A result of 0 is treated like missing, so these columns must not be the first in the
        // cursor.
        if (index > 0) {
            String displayTaskTypeNames = cursor.getString(index);
            if (displayTaskTypeNames != null) {
                // Sorted after splitting so both display methods list type names alphabetically; a
                // null column gives an empty array.
                mTaskTypeNames = TextUtils.split(displayTaskTypeNames, ",");
            } else {
                mTaskTypeNames = new String[] {}; // empty !
            }

            // sort it !
            Arrays.sort(mTaskTypeNames);
        }

        // Separately add TotalRegisteredTimeByTask
        index = cursor.getColumnIndex(prefix + "totalRegisteredTimeInHours");
        if (index > 0) {
            mTotalRegisteredTimeInHours = cursor.getDouble(index);
        }

        // Separately add HasRunningTimers
        index = cursor.getColumnIndex(prefix + "hasRunningTimer");
        if (index > 0) {
            mHasRunningTimers = cursor.getInt(index) > 0;
        }

        // Separately add UserHasRunningTimer
        index = cursor.getColumnIndex(prefix + "userHasRunningTimer");
        if (index > 0) {
            mUserHasRunningTimer = cursor.getInt(index) > 0;
        }

        // Separately add the employee and department, if present
        if (getRmEmployeeId() != null) {
            if (cursor.getColumnIndex("_USER__id") > 0) {
                // Related objects are built only when the foreign key is set and the joined
                // columns with that prefix exist in the cursor.
                setRmEmployee(new RmEmployee(getRmEmployeeId(), new User(cursor, "_USER_")));
            }
        }

        if (getRmDepartmentId() != null) {
            if (cursor.getColumnIndex("_DEPARTMENT__id") > 0) {
                setRmDepartment(new RmDepartment(cursor, "_DEPARTMENT_"));
            }
        }

        if (getCreatedUserId() != null) {
            if (cursor.getColumnIndex("_CREATED_USER__id") > 0) {
                setCreatedUser(new User(cursor, "_CREATED_USER_"));
            }
        }

        if (getPmObjectId() != null) {
            if (cursor.getColumnIndex("_OBJECT__id") > 0) {
                setPmObject(new PmObject(cursor, "_OBJECT_"));
            }
        }
    }

    public String getDisplayCreatedDatetime(boolean withTime) {
        return formatDateToServerTimeZone(getCreatedDatetime(), withTime);
    }

    public String getDisplayCompletedDatetime(boolean withTime) {
        return formatDateToServerTimeZone(getCompletedDatetime(), withTime);
    }

    public String getDisplayDeadLineDatetime(boolean withTime) {
        return formatDateToServerTimeZone(getDeadlineDatetime(), withTime);
    }

    public boolean isBeyondDeadline() {
        // Null deadline is never beyond it; a deadline equal to now is not yet beyond.
        return (getDeadlineDatetime() != null) && ((getDeadlineDatetime().getTime() - new Date().getTime()) < 0);
    }

    public Integer getPmGroupId() {
        PmObject pmObject = getPmObject();
        return pmObject != null ? pmObject.getPmGroupId() : null;
    }

    public Integer getPmSubgroupId() {
        PmObject pmObject = getPmObject();
        return pmObject != null ? pmObject.getPmSubgroupId() : null;
    }

    private boolean hasRunningTimerByCurrentUser() {
        // A missing column is reported and false is cached, so it is reported only once per
        // instance.
        if (mUserHasRunningTimer == null) {
            WabApplication.captureException(new Throwable("Seems 'userHasRunningTimer' has not been queried"));

            mUserHasRunningTimer = false;
        }

        return mUserHasRunningTimer;
    }

    private boolean hasRunningTimer() {
        if (mHasRunningTimers == null) {
            WabApplication.captureException(new Throwable("Seems 'hasRunningTimer' has not been queried"));

            mHasRunningTimers = false;
        }

        return mHasRunningTimers;
    }

    public String getDisplayTotalRegisteredTime(Context context) {
        String hoursAsString = String.format(context.getString(R.string.task_details_time_registration_value), getTotalRegisteredTimeByTask());

        // A leading "*" marks that some timer is still running on this task, so the total is still
        // growing.
        return hasRunningTimer() ? ("*" + hoursAsString) : hoursAsString;
    }

    public String getDisplayTaskTypeNamesCommaSeparated() {
        // Throws if the taskTypeNames column was never read, since mTaskTypeNames stays null.
        return TextUtils.join(", ", mTaskTypeNames);
    }

    public String getDisplayTaskTypeNamesMultipleLines() {
        return "\u2022 " + TextUtils.join("\n\u2022 ", mTaskTypeNames);
    }

    public String[] getTaskTypeNames() {
        return mTaskTypeNames;
    }

    private double getTotalRegisteredTimeByTask() {
        if (mTotalRegisteredTimeInHours == null) {
            WabApplication.captureException(new Throwable("Seems 'totalRegisteredTimeInHours' has not been queried"));

            mTotalRegisteredTimeInHours = 0D;
        }

        return mTotalRegisteredTimeInHours;
    }

    private boolean isAssignedToCurrentEmployee(@NonNull User currentUser) {
        return (getRmEmployeeId() != null) && getRmEmployeeId().equals(currentUser.getRmEmployeeId());
    }

    /**
     * Cancelling follows the same rule as completing: not completed and assigned to the current
     * user's employee.
     */
    public boolean isAllowedToCancel(@NonNull User currentUser) {
        return isAllowedToComplete(currentUser);
    }

    public boolean isAllowedToComplete(@NonNull User currentUser) {
        return (getCompletedDatetime() == null) && isAssignedToCurrentEmployee(currentUser);
    }

    public boolean isAllowedToStartTimer(@NonNull User currentUser) {
        return isAllowedToComplete(currentUser) && !hasRunningTimerByCurrentUser();
    }

    public boolean isAllowedToAddPhoto(@NonNull User currentUser) {
        return isAssignedToCurrentEmployee(currentUser) || isManagedByCurrentEmployee(currentUser);
    }

    public boolean isAllowedToStopTimer(@NonNull User currentUser) {
        return isAllowedToComplete(currentUser) && hasRunningTimerByCurrentUser();
    }

    public boolean isManagedByCurrentEmployee(@NonNull User currentUser) {
        return currentUser.isManagerOfDepartment(getRmDepartmentId());
    }

    public void startTimer(User currentUser) {
        TmTaskTimeRegistration.startTimerForCurrentUserByTask(currentUser, this);
    }

    public void stopTimer(User currentUser) {
        TmTaskTimeRegistration.stopTimerForCurrentUserByTask(currentUser, this);
    }

    /**
     * Insert the current TmTask with the related TmTaskType(s), by adding the operations
     * to the {@code applyBatch} of content provider operations.
     *
     * The related TmTaskType items are connected to this task (1:x relation).
     *
     * Therefor also the current task will be handled of which the fields will be inserted into the database
     * table TmTask.
     *
     * @param tmTaskTypes The related TmTaskTypes that should be connected to this task
     * @param resolver The content provider to use for inserting
     */
    public void insertWithRelatedTaskTypes(ContentResolver resolver, @Nullable ArrayList<TmTaskType> tmTaskTypes) throws RemoteException, OperationApplicationException {
        setCreatedDatetime(new Date());

        insertOrUpdateWithRelatedTaskTypes(newInsertOperation(), resolver, tmTaskTypes);
    }

    /**
     * Update the current TmTask with the related TmTaskType(s), by adding the operations
     * to the {@code applyBatch} of content provider operations.
     *
     * The related TmTaskType items are connected to this task (1:x relation).
     *
     * Therefor also the current task will be handled of which the fields will be updated
     * in the database table TmTask.
     *
     * @param tmTaskTypes The related TmTaskTypes that should be connected to this task
     * @param resolver The content provider to use for updating
     */
    public void updateWithRelatedTaskTypes(ContentResolver resolver, @Nullable ArrayList<TmTaskType> tmTaskTypes) throws RemoteException, OperationApplicationException {
        insertOrUpdateWithRelatedTaskTypes(newUpdateOperation(), resolver, tmTaskTypes);
    }

    /**
     * Related task type operations go first and the task operation last, all in one applyBatch.
     */
    private void insertOrUpdateWithRelatedTaskTypes(ContentProviderOperation tmTaskOperation, ContentResolver resolver, @Nullable ArrayList<TmTaskType> tmTaskTypes) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        setRelatedTaskTypesOperations(resolver, operations, tmTaskTypes);

        // Add the TmTask as last item
        operations.add(tmTaskOperation);

        // Insert or update this, including the TmTask
        resolver.applyBatch(WabApplication.getContentProviderAuthority(), operations);
    }

    public void complete(String completedNotes) {
        // An empty note is stored as null, so "" and null mean the same.
        setCompletedNotes((completedNotes != null) && (completedNotes.length() > 0) ? completedNotes : null);
        setCompletedDatetime(new Date());
        setIsModified(true);
        // The modified flag goes into the content values, so the sync picks up the change.
        WabApplication.getContext().getContentResolver().update(getUri(), getContentValues(), null, null);
    }

    public void cancel() {
        // Cancelling only unassigns the employee; the task itself stays open.
        setRmEmployeeId(null);
        setRmEmployee(null);
        setIsModified(true);
        WabApplication.getContext().getContentResolver().update(getUri(), getContentValues(), null, null);
    }

    /**
     * Delete the current TmTask and all other records that are
     * related to this TmTask in other tables by only adding the operations
     * to the {@code applyBatch} of content provider operations.
     *
     * The related TmPhoto items are are actually relate to this task (1:x relation).
     * The related TmTaskTimeRegistrations are are actually relate to this task (1:x relation).
     *
     * When the TmTask is new or has not been deployed, then the related rows
     * are removed from the database; otherwise they are marked as deleted.
     *
     * Also the content provider(s)/database will be updated.
     */
    @Override
    public void delete() throws RemoteException, OperationApplicationException {
        setIsDeleted(true);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Create ContentValues to use during 'syncing'
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);

        String taskId = String.valueOf(getTmTaskId());

        // Check whether or not this new has been deployed already or not, so
        // it handled slighly differently, since any dependent records/photos
        // will not be deployed either
        if (getIsNew() || getPrimaryKeyValue() < 0) {
            // Add the main TmTask and it's related rows to 'delete'
            operations.add(newDeleteOperation());
            operations.add(ContentProviderOperation.newDelete(WabContentProviderInfo.CONTENT_URI_TM_PHOTO).withSelection("TmPhoto.tm_task_id = ?", new String[] { taskId }).build());
            operations.add(ContentProviderOperation.newDelete(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION).withSelection("TmTaskTimeRegistration.tm_task_id = ?", new String[] { taskId }).build());
            operations.add(ContentProviderOperation.newDelete(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE).withSelection("TmTaskTaskType.tm_task_id = ?", new String[] { taskId }).build());
        } else {
            // Add the main TmTask and it's related rows to 'update' (to set the is_deleted flag)
            operations.add(ContentProviderOperation.newUpdate(WabContentProviderInfo.CONTENT_URI_TM_TASK).withSelection("TmTask.tm_task_id = ?", new String[] { taskId }).withValues(values).build());
            operations.add(ContentProviderOperation.newUpdate(WabContentProviderInfo.CONTENT_URI_TM_PHOTO).withSelection("TmPhoto.tm_task_id = ?", new String[] { taskId }).withValues(values).build());
            operations.add(ContentProviderOperation.newUpdate(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION).withSelection("TmTaskTimeRegistration.tm_task_id = ?", new String[] { taskId }).withValues(values).build());
            operations.add(ContentProviderOperation.newUpdate(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE).withSelection("TmTaskTaskType.tm_task_id = ?", new String[] { taskId }).withValues(values).build());
        }

        // Perform the operations
        WabApplication.getContext().getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);
    }

    @Override
    public Boolean getIsHaste() {
        // Override to make false the default
        if (super.getIsHaste() == null) {
            super.setIsHaste(false);
        }

        return super.getIsHaste();
    }

    @Override
    public Boolean getIsBlockingRentableOccupied() {
        // Override to make false the default
        if (super.getIsBlockingRentableOccupied() == null) {
            super.setIsBlockingRentableOccupied(false);
        }

        return super.getIsBlockingRentableOccupied();
    }

    private void setRelatedTaskTypesOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, @Nullable ArrayList<TmTaskType> tmTaskTypes) {
        WhereConstraints whereConstraints = new WhereConstraints();
        // A task without a key queries with id 0, so it normally finds no existing links and all
        // types become inserts.
        whereConstraints.add("TmTaskTaskType.tm_task_id", getPrimaryKeyValue() != null ? getPrimaryKeyValue() : 0);
        whereConstraints.add("TmTaskTaskType.is_deleted", false);
        ArrayList<TmTaskTaskType> tmTaskTaskTypes = TmTaskTaskType.createMany(resolver.query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, null, whereConstraints.build(), null, null));

        // The new id is taken once and counted down for each insert, e.g. -5, -6, -7, so links in
        // one batch never share a key.
        int newId;
        {
            TmTaskTaskType tmTaskTaskType = new TmTaskTaskType();
            tmTaskTaskType.setNewId();
            newId = tmTaskTaskType.getPrimaryKeyValue();
        }

        if (tmTaskTypes != null) {
            // Add insert 'operations' for all new TmTaskTypes (which do NOT exist in the resolved list yet)
            for (TmTaskType tmTaskType : tmTaskTypes) {
                boolean found = false;
                for (TmTaskTaskType tmTaskTaskType : tmTaskTaskTypes) {
                    if (tmTaskTaskType.getTmTaskTypeId().equals(tmTaskType.getPrimaryKeyValue())) {
                        // Removing a match leaves only links to types no longer wanted, which are
                        // then soft deleted; the break right after keeps removal from upsetting
                        // the loop.
                        tmTaskTaskTypes.remove(tmTaskTaskType);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    TmTaskTaskType tmTaskTaskType = new TmTaskTaskType();
                    tmTaskTaskType.setPrimaryKeyValue(newId--);
                    tmTaskTaskType.setTmTaskType(tmTaskType);
                    tmTaskTaskType.setTmTask(this);
                    tmTaskTaskType.setIsNew(true);
                    operations.add(tmTaskTaskType.newInsertOperation());
                }
            }
        }

        // Now all TmTaskTaskType entries left in the resolved list, must be set to soft delete
        for (TmTaskTaskType tmTaskTaskType : tmTaskTaskTypes) {
            operations.add(tmTaskTaskType.newSoftDeleteOperation());
        }
    }
}
