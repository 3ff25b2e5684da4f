/*
 * Holds the lists that Gson parses from one synchronization payload, one list per entity type,
 * keyed by names such as "Group", "Task" and "User", and turns them into ContentProviderOperation
 * batches. insertAllEntities and updateAllEntities walk the thirteen lists in the same fixed order
 * and append one operation per entity to a list the caller owns. Nothing is applied here: the
 * caller runs the batch, and the order of the list is the order in which the operations run when
 * applied as a batch. A list whose key is missing from the payload stays null and is skipped.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.support.annotation.Nullable;

import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.PmGroup;
import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.PmSubgroup;
import builders.are.we.keyplan.uitzend.model.RmDepartment;
import builders.are.we.keyplan.uitzend.model.RmEmployee;
import builders.are.we.keyplan.uitzend.model.RmEmployeeDepartment;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTaskType;
import builders.are.we.keyplan.uitzend.model.TmTaskTimeRegistration;
import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.keyplan.uitzend.model.User;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BaseSynchronizationEntityCollection {

    /**
     * Each list is filled by Gson from the JSON key in its annotation. A key absent from the
     * payload leaves the field null, which the insert and update helpers treat as nothing to do.
     */
    @SerializedName("Group")
    private ArrayList<PmGroup> mPmGroups;

    @SerializedName("Location")
    private ArrayList<PmLocation> mPmLocations;

    @SerializedName("Object")
    private ArrayList<PmObject> mPmObjects;

    @SerializedName("Subgroup")
    private ArrayList<PmSubgroup> mPmSubgroups;

    @SerializedName("Department")
    private ArrayList<RmDepartment> mRmDepartments;

    @SerializedName("Employee")
    private ArrayList<RmEmployee> mRmEmployees;

    @SerializedName("EmployeeDepartment")
    private ArrayList<RmEmployeeDepartment> mRmEmployeeDepartments;

    @SerializedName("Photo")
    private ArrayList<TmPhoto> mTmPhotos;

    @SerializedName("Task")
    private ArrayList<TmTask> mTmTasks;

    @SerializedName("TaskTaskType")
    private ArrayList<TmTaskTaskType> mTmTaskTaskTypes;

    @SerializedName("TaskTimeRegistration")
    private ArrayList<TmTaskTimeRegistration> mTmTaskTimeRegistrations;

    @SerializedName("TaskType")
    private ArrayList<TmTaskType> mTmTaskTypes;

    @SerializedName("User")
    private ArrayList<User> mUsers;


    public ArrayList<PmGroup> getPmGroups() {
        return mPmGroups;
    }

    public ArrayList<PmLocation> getPmLocations() {
        return mPmLocations;
    }

    public ArrayList<PmObject> getPmObjects() {
        return mPmObjects;
    }

    public ArrayList<PmSubgroup> getPmSubgroups() {
        return mPmSubgroups;
    }

    public ArrayList<RmDepartment> getRmDepartments() {
        return mRmDepartments;
    }

    public ArrayList<RmEmployee> getRmEmployees() {
        return mRmEmployees;
    }

    public ArrayList<RmEmployeeDepartment> getRmEmployeeDepartments() {
        return mRmEmployeeDepartments;
    }

    public ArrayList<TmPhoto> getTmPhotos() {
        return mTmPhotos;
    }

    public ArrayList<TmTask> getTmTasks() {
        return mTmTasks;
    }

    public ArrayList<TmTaskTaskType> getTmTaskTaskTypes() {
        return mTmTaskTaskTypes;
    }

    public ArrayList<TmTaskTimeRegistration> getTmTaskTimeRegistrations() {
        return mTmTaskTimeRegistrations;
    }

    public ArrayList<TmTaskType> getTmTaskTypes() {
        return mTmTaskTypes;
    }

    public ArrayList<User> getUsers() {
        return mUsers;
    }

    /**
     * Setters exist only for photos, tasks, task-task-types and time registrations; the other nine
     * lists have no setter in this class.
     */
    public void setTmPhotos(ArrayList<TmPhoto> tmPhotos) {
        mTmPhotos = tmPhotos;
    }

    public void setTmTasks(ArrayList<TmTask> tmTasks) {
        mTmTasks = tmTasks;
    }

    public void setTmTaskTaskTypes(ArrayList<TmTaskTaskType> tmTaskTaskTypes) {
        mTmTaskTaskTypes = tmTaskTaskTypes;
    }

    public void setTmTaskTimeRegistrations(
            ArrayList<TmTaskTimeRegistration> tmTaskTimeRegistrations) {
        mTmTaskTimeRegistrations = tmTaskTimeRegistrations;
    }

    /**
     * Appends one insert per entity, groups first and users last, each carrying that entity's
     * getContentValues(). For example, two groups and one user add three operations in that order,
     * placed after whatever operations already holds.
     */
    public void insertAllEntities(ArrayList<ContentProviderOperation> operations) {
        insertEntities(operations, getPmGroups(), WabContentProviderInfo.CONTENT_URI_PM_GROUP);
        insertEntities(operations, getPmLocations(), WabContentProviderInfo.CONTENT_URI_PM_LOCATION);
        insertEntities(operations, getPmObjects(), WabContentProviderInfo.CONTENT_URI_PM_OBJECT);
        insertEntities(operations, getPmSubgroups(), WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP);
        insertEntities(operations, getRmDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT);
        insertEntities(operations, getRmEmployees(), WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE);
        insertEntities(operations, getRmEmployeeDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT);
        insertEntities(operations, getTmPhotos(), WabContentProviderInfo.CONTENT_URI_TM_PHOTO);
        insertEntities(operations, getTmTasks(), WabContentProviderInfo.CONTENT_URI_TM_TASK);
        insertEntities(operations, getTmTaskTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE);
        insertEntities(operations, getTmTaskTimeRegistrations(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION);
        insertEntities(operations, getTmTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE);
        insertEntities(operations, getUsers(), WabContentProviderInfo.CONTENT_URI_USER);
    }

    /**
     * Walks the lists in the same order as insertAllEntities, but each operation is an update
     * aimed at the row URI for the entity's primary key rather than at the table URI.
     */
    public void updateAllEntities(ArrayList<ContentProviderOperation> operations) {
        updateEntities(operations, getPmGroups(), WabContentProviderInfo.CONTENT_URI_PM_GROUP);
        updateEntities(operations, getPmLocations(), WabContentProviderInfo.CONTENT_URI_PM_LOCATION);
        updateEntities(operations, getPmObjects(), WabContentProviderInfo.CONTENT_URI_PM_OBJECT);
        updateEntities(operations, getPmSubgroups(), WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP);
        updateEntities(operations, getRmDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT);
        updateEntities(operations, getRmEmployees(), WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE);
        updateEntities(operations, getRmEmployeeDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT);
        updateEntities(operations, getTmPhotos(), WabContentProviderInfo.CONTENT_URI_TM_PHOTO);
        updateEntities(operations, getTmTasks(), WabContentProviderInfo.CONTENT_URI_TM_TASK);
        updateEntities(operations, getTmTaskTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE);
        updateEntities(operations, getTmTaskTimeRegistrations(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION);
        updateEntities(operations, getTmTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE);
        updateEntities(operations, getUsers(), WabContentProviderInfo.CONTENT_URI_USER);
    }

    /**
     * Null and empty lists add nothing. The insert targets the bare table URI with no id segment,
     * so any id reaches the provider only through the values.
     */
    private <T extends AbstractModel> void insertEntities(ArrayList<ContentProviderOperation> operations,
            @Nullable ArrayList<T> entities, Uri uri) {
        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                operations.add(ContentProviderOperation.newInsert(uri).withValues(entity.getContentValues()).build());
            }
        }
    }

    /**
     * The primary key is appended as a path segment, so key 42 on CONTENT_URI_TM_TASK gives
     * CONTENT_URI_TM_TASK/42. No selection is set, so only that row URI names the target, and the
     * update carries every column that getContentValues() returns.
     */
    private <T extends AbstractModel> void updateEntities(ArrayList<ContentProviderOperation> operations, @Nullable ArrayList<T> entities, Uri uri) {
        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(uri, String.valueOf(entity.getPrimaryKeyValue()))).withValues(entity.getContentValues()).build());
            }
        }
    }
}
