package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTaskType;
import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class BaseTmTaskTaskType extends AbstractModel {

	/***
	 * RELATED MODELS
	 */
	// Table: tm_task | Key: tm_task_id | Type: parent
	protected transient TmTask mTmTask = null;

	// Table: tm_task_type | Key: tm_task_type_id | Type: parent
	protected transient TmTaskType mTmTaskType = null;

	/***
	 * KEYS
	 */
	@SerializedName("tm_task_task_type_id")
	protected Integer mTmTaskTaskTypeId;
	@SerializedName("tm_task_id")
	protected Integer mTmTaskId;
	@SerializedName("tm_task_type_id")
	protected Integer mTmTaskTypeId;

	/***
	 * OTHER FIELDS
	 */
	@SerializedName("archived_datetime")
	protected Date mArchivedDatetime;
	@SerializedName("is_modified")
	protected Boolean mIsModified;
	@SerializedName("is_new")
	protected Boolean mIsNew;
	@SerializedName("is_deleted")
	protected Boolean mIsDeleted;

	/***
	 * CONSTRUCTORS
	 */

	public BaseTmTaskTaskType() {
		// Create instance without data
		// For example used in GSON

		// Defaults for booleans:
		mIsModified = false;
		mIsNew = false;
		mIsDeleted = false;
	}

	public BaseTmTaskTaskType(Cursor c) {
		// An empty prefix reads plain column names. Use the prefixed constructor for joined
		// queries whose columns carry a table prefix.
		this(c, "");
	}

	public BaseTmTaskTaskType(Cursor c, String tablePrefix) {
		this();
		fillBy(c, tablePrefix);
	}

	/***
	 * GETTERS AND SETTERS
	 */
	public Integer getTmTaskTaskTypeId() {
		return mTmTaskTaskTypeId;
	}

	public void setTmTaskTaskTypeId(Integer newTmTaskTaskTypeId) {
		mTmTaskTaskTypeId = newTmTaskTaskTypeId;
	}

	// Primary key functions:

	@Override
	public Integer getPrimaryKeyValue() {
		return mTmTaskTaskTypeId;
	}

	public void setPrimaryKeyValue(Integer newTmTaskTaskTypeId) {
		mTmTaskTaskTypeId = newTmTaskTaskTypeId;
	}

	/**
	 * Get tm_task by tm_task_id
	 */
	public TmTask getTmTask() {
		// The cached parent is reloaded whenever the stored key no longer matches its primary key.
		// Changing the key through setTmTaskId therefore takes effect on the next call without
		// clearing the cache.
		if (mTmTask == null || !Objects.equals(mTmTask.getPrimaryKeyValue(), getTmTaskId())) {
			if (getTmTaskId() == null) {
				mTmTask = null;
			} else {
				mTmTask = TmTask.getById(WabApplication.getContext(), getTmTaskId());
			}
		}
		return mTmTask;
	}

	/**
	 * Set tm_task and its tm_task_id.
	 *
	 * @param m Value
	 */
	public void setTmTask(TmTask m) {
		mTmTask = m;
		// The object and its key are set together so that getTmTask does not reload. Passing null
		// clears both.
		setTmTaskId((m != null ? m.getPrimaryKeyValue() : null));
	}

	// Parent key
	public Integer getTmTaskId() {
		return mTmTaskId;
	}

	public void setTmTaskId(Integer newTmTaskId) {
		mTmTaskId = newTmTaskId;
	}

	/**
	 * Get tm_task_type by tm_task_type_id
	 */
	public TmTaskType getTmTaskType() {
		// Same caching rule as getTmTask. A changed tm_task_type_id forces a fresh lookup.
		if (mTmTaskType == null || !Objects.equals(mTmTaskType.getPrimaryKeyValue(), getTmTaskTypeId())) {
			if (getTmTaskTypeId() == null) {
				mTmTaskType = null;
			} else {
				mTmTaskType = TmTaskType.getById(WabApplication.getContext(), getTmTaskTypeId());
			}
		}
		return mTmTaskType;
	}

	/**
	 * Set tm_task_type and its tm_task_type_id.
	 *
	 * @param m Value
	 */
	public void setTmTaskType(TmTaskType m) {
		mTmTaskType = m;
		setTmTaskTypeId((m != null ? m.getPrimaryKeyValue() : null));
	}

	// Parent key
	public Integer getTmTaskTypeId() {
		return mTmTaskTypeId;
	}

	public void setTmTaskTypeId(Integer newTmTaskTypeId) {
		mTmTaskTypeId = newTmTaskTypeId;
	}

	public Date getArchivedDatetime() {
		return mArchivedDatetime;
	}

	public void setArchivedDatetime(Date newArchivedDatetime) {
		mArchivedDatetime = newArchivedDatetime;
	}

	/**
	 * Record is modified on the client, but not yet saved on the server
	 */
	public Boolean getIsModified() {
		return mIsModified;
	}

	public void setIsModified(Boolean newIsModified) {
		mIsModified = newIsModified;
	}

	/**
	 * Record is created on the client, but not yet saved on the server
	 */
	public Boolean getIsNew() {
		return mIsNew;
	}

	public void setIsNew(Boolean newIsNew) {
		mIsNew = newIsNew;
	}

	/**
	 * Record is deleted on the client, but not yet deleted on the server
	 */
	public Boolean getIsDeleted() {
		return mIsDeleted;
	}

	public void setIsDeleted(Boolean newIsDeleted) {
		mIsDeleted = newIsDeleted;
	}

	/***
	 * HELPER COMMANDS
	 */

	protected void fillBy(Cursor c, String tablePrefix) {
		// Key fields:
		setTmTaskTaskTypeId((c.isNull(c.getColumnIndex(tablePrefix + "tm_task_task_type_id")) ? null : c.getInt(c
				.getColumnIndex(tablePrefix + "tm_task_task_type_id"))));
		// A SQL NULL key stays null here rather than becoming 0 through getInt.
		setTmTaskId((c.isNull(c.getColumnIndex(tablePrefix + "tm_task_id")) ? null : c.getInt(c.getColumnIndex(tablePrefix
				+ "tm_task_id"))));
		setTmTaskTypeId((c.isNull(c.getColumnIndex(tablePrefix + "tm_task_type_id")) ? null : c.getInt(c
				.getColumnIndex(tablePrefix + "tm_task_type_id"))));

		// Other fields:
		try {
			// If parsing fails, the exception is only reported and the field keeps its previous
			// value. After the constructor that value is null.
			setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(c.getString(c.getColumnIndex(tablePrefix
					+ "archived_datetime"))));
		} catch (ParseException pe) {
			WabApplication.captureException(pe);
		}
		// A NULL column gives null. Any stored value other than 1 reads as false.
		setIsModified((c.isNull(c.getColumnIndex(tablePrefix + "is_modified")) ? null : c.getInt(c
				.getColumnIndex(tablePrefix + "is_modified")) == 1));
		setIsNew((c.isNull(c.getColumnIndex(tablePrefix + "is_new")) ? null : c.getInt(c.getColumnIndex(tablePrefix
				+ "is_new")) == 1));
		setIsDeleted((c.isNull(c.getColumnIndex(tablePrefix + "is_deleted")) ? null : c.getInt(c
				.getColumnIndex(tablePrefix + "is_deleted")) == 1));
	}

	/**
	 * Create contentvalues from this AbstractModel instance
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// Adding id as _id
		cv.put(BaseColumns._ID, getTmTaskTaskTypeId());

		// Keys
		cv.put("tm_task_task_type_id", getTmTaskTaskTypeId());
		cv.put("tm_task_id", getTmTaskId());
		cv.put("tm_task_type_id", getTmTaskTypeId());

		// Other fields:
		String archivedDatetimeString = DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime());
		if (archivedDatetimeString == null) {
			cv.putNull("archived_datetime");
		} else {
			cv.put("archived_datetime", archivedDatetimeString);
		}
		// A null flag is written as 0, so a null read back from the cursor is stored as false.
		cv.put("is_modified", (getIsModified() != null && getIsModified() ? 1 : 0));
		cv.put("is_new", (getIsNew() != null && getIsNew() ? 1 : 0));
		cv.put("is_deleted", (getIsDeleted() != null && getIsDeleted() ? 1 : 0));

		return cv;
	}

	/**
	 * Get a single TmTaskTaskType by its id
	 * 
	 * @param id
	 * @return TmTaskTaskType or null
	 */
	public static TmTaskTaskType getById(Context context, int id) {
		// Handling of query parameter:
		Cursor data = context.getContentResolver().query(
				Uri.parse(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE + "/" + id), null, null,
				null, null);

		// Handling of response:
		TmTaskTaskType response = null;
		// An empty cursor or a null one from the resolver yields null instead of an exception. The
		// cursor is always closed before returning.
		if (data != null && data.moveToFirst()) {
			response = new TmTaskTaskType(data);
		}

		// Cleanup:
		if (data != null) {
			data.close();
		}

		return response;
	}

	/**
	 * Create a TmTaskTaskType for every record in the given Cursor
	 * 
	 * @param data
	 * @return ArrayList<TmTaskTaskType>
	 */
	public static ArrayList<TmTaskTaskType> createMany(Cursor data, boolean closeWhenDone) {
		ArrayList<TmTaskTaskType> response = new ArrayList<TmTaskTaskType>();

		if (data != null) {
			// The count check is needed because the do-while reads the first row before testing
			// moveToNext. An empty cursor gives an empty list.
			if (data.getCount() > 0) {
				data.moveToFirst();

				do {
					response.add(new TmTaskTaskType(data));
				} while (data.moveToNext());
			}

			// With closeWhenDone false the caller keeps ownership of the cursor, and it is left
			// positioned after the last row.
			if (closeWhenDone) {
				data.close();
			}
		}

		return response;
	}

	public static ArrayList<TmTaskTaskType> createMany(String json) {
		return GsonBuilder.getGson().fromJson(json, new TypeToken<ArrayList<TmTaskTaskType>>() {
		}.getType());
	}

	public static ArrayList<TmTaskTaskType> createMany(Cursor data) {
		return TmTaskTaskType.createMany(data, true);
	}

	/**
	 * Create TmTaskTaskType by a given Cursor with the cursor on position 0
	 * 
	 * @param data
	 * @param closeWhenDone
	 */
	public static TmTaskTaskType createOneByCursor(Cursor data, boolean closeWhenDone) {
		TmTaskTaskType response = null;

		// Any exception while reading the row is reported and null is returned. The cursor is
		// still closed when closeWhenDone is set.
		if (data != null && data.moveToFirst()) {
			try {
				response = new TmTaskTaskType(data);
			} catch (Exception e) {
				WabApplication.captureException(e);
			}
		}

		if (data != null && closeWhenDone) {
			data.close();
		}

		return response;
	}

	@Override
	public Uri getUri() {
		// An instance without a primary key gets the base table URI, not a single-row URI.
		return getBaseOrSingleUri(getPrimaryKeyValue());
	}

	public static Uri getSingleUri(int id) {
		return getBaseOrSingleUri(id);
	}

	public static Uri getBaseUri() {
		return getBaseOrSingleUri(null);
	}

	private static Uri getBaseOrSingleUri(Integer id) {
		return (id == null ? WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE : ContentUris.withAppendedId(
				WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, id));
	}

	/***
	 * DATABASE
	 */

	/**
	 * Check existence of Recordsets
	 * 
	 * @param where
	 */
	public static boolean doesExistsByWhere(WhereConstraints where) {
		boolean exists = false;

		// where must not be null, because build() is called on it. "LIMIT 1" is added to the sort
		// order so at most one row is read.
		Cursor data = WabApplication.getContext().getContentResolver()
				.query(TmTaskTaskType.getBaseUri(), null, where.build(), null, "TmTaskTaskType._id ASC LIMIT 1");

		if (data != null) {
			if (data.getCount() > 0) {
				exists = true;
			}

			data.close();
		}

		return exists;
	}

	/**
	 * Get lowest available ID for saving recordset locally
	 */
	protected static int getNewIdForLocalInsertion() {
		// Local ids are negative and count down from -1. With no negative id stored this returns
		// -1. If the lowest stored id is -3 it returns -4, so a new local row never takes an id
		// already in use.
		int lowestId = -1;

		Cursor data = WabApplication
				.getContext()
				.getContentResolver()
				.query(TmTaskTaskType.getBaseUri(),
						new String[] { "TmTaskTaskType._id" },
						"/* NEW_ID_FOR_LOCAL_INSERTION */TmTaskTaskType._id < 0",
						null,
						"TmTaskTaskType._id ASC LIMIT 1");

		if (data != null) {
			if (data.getCount() > 0) {
				data.moveToFirst();
				lowestId = data.getInt(data.getColumnIndex(BaseColumns._ID));
				// The selection already limits results to negative ids. This check keeps the
				// subtraction from running on a zero or positive value.
				if (lowestId < 0) {
					// Subtract by one for id
					lowestId -= 1;
				}
			}

			data.close();
		}

		return lowestId;
	}

	/**
	 * Set id to lowest available
	 */
	public void setNewId() {
		setPrimaryKeyValue(TmTaskTaskType.getNewIdForLocalInsertion());
	}

	/**
	 * Helper function to perform a single operation in ArrayList<ContentProviderOperation>
	 * 
	 * @param operation
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	protected static void performSingleOperation(ContentProviderOperation operation) throws RemoteException,
			OperationApplicationException {
		// Wrapping the operation in a one-element batch lets the single calls share applyBatch and
		// its exceptions with batched use.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(operation);

		WabApplication.getContext().getContentResolver()
				.applyBatch(WabApplication.getContentProviderAuthority(), ops);
	}

	/**
	 * Create a single insert operation for the ArrayList<ContentProviderOperation>
	 * 
	 * @return ContentProviderOperation
	 */
	public ContentProviderOperation newInsertOperation() {
		// Check if id is made:
		if (getPrimaryKeyValue() == null) {
			// The id must be assigned before getContentValues runs, or the insert would carry a
			// null _id.
			setNewId();
		}

		// Create insert:
		setIsNew(true);
		// setIsNew(true) runs before the values are built so the flag is part of the inserted row.
		// It also stays set on this instance.
		return ContentProviderOperation.newInsert(getBaseUri()).withValues(getContentValues()).build();
	}

	/**
	 * Execute a single insert operation
	 * 
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public void insert() throws RemoteException, OperationApplicationException {
		TmTaskTaskType.performSingleOperation(newInsertOperation());
	}

	/**
	 * Create a single update operation for the ArrayList<ContentProviderOperation>
	 */
	public ContentProviderOperation newUpdateOperation() {
		// The flag is set before the values are built, so every update, soft deletes included,
		// marks the row as modified.
		setIsModified(true);
		return ContentProviderOperation.newUpdate(getUri()).withValues(getContentValues()).build();
	}

	/**
	 * Execute a single update operation
	 * 
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public void update() throws RemoteException, OperationApplicationException {
		TmTaskTaskType.performSingleOperation(newUpdateOperation());
	}

	/**
	 * Create a single (soft) delete operation. This sets the "is_deleted" column to true and returns an update
	 * operation; the record is not deleted locally.
	 */
	public ContentProviderOperation newSoftDeleteOperation() {
		// A soft delete is an update. It writes is_deleted = 1 and, through newUpdateOperation,
		// also is_modified = 1, and the row stays in the local table.
		setIsDeleted(true);
		return newUpdateOperation();
	}

	/**
	 * Create a single delete operation. This removes the record from the local database.
	 */
	public ContentProviderOperation newDeleteOperation() {
		// Unlike delete(), this removes the row locally and leaves no deletion flag behind.
		return ContentProviderOperation.newDelete(getUri()).build();
	}

	/**
	 * Execute (soft) delete
	 * 
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public void delete() throws RemoteException, OperationApplicationException {
		// delete() only soft-deletes. Use newDeleteOperation to remove the row locally.
		TmTaskTaskType.performSingleOperation(newSoftDeleteOperation());
	}
}
