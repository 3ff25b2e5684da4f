/*
 * Maps one task photo between provider rows, ContentValues and Gson JSON, and builds the
 * content-provider operations that store it. Rows are read through fillBy, reached from the Cursor
 * constructors that the static getById and createMany/createOneByCursor helpers call on TmPhoto.
 * Writes go through getContentValues into single-operation batches, and each builder sets its
 * is_new, is_modified or is_deleted flag before the values are captured. Records created on the
 * device get a negative id below the lowest negative id already stored. delete() only marks the
 * row as deleted and sends an update.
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
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class BaseTmPhoto extends AbstractModel {

    @SerializedName("tm_photo_id")
    protected Integer mTmPhotoId;

    @SerializedName("tm_task_id")
    protected Integer mTmTaskId;
    /**
     * Cache for the related task, filled lazily by getTmTask; being transient, Gson neither writes
     * nor reads it.
     */
    protected transient TmTask mTmTask = null;

    /**
     * Kept as text, unlike the Boolean flags below, and stored with getString/put exactly as held.
     */
    @SerializedName("is_deployed")
    protected String mIsDeployed;

    @SerializedName("created_datetime")
    protected Date mCreatedDatetime;

    @SerializedName("name")
    protected String mName;

    /**
     * The three flags start false, but fillBy sets null when the column is NULL; getContentValues
     * then writes null as 0.
     */
    @SerializedName("is_modified")
    protected Boolean mIsModified = false;

    @SerializedName("is_new")
    protected Boolean mIsNew = false;

    @SerializedName("is_deleted")
    protected Boolean mIsDeleted = false;

    /**
     * Starts as an empty string; a null url is stored as SQL NULL rather than as text.
     */
    @SerializedName("url")
    protected String mUrl = "";

    public BaseTmPhoto() {

    }

    public BaseTmPhoto(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * Every column name read in fillBy is the prefix plus the plain name, e.g. prefix "p_" reads
     * "p_tm_photo_id".
     */
    public BaseTmPhoto(Cursor cursor, String prefix) {

        this();
        this.fillBy(cursor, prefix);
    }

    // API
    public Integer getTmPhotoId() {
        return mTmPhotoId;
    }

    public void setTmPhotoId(Integer tmPhotoId) {
        mTmPhotoId = tmPhotoId;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return mTmPhotoId;
    }

    public void setPrimaryKeyValue(Integer primaryKeyValue) {
        mTmPhotoId = primaryKeyValue;
    }

    /**
     * Reloads whenever the cache is empty or keyed to another task, e.g. cached task 5 after
     * setTmTaskId(7) makes the next call fetch task 7; a null task id clears the cache.
     */
    public TmTask getTmTask() {

        // We only assure reference holding consistancy in one direction
        if (mTmTask == null || (!Objects.equals(mTmTask.getPrimaryKeyValue(), getTmTaskId()))) {

            if (getTmTaskId() == null) {
                mTmTask = null;
            }
            else {
                // Queries the provider through the application context and may still yield null
                // when no such task row exists.
                mTmTask = TmTask.getById(WabApplication.getContext(), getTmTaskId());
            }
        }

        return mTmTask;
    }

    public void setTmTask(TmTask value) {

        mTmTask = value;
        // Keeps mTmTaskId in step with the object, so a null task also clears the id.
        setTmTaskId((mTmTask != null ? mTmTask.getPrimaryKeyValue() : null));

    }

    public Integer getTmTaskId() {
        return mTmTaskId;
    }

    public void setTmTaskId(Integer tmTaskId) {
        mTmTaskId = tmTaskId;
    }

    public String getIsDeployed() {
        return mIsDeployed;
    }

    public void setIsDeployed(String isDeployed) {
        mIsDeployed = isDeployed;
    }

    public Date getCreatedDatetime() {
        return mCreatedDatetime;
    }

    public void setCreatedDatetime(Date createdDatetime) {
        mCreatedDatetime = createdDatetime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

// From AbstractModel

    protected void fillBy(Cursor cursor, String prefix) {

        // Each nullable integer column is checked with isNull first, so NULL stays null instead of
        // being read as a number.
        setTmPhotoId(cursor.isNull(cursor.getColumnIndex(prefix + "tm_photo_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "tm_photo_id")));
        setTmTaskId(cursor.isNull(cursor.getColumnIndex(prefix + "tm_task_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "tm_task_id")));
        setIsDeployed(cursor.getString(cursor.getColumnIndex(prefix + "is_deployed")));
        // A parse failure is reported and leaves mCreatedDatetime as it was, which is null for a
        // fresh object.
        try {
            setCreatedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(prefix + "created_datetime"))));
        }
        catch (ParseException e) {
            WabApplication.captureException(e);
        }
        setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
        // Only the stored integer 1 counts as true; 0 or any other value reads as false.
        setIsModified(cursor.isNull(cursor.getColumnIndex(prefix + "is_modified")) ? null : (cursor.getInt(cursor.getColumnIndex(prefix + "is_modified")) == 1));
        setIsNew(cursor.isNull(cursor.getColumnIndex(prefix + "is_new")) ? null : (cursor.getInt(cursor.getColumnIndex(prefix + "is_new")) == 1));
        setIsDeleted(cursor.isNull(cursor.getColumnIndex(prefix + "is_deleted")) ? null : (cursor.getInt(cursor.getColumnIndex(prefix + "is_deleted")) == 1));
        setUrl(cursor.getString(cursor.getColumnIndex(prefix + "url")));

    }

    @Override
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();
        // _id mirrors tm_photo_id, and the _id-based queries below (existence check, local id
        // search) depend on this.
        values.put("_id", getTmPhotoId());

        values.put("tm_photo_id", getTmPhotoId());
        values.put("tm_task_id", getTmTaskId());
        values.put("is_deployed", getIsDeployed());
        values.put("created_datetime", DateTimeUtils.getDateGMTStringFromDate(getCreatedDatetime()));
        values.put("name", getName());
        // The nested conditional writes 1 only for TRUE, so null and false are stored alike as 0.
        values.put("is_modified", getIsModified() != null ? getIsModified() ? 1 : 0 : 0);
        values.put("is_new", getIsNew() != null ? getIsNew() ? 1 : 0 : 0);
        values.put("is_deleted", getIsDeleted() != null ? getIsDeleted() ? 1 : 0 : 0);

        if (getUrl() == null) {
            values.putNull("url");
        }
        else {
            values.put("url", getUrl());
        }

        return values;
    }

    // Static functions

    public static TmPhoto getById(Context context, int tmPhotoId) {
        // Appends the id to the photo content URI; no cursor or no row gives null, and the cursor
        // is closed either way.
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_TM_PHOTO + "/" + tmPhotoId), null, null, null, null);
        TmPhoto tmPhoto;

        if ((cursor != null) && (cursor.moveToFirst())) {
            tmPhoto = new TmPhoto(cursor);
        }
        else {
            tmPhoto = null;
        }

        if (cursor != null) {
            cursor.close();
        }

        return tmPhoto;
    }

    /**
     * Starts from the first row whatever the cursor's position; a null or empty cursor gives an
     * empty list, and with closeCursor false the caller keeps ownership.
     */
    public static ArrayList<TmPhoto> createMany(Cursor cursor, boolean closeCursor) {

        ArrayList<TmPhoto> models = new ArrayList<TmPhoto>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {
                    models.add(new TmPhoto(cursor));
                }
                while (cursor.moveToNext());
            }

            if (closeCursor) {
                cursor.close();
            }
        }

        return models;
    }

    /**
     * Field names come from the SerializedName keys; the transient task cache is not filled.
     */
    public static ArrayList<TmPhoto> createMany(String jsonString) {

        return GsonBuilder.getGson().fromJson(jsonString, new TypeToken<ArrayList<TmPhoto>>() {
        }.getType());
    }

    public static ArrayList<TmPhoto> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Reads only the first row; an exception while building it is reported and null is returned.
     */
    public static TmPhoto createOneByCursor(Cursor cursor, boolean closeCursor) {

        TmPhoto model = null;

        if (cursor != null && cursor.moveToFirst()) {

            try {
                model = new TmPhoto(cursor);
            }
            catch (Exception e) {
                WabApplication.captureException(e);
            }
        }

        if (cursor != null && closeCursor) {
            cursor.close();
        }

        return model;
    }

    @Override
    public Uri getUri() {
        // With a null primary key this yields the base collection URI, not a single-row URI.
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int id) {
        return getBaseOrSingleUri(id);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    private static Uri getBaseOrSingleUri(Integer id) {
        return id == null ? WabContentProviderInfo.CONTENT_URI_TM_PHOTO : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_TM_PHOTO, id);
    }

    public static boolean doesExistsByWhere(WhereConstraints where) {

        boolean doesExists = false;

        // LIMIT 1 is appended to the sort order, so at most one row is fetched just to test for a
        // match.
        Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, where.build(), null, "TmPhoto._id ASC LIMIT 1");

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                doesExists = true;
            }

            cursor.close();
        }

        return doesExists;
    }

    protected static int getNewIdForLocalInsertion() {

        // Stays -1 when no negative id exists yet, so the first local record gets -1.
        int id = -1;

        // Select a new local generated Id below the lowest existing negative Id
        Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), new String[]{"TmPhoto._id"}, "/* NEW_ID_FOR_LOCAL_INSERTION */TmPhoto._id < 0", null, "TmPhoto._id ASC LIMIT 1");

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Ascending order puts the lowest negative id first, e.g. existing ids -1 and -4
                // give -4, then -5 below.
                id = cursor.getInt(cursor.getColumnIndex("_id"));

                if (id < 0) {
                    // Take the next Id below the lowest one in use
                    id -= 1;
                }
            }

            cursor.close();
        }

        return id;
    }

    public void setNewId() {
        setPrimaryKeyValue(getNewIdForLocalInsertion());
    }

    /**
     * Wraps one operation in a batch for the application's provider authority; provider failures
     * propagate as the declared exceptions.
     */
    protected static void performSingleOperation(ContentProviderOperation operation) throws RemoteException, OperationApplicationException {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(operation);
        WabApplication.getContext().getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);
    }

    /**
     * The local id and is_new are set before getContentValues runs, because the values are
     * captured when the operation is built.
     */
    public ContentProviderOperation newInsertOperation() {

        if (getPrimaryKeyValue() == null) {
            setNewId();
        }
        setIsNew(true);

        return ContentProviderOperation
                .newInsert(getBaseUri())
                .withValues(getContentValues())
                .build();
    }

    public void insert() throws RemoteException, OperationApplicationException {
        performSingleOperation(newInsertOperation());
    }

    public ContentProviderOperation newUpdateOperation() {

        // is_modified is set before the values are captured so the stored row carries 1.
        setIsModified(true);

        return ContentProviderOperation
                .newUpdate(getUri())
                .withValues(getContentValues())
                .build();
    }

    public void update() throws RemoteException, OperationApplicationException {
        performSingleOperation(newUpdateOperation());
    }

    /**
     * A soft delete is an update with is_deleted set, so it also sets is_modified through
     * newUpdateOperation.
     */
    public ContentProviderOperation newSoftDeleteOperation() {
        setIsDeleted(true);
        return this.newUpdateOperation();
    }

    /**
     * Removes the row outright; delete() below does not use this.
     */
    public ContentProviderOperation newDeleteOperation() {

        return ContentProviderOperation
                .newDelete(getUri())
                .build();
    }

    /**
     * Soft-deletes: the row stays in the provider with is_deleted and is_modified set to 1.
     */
    public void delete() throws RemoteException, OperationApplicationException {
        performSingleOperation(newSoftDeleteOperation());
    }
}
