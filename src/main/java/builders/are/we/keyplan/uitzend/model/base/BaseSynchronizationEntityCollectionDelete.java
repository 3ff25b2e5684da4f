/*
 * Holds lists of row ids to delete, one list per entity type, parsed by Gson under the same JSON
 * keys the insert/update collection uses, and turns each id into a ContentProviderOperation
 * delete. deleteAllEntities visits the thirteen lists in a fixed order, groups first and users
 * last, and appends to a list the caller owns without running anything. A missing key leaves its
 * list null, and null or empty lists add no operations.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.support.annotation.Nullable;

import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BaseSynchronizationEntityCollectionDelete {

    /**
     * These fields hold bare integer ids rather than entity objects, so JSON such as "Group": [3,
     * 8] yields two deletes.
     */
    @SerializedName("Group")
    private ArrayList<Integer> mPmGroups;

    @SerializedName("Location")
    private ArrayList<Integer> mPmLocations;

    @SerializedName("Object")
    private ArrayList<Integer> mPmObjects;

    @SerializedName("Subgroup")
    private ArrayList<Integer> mPmSubgroups;

    @SerializedName("Department")
    private ArrayList<Integer> mRmDepartments;

    @SerializedName("Employee")
    private ArrayList<Integer> mRmEmployees;

    @SerializedName("EmployeeDepartment")
    private ArrayList<Integer> mRmEmployeeDepartments;

    @SerializedName("Photo")
    private ArrayList<Integer> mTmPhotos;

    @SerializedName("Task")
    private ArrayList<Integer> mTmTasks;

    @SerializedName("TaskTaskType")
    private ArrayList<Integer> mTmTaskTaskTypes;

    @SerializedName("TaskTimeRegistration")
    private ArrayList<Integer> mTmTaskTimeRegistrations;

    @SerializedName("TaskType")
    private ArrayList<Integer> mTmTaskTypes;

    @SerializedName("User")
    private ArrayList<Integer> mUsers;


    public ArrayList<Integer> getPmGroups() {
        return mPmGroups;
    }

    public ArrayList<Integer> getPmLocations() {
        return mPmLocations;
    }

    public ArrayList<Integer> getPmObjects() {
        return mPmObjects;
    }

    public ArrayList<Integer> getPmSubgroups() {
        return mPmSubgroups;
    }

    public ArrayList<Integer> getRmDepartments() {
        return mRmDepartments;
    }

    public ArrayList<Integer> getRmEmployees() {
        return mRmEmployees;
    }

    public ArrayList<Integer> getRmEmployeeDepartments() {
        return mRmEmployeeDepartments;
    }

    public ArrayList<Integer> getTmPhotos() {
        return mTmPhotos;
    }

    public ArrayList<Integer> getTmTasks() {
        return mTmTasks;
    }

    public ArrayList<Integer> getTmTaskTaskTypes() {
        return mTmTaskTaskTypes;
    }

    public ArrayList<Integer> getTmTaskTimeRegistrations() {
        return mTmTaskTimeRegistrations;
    }

    public ArrayList<Integer> getTmTaskTypes() {
        return mTmTaskTypes;
    }

    public ArrayList<Integer> getUsers() {
        return mUsers;
    }

    /**
     * Only photos, tasks, task-task-types and time registrations can be replaced through setters;
     * the other nine lists have none here.
     */
    public void setTmPhotos(ArrayList<Integer> tmPhotos) {
        mTmPhotos = tmPhotos;
    }

    public void setTmTasks(ArrayList<Integer> tmTasks) {
        mTmTasks = tmTasks;
    }

    public void setTmTaskTaskTypes(ArrayList<Integer> tmTaskTaskTypes) {
        mTmTaskTaskTypes = tmTaskTaskTypes;
    }

    public void setTmTaskTimeRegistrations(
            ArrayList<Integer> tmTaskTimeRegistrations) {
        mTmTaskTimeRegistrations = tmTaskTimeRegistrations;
    }

    /**
     * For example, Group ids [3, 8] and User ids [2] append three deletes in the order group 3,
     * group 8, user 2, after anything already in operations.
     */
    public void deleteAllEntities(ArrayList<ContentProviderOperation> operations) {
        deleteEntities(operations, getPmGroups(), WabContentProviderInfo.CONTENT_URI_PM_GROUP);
        deleteEntities(operations, getPmLocations(), WabContentProviderInfo.CONTENT_URI_PM_LOCATION);
        deleteEntities(operations, getPmObjects(), WabContentProviderInfo.CONTENT_URI_PM_OBJECT);
        deleteEntities(operations, getPmSubgroups(), WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP);
        deleteEntities(operations, getRmDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT);
        deleteEntities(operations, getRmEmployees(), WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE);
        deleteEntities(operations, getRmEmployeeDepartments(),
                WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT);
        deleteEntities(operations, getTmPhotos(), WabContentProviderInfo.CONTENT_URI_TM_PHOTO);
        deleteEntities(operations, getTmTasks(), WabContentProviderInfo.CONTENT_URI_TM_TASK);
        deleteEntities(operations, getTmTaskTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE);
        deleteEntities(operations, getTmTaskTimeRegistrations(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION);
        deleteEntities(operations, getTmTaskTypes(),
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE);
        deleteEntities(operations, getUsers(), WabContentProviderInfo.CONTENT_URI_USER);
    }

    /**
     * Each id becomes a path segment on the table URI, so 9 on CONTENT_URI_USER gives
     * CONTENT_URI_USER/9, and with no selection that row URI alone names the row. Nothing removes
     * duplicates, so a repeated id gives a repeated delete.
     */
    private void deleteEntities(ArrayList<ContentProviderOperation> operations, @Nullable ArrayList<Integer> entities, Uri uri) {
        if (entities != null && entities.size() > 0) {
            for (Integer entityId : entities) {
                operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(uri, String.valueOf(entityId))).build());
            }
        }
    }
}
