/*
 * Moves a task record between content-provider Cursor rows, ContentValues and Gson JSON, and
 * builds insert, update and delete operations against the task content URI. Rows are read by
 * fillBy, which the cursor constructors call, and written by getContentValues, which the insert
 * and update operations both use. The related department, object, employee and creating user are
 * loaded lazily by id and cached in transient fields; a cache is reloaded when its stored id no
 * longer matches. Locally created rows get negative ids from getNewIdForLocalInsertion. The
 * is_new, is_modified and is_deleted flags are set as operations are built, and delete() sends an
 * update that sets is_deleted instead of removing the row.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.RmDepartment;
import builders.are.we.keyplan.uitzend.model.RmEmployee;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Base class for the TmTask object
 *
 */
abstract public class BaseTmTask extends AbstractModel {
    /**
     * Each serialized name matches the column name used by fillBy and getContentValues, so JSON
     * keys and database columns share one naming.
     */
    @SerializedName("is_blocking_rentable_occupied")
    protected Boolean mIsBlockingRentableOccupied;
    @SerializedName("is_deleted")
    protected Boolean mIsDeleted;
    @SerializedName("is_haste")
    protected Boolean mIsHaste;
    @SerializedName("is_modified")
    protected Boolean mIsModified;
    @SerializedName("is_new")
    protected Boolean mIsNew;
    @SerializedName("completed_datetime")
    protected Date mCompletedDatetime;
    @SerializedName("created_datetime")
    protected Date mCreatedDatetime;
    @SerializedName("deadline_datetime")
    protected Date mDeadlineDatetime;
    @SerializedName("created_user_id")
    protected Integer mCreatedUserId;
    @SerializedName("pm_object_id")
    protected Integer mPmObjectId;
    @SerializedName("rm_department_id")
    protected Integer mRmDepartmentId;
    @SerializedName("rm_employee_id")
    protected Integer mRmEmployeeId;
    @SerializedName("tm_task_id")
    protected Integer mTmTaskId;
    @SerializedName("completed_notes")
    protected String mCompletedNotes;
    @SerializedName("details")
    protected String mDetails;
    @SerializedName("title")
    protected String mTitle;
    /**
     * Transient keeps these cached related objects out of Gson serialization and deserialization;
     * they stay null until a getter or setter below fills them.
     */
    protected transient RmDepartment mRmDepartment = null;
    protected transient PmObject mPmObject = null;
    protected transient RmEmployee mRmEmployee = null;
    protected transient User mCreatedUser = null;

    // CONSTRUCTORS
    public BaseTmTask() {
        // start empty
        mIsModified = false;
        // The three flags start false, so a fresh object writes 0 for them in getContentValues.
        // The other Boolean fields stay null, and getContentValues also writes 0 for null.
        mIsNew = false;
        mIsDeleted = false;
    }

    /**
     * An empty prefix means columns are looked up by their bare names, such as "title".
     */
    public BaseTmTask(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * The prefix is put in front of every column name fillBy looks up. For example, with "task_"
     * the title is read from "task_title".
     */
    public BaseTmTask(Cursor cursor, String tablePrefix) {
        this();

        // fillBy runs after this(), so row values replace the default false flags. A NULL flag
        // column leaves that flag null, not false.
        fillBy(cursor, tablePrefix);
    }

    // GETTERS AND SETTERS
    public Integer getTmTaskId() {
        return mTmTaskId;
    }

    public void setTmTaskId(Integer tmTaskId) {
        mTmTaskId = tmTaskId;
    }

    /**
     * The task id is the primary key, so getUri and the insert, update and delete operations all
     * address the row by it.
     */
    @Override
    public Integer getPrimaryKeyValue() {
        return mTmTaskId;
    }

    /**
     * setNewId uses this to store a negative local id.
     */
    public void setPrimaryKeyValue(Integer id) {
        mTmTaskId = id;
    }

    public RmDepartment getRmDepartment() {
        // Reloads the cached department when the cache is empty or was loaded for a different id.
        // This keeps the cache in step after setRmDepartmentId changes. A cached object whose own
        // primary key is null matches a null stored id.
        if (mRmDepartment == null || !Objects.equals(mRmDepartment.getPrimaryKeyValue(), getRmDepartmentId())) {
            // With no stored id the cache is cleared without a lookup.
            if (getRmDepartmentId() == null) {
                mRmDepartment = null;
            } else {
                // If no row exists this can return null. The cache then stays empty, so the next
                // call queries again.
                mRmDepartment = RmDepartment.getById(WabApplication.getContext(), getRmDepartmentId());
            }
        }

        return mRmDepartment;
    }

    /**
     * Setting the object and its id together keeps the pair matched, so the getter does not
     * reload. Passing null clears both the cache and the id.
     */
    public void setRmDepartment(RmDepartment rmDepartment) {
        mRmDepartment = rmDepartment;
        setRmDepartmentId(rmDepartment != null ? rmDepartment.getPrimaryKeyValue() : null);
    }

    public Integer getRmDepartmentId() {
        return mRmDepartmentId;
    }

    /**
     * Changing only the id leaves the cached department stale until getRmDepartment compares the
     * ids and reloads.
     */
    public void setRmDepartmentId(Integer rmDepartmentId) {
        mRmDepartmentId = rmDepartmentId;
    }

    /**
     * Uses the same reload-on-mismatch cache rule as getRmDepartment.
     */
    public PmObject getPmObject() {
        if (mPmObject == null || !Objects.equals(mPmObject.getPrimaryKeyValue(), getPmObjectId())) {
            if (getPmObjectId() == null) {
                mPmObject = null;
            } else {
                mPmObject = PmObject.getById(WabApplication.getContext(), getPmObjectId());
            }
        }

        return mPmObject;
    }

    public void setPmObject(PmObject pmObject) {
        mPmObject = pmObject;
        setPmObjectId(pmObject != null ? pmObject.getPrimaryKeyValue() : null);
    }

    public Integer getPmObjectId() {
        return mPmObjectId;
    }

    public void setPmObjectId(Integer pmObjectId) {
        mPmObjectId = pmObjectId;
    }

    /**
     * Uses the same cache rule: reload when the employee's key differs from the stored id, and
     * clear the cache when the id is null.
     */
    public RmEmployee getRmEmployee() {
        if (mRmEmployee == null || !Objects.equals(mRmEmployee.getPrimaryKeyValue(), getRmEmployeeId())) {
            if (getRmEmployeeId() == null) {
                mRmEmployee = null;
            } else {
                mRmEmployee = RmEmployee.getById(WabApplication.getContext(), getRmEmployeeId());
            }
        }

        return mRmEmployee;
    }

    public void setRmEmployee(RmEmployee rmEmployee) {
        mRmEmployee = rmEmployee;
        setRmEmployeeId(rmEmployee != null ? rmEmployee.getPrimaryKeyValue() : null);
    }

    public Integer getRmEmployeeId() {
        return mRmEmployeeId;
    }

    public void setRmEmployeeId(Integer rmEmployeeId) {
        mRmEmployeeId = rmEmployeeId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public Date getDeadlineDatetime() {
        return mDeadlineDatetime;
    }

    public void setDeadlineDatetime(Date deadlineDatetime) {
        mDeadlineDatetime = deadlineDatetime;
    }

    public Boolean getIsHaste() {
        return mIsHaste;
    }

    public void setIsHaste(Boolean isHaste) {
        mIsHaste = isHaste;
    }

    public Date getCompletedDatetime() {
        return mCompletedDatetime;
    }

    public void setCompletedDatetime(Date completedDatetime) {
        mCompletedDatetime = completedDatetime;
    }

    public String getCompletedNotes() {
        return mCompletedNotes;
    }

    public void setCompletedNotes(String completedNotes) {
        mCompletedNotes = completedNotes;
    }

    public Date getCreatedDatetime() {
        return mCreatedDatetime;
    }

    public void setCreatedDatetime(Date createdDatetime) {
        mCreatedDatetime = createdDatetime;
    }

    /**
     * Uses the same cache rule, keyed on the created user id.
     */
    public User getCreatedUser() {
        if (mCreatedUser == null || !Objects.equals(mCreatedUser.getPrimaryKeyValue(), getCreatedUserId())) {
            if (getCreatedUserId() == null) {
                mCreatedUser = null;
            } else {
                mCreatedUser = User.getById(WabApplication.getContext(), getCreatedUserId());
            }
        }

        return mCreatedUser;
    }

    public void setCreatedUser(User createdUser) {
        mCreatedUser = createdUser;
        setCreatedUserId(createdUser != null ? createdUser.getPrimaryKeyValue() : null);
    }

    public Integer getCreatedUserId() {
        return mCreatedUserId;
    }

    public void setCreatedUserId(Integer createdUserId) {
        mCreatedUserId = createdUserId;
    }

    public Boolean getIsBlockingRentableOccupied() {
        return mIsBlockingRentableOccupied;
    }

    public void setIsBlockingRentableOccupied(Boolean isBlockingRentableOccupied) {
        mIsBlockingRentableOccupied = isBlockingRentableOccupied;
    }

    public Boolean getIsModified() {
        return mIsModified;
    }

    public void setIsModified(Boolean isModified) {
        mIsModified = isModified;
    }

    public Boolean getIsNew() {
        return mIsNew;
    }

    public void setIsNew(Boolean isNew) {
        mIsNew = isNew;
    }

    public Boolean getIsDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    // OVERRIDE METHODS
    protected void fillBy(Cursor cursor, String tablePrefix) {
        // The isNull check comes before getInt so that an SQL NULL becomes a Java null. Without
        // it, getInt would turn NULL into a number such as 0.
        setTmTaskId(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "tm_task_id")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "tm_task_id")) : null);
        setRmDepartmentId(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "rm_department_id")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "rm_department_id")) : null);
        setPmObjectId(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "pm_object_id")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "pm_object_id")) : null);
        setRmEmployeeId(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "rm_employee_id")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "rm_employee_id")) : null);
        setTitle(cursor.getString(cursor.getColumnIndex(tablePrefix + "title")));
        setDetails(cursor.getString(cursor.getColumnIndex(tablePrefix + "details")));
        // A ParseException is reported and swallowed. The field keeps its previous value, null
        // after the constructor, and the remaining columns are still read.
        try {
            setDeadlineDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(tablePrefix + "deadline_datetime"))));
        } catch (ParseException e) { WabApplication.captureException(e); }
        // Booleans are stored as integers, and only 1 maps to true. For example, 1 gives true,
        // while 0 or 2 give false, and NULL gives null.
        setIsHaste(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "is_haste")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "is_haste")) == 1 : null);
        try {
            setCompletedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(tablePrefix + "completed_datetime"))));
        } catch (ParseException e) { WabApplication.captureException(e); }
        setCompletedNotes(cursor.getString(cursor.getColumnIndex(tablePrefix + "completed_notes")));
        try {
            setCreatedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(tablePrefix + "created_datetime"))));
        } catch (ParseException e) { WabApplication.captureException(e); }
        setCreatedUserId(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "created_user_id")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "created_user_id")) : null);
        setIsBlockingRentableOccupied(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "is_blocking_rentable_occupied")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "is_blocking_rentable_occupied")) == 1 : null);
        // These stored flags override the constructor's false defaults. A NULL column sets the
        // flag to null.
        setIsModified(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "is_modified")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "is_modified")) == 1 : null);
        setIsNew(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "is_new")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "is_new")) == 1 : null);
        setIsDeleted(!cursor.isNull(cursor.getColumnIndex(tablePrefix + "is_deleted")) ? cursor.getInt(cursor.getColumnIndex(tablePrefix + "is_deleted")) == 1 : null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // "_id" is written with the same value as tm_task_id. The single-row URIs and the
        // "TmTask._id" selections in this class therefore address the task by its task id.
        values.put("_id", getTmTaskId());

        values.put("tm_task_id", getTmTaskId());
        values.put("rm_department_id", getRmDepartmentId());
        values.put("pm_object_id", getPmObjectId());

        final Integer rmEmployeeId = getRmEmployeeId();
        if (rmEmployeeId == null) {
            // A null employee id is written as an explicit SQL NULL, so an update clears the
            // column instead of leaving it unchanged.
            values.putNull("rm_employee_id");
        } else {
            values.put("rm_employee_id", rmEmployeeId);
        }
        values.put("title", getTitle());
        values.put("details", getDetails());

        String deadlineDatetimeDate = DateTimeUtils.getDateGMTStringFromDate(getDeadlineDatetime());
        // When the conversion helper returns null, an explicit NULL is stored for the column.
        if (deadlineDatetimeDate == null) {
            values.putNull("deadline_datetime");
        } else {
            values.put("deadline_datetime", deadlineDatetimeDate);
        }
        Boolean isHaste = getIsHaste();
        // Null and false both write 0. A null isHaste therefore reads back through fillBy as
        // false, not null.
        values.put("is_haste", (isHaste != null && isHaste ? 1 : 0));

        String completedDatetimeDate = DateTimeUtils.getDateGMTStringFromDate(getCompletedDatetime());
        if (completedDatetimeDate == null) {
            values.putNull("completed_datetime");
        } else {
            values.put("completed_datetime", completedDatetimeDate);
        }
        final String completedNotes = getCompletedNotes();
        if (completedNotes == null) {
            values.putNull("completed_notes");
        } else {
            values.put("completed_notes", completedNotes);
        }
        values.put("created_datetime", DateTimeUtils.getDateGMTStringFromDate(getCreatedDatetime()));
        final Integer createdUserId = getCreatedUserId();
        if (createdUserId == null) {
            values.putNull("created_user_id");
        } else {
            values.put("created_user_id", createdUserId);
        }
        // These use the same mapping: only true writes 1, and null or false write 0.
        values.put("is_blocking_rentable_occupied", (getIsBlockingRentableOccupied() != null && getIsBlockingRentableOccupied() ? 1 : 0));
        values.put("is_modified", (getIsModified() != null && getIsModified() ? 1 : 0));
        values.put("is_new", (getIsNew() != null && getIsNew() ? 1 : 0));
        values.put("is_deleted", (getIsDeleted() != null && getIsDeleted() ? 1 : 0));
        return values;
    }

    /**
     * Builds the single-row URI by appending "/" and the id, for example ".../17". Only the first
     * row is used, and null is returned when the cursor is null or empty. The cursor is closed
     * here in every case where it is non-null.
     */
    public static TmTask getById(Context context, int tmTaskId) {
        final Cursor cursor = context.getContentResolver().query(
            Uri.parse(WabContentProviderInfo.CONTENT_URI_TM_TASK + "/" + tmTaskId), null, null, null, null);

        TmTask tmTask = (cursor != null && cursor.moveToFirst() ? new TmTask(cursor) : null);
        if (cursor != null) {
            cursor.close();
        }

        return tmTask;
    }

    /**
     * Reads rows from the first to the last. A null or empty cursor gives an empty list. When
     * closeCursor is false the caller still owns the cursor, which is left past its last row.
     */
    public static ArrayList<TmTask> createMany(Cursor cursor, boolean closeCursor) {
        ArrayList<TmTask> list = new ArrayList<TmTask>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    list.add(new TmTask(cursor));
                } while (cursor.moveToNext());
            }

            if (closeCursor) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The TypeToken supplies the generic ArrayList<TmTask> type that Gson needs to build a typed
     * list. The objects it builds have empty related-object caches.
     */
    public static ArrayList<TmTask> createMany(String jsonString) {
        Type collectionType = new TypeToken<ArrayList<TmTask>>(){}.getType();

        return GsonBuilder.getGson().fromJson(
            jsonString, collectionType);
    }

    /**
     * This overload closes the cursor after reading.
     */
    public static ArrayList<TmTask> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Reads only the first row. An exception while building the task is reported and gives null.
     * If closeCursor is true, the cursor is still closed in that case.
     */
    public static TmTask createOneByCursor(Cursor cursor, boolean closeCursor) {
        TmTask tmTask = null;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                tmTask = new TmTask(cursor);
            } catch (Exception e) {
                WabApplication.captureException(e);
            }
        }
        if (cursor != null && closeCursor) {
            cursor.close();
        }
        return tmTask;
    }

    /**
     * When the primary key is null this returns the base collection URI, not a single-row URI.
     */
    @Override
    public Uri getUri() {
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int modelPrimaryKeyValue) {
        return getBaseOrSingleUri(modelPrimaryKeyValue);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    /**
     * For example, id 42 gives the base URI with "/42" appended, and a local id of -3 gives "/-3".
     * A null id returns the base URI unchanged.
     */
    private static Uri getBaseOrSingleUri(Integer primaryKeyValue) {
        Uri uri = WabContentProviderInfo.CONTENT_URI_TM_TASK;

        if (primaryKeyValue != null) {
            uri = ContentUris.withAppendedId(uri, primaryKeyValue);
        }

        return uri;
    }

    // DATABASE OPERATIONS
    /**
     * checks if an instance exists for the given where
     *
     * @param constraints
     *            SQL where constraints
     * @return whether the instance exists corresponding to this where
     */
    public static boolean doesExistsByWhere(WhereConstraints constraints) {
        // "LIMIT 1" is appended in the sort-order argument, so the query returns at most one row
        // and the count is 0 or 1. A null cursor counts as not existing.
        Cursor cursor = WabApplication.getContext().getContentResolver()
                .query(TmTask.getBaseUri(), null,
                        constraints.build(), null,  "TmTask._id ASC LIMIT 1");

        boolean exists = false;

        if (cursor != null) {
            exists = cursor.getCount() > 0;

            cursor.close();
        }

        return exists;
    }

    protected static int getNewIdForLocalInsertion() {
        int newId = -1;

        // The selection keeps only negative ids, and ascending order with LIMIT 1 returns the
        // lowest one.
        Cursor newIdCursor = WabApplication.getContext().getContentResolver()
                .query(getBaseUri(), new String[]{"TmTask._id"},
                         "/* NEW_ID_FOR_LOCAL_INSERTION */TmTask._id < 0", null,  "TmTask._id ASC LIMIT 1");

        if (newIdCursor != null) {
            if (newIdCursor.getCount() > 0) {
                newIdCursor.moveToFirst();

                // Tracing the steps: if the lowest negative id is -5, the new id is -6. If no
                // negative id exists, newId stays -1, so local ids count down from -1.
                int existingId = newIdCursor.getInt(newIdCursor.getColumnIndex("_id"));
                newId = existingId;
                if (existingId < 0) {
                    newId = existingId - 1;
                }
            }

            newIdCursor.close();
        }

        return newId;
    }

    /**
     * Assigns the next free negative id as the primary key.
     */
    public void setNewId() {
        setPrimaryKeyValue(getNewIdForLocalInsertion());
    }

    /**
     * Wraps the one operation in a batch for the app's provider authority. RemoteException and
     * OperationApplicationException pass through to the caller.
     */
    protected static void performSingleOperation(ContentProviderOperation operation) throws RemoteException,
            OperationApplicationException {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(operation);
        WabApplication.getContext().getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);
    }

    /**
     * A new id is assigned only when none is set, so an id given beforehand is kept.
     */
    public ContentProviderOperation newInsertOperation() {
        if (this.getPrimaryKeyValue() == null) {
            setNewId();
        }

        // is_new must be set before getContentValues runs so that the inserted row stores is_new =
        // 1.
        setIsNew(true);

        return ContentProviderOperation.newInsert(getBaseUri()).withValues(
                this.getContentValues()).build();
    }

    public void insert() throws RemoteException, OperationApplicationException {
        performSingleOperation(newInsertOperation());
    }

    public ContentProviderOperation newUpdateOperation() {
        // This comes before getContentValues so that the update writes is_modified = 1. The full
        // set of values, including _id, is sent to the row at getUri.
        setIsModified(true);

        return ContentProviderOperation.newUpdate(this.getUri()).withValues(
                this.getContentValues()).build();
    }

    public void update() throws RemoteException, OperationApplicationException {
        performSingleOperation(newUpdateOperation());
    }

    /**
     * Sets is_deleted and then builds an ordinary update. The row stays in the table with
     * is_deleted = 1 and is_modified = 1.
     */
    public ContentProviderOperation newSoftDeleteOperation() {
        setIsDeleted(true);

        return newUpdateOperation();
    }

    public ContentProviderOperation newDeleteOperation() {
        // Builds a real removal of the row at getUri. delete() below does not use this operation.
        return ContentProviderOperation.newDelete(this.getUri()).build();
    }

    /**
     * delete() performs the soft delete through an update; it does not use newDeleteOperation.
     */
    public void delete() throws RemoteException, OperationApplicationException {
        performSingleOperation(newSoftDeleteOperation());
    }
}
