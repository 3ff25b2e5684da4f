/*
 * Maps one task time registration row between a content provider cursor, Gson JSON and
 * ContentValues, and builds the provider operations that write it back. Rows are read through
 * fillBy, which the cursor constructors, getById, createMany and createOneByCursor all use. They
 * are written through getContentValues, which feeds the insert, update and soft-delete operations.
 * The is_new, is_modified and is_deleted flags are set on the object just before its values are
 * taken, so each write records what kind of local change it was. Rows created locally get negative
 * ids, counted down from the lowest negative id already stored.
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
import android.provider.BaseColumns;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTimeRegistration;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class BaseTmTaskTimeRegistration extends AbstractModel {
	@SerializedName("tm_task_time_registration_id") protected Integer mTmTaskTimeRegistrationId;
	@SerializedName("tm_task_id") protected Integer mTmTaskId;
	/**
	 * Cached related task, transient so Gson neither reads nor writes it; getTmTask reloads it
	 * whenever its key no longer matches mTmTaskId.
	 */
	protected transient TmTask mTmTask = null;
	@SerializedName("user_id") protected Integer mUserId;
	protected transient User mUser = null;
	@SerializedName("start_datetime") protected Date mStartDatetime;
	@SerializedName("end_datetime") protected Date mEndDatetime;
	/**
	 * The change flags start as false on new objects, but fillBy sets them to null when the column
	 * is NULL; getContentValues writes null as 0.
	 */
	@SerializedName("is_modified") protected Boolean mIsModified = false;
	@SerializedName("is_new") protected Boolean mIsNew = false;
	@SerializedName("is_deleted") protected Boolean mIsDeleted = false;

	public BaseTmTaskTimeRegistration() {
	}

	public BaseTmTaskTimeRegistration(Cursor c) {
		this(c, "");
	}

	/**
	 * The alias is put in front of every column name fillBy reads, so aliased columns of a joined
	 * query can be read; the one-argument constructor passes an empty alias and reads plain names.
	 */
	public BaseTmTaskTimeRegistration(Cursor c, String alias) {
		this();
		fillBy(c, alias);
	}

	public Integer getTmTaskTimeRegistrationId() {
		return mTmTaskTimeRegistrationId;
	}

	public void setTmTaskTimeRegistrationId(Integer tmTaskTimeRegistrationId) {
		mTmTaskTimeRegistrationId = tmTaskTimeRegistrationId;
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return mTmTaskTimeRegistrationId;
	}

	public void setPrimaryKeyValue(Integer tmTaskTimeRegistrationId) {
		mTmTaskTimeRegistrationId = tmTaskTimeRegistrationId;
	}

	/**
	 * The cache is refilled lazily. If setTmTaskId changed the id from 5 to 7, the cached task
	 * with key 5 no longer matches and TmTask 7 is fetched. A null id clears the cache, and a
	 * failed lookup leaves null.
	 */
	public TmTask getTmTask() {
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
	 * Keeps the cached object and the id in step; passing null clears both.
	 */
	public void setTmTask(TmTask tmTask) {
		mTmTask = tmTask;

		setTmTaskId(tmTask != null ? tmTask.getPrimaryKeyValue() : null);
	}

	public Integer getTmTaskId() {
		return mTmTaskId;
	}

	public void setTmTaskId(Integer tmTaskId) {
		mTmTaskId = tmTaskId;
	}

	/**
	 * Works like getTmTask: the cached user is fetched again only when its key differs from
	 * mUserId.
	 */
	public User getUser() {
		if (mUser == null || !Objects.equals(mUser.getPrimaryKeyValue(), getUserId())) {
			if (getUserId() == null) {
				mUser = null;
			} else {
				mUser = User.getById(WabApplication.getContext(), getUserId());
			}
		}
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;

		setUserId(user != null ? user.getPrimaryKeyValue() : null);
	}

	public Integer getUserId() {
		return mUserId;
	}

	public void setUserId(Integer userId) {
		mUserId = userId;
	}

	public Date getStartDatetime() {
		return mStartDatetime;
	}

	public void setStartDatetime(Date startDatetime) {
		mStartDatetime = startDatetime;
	}

	public Date getEndDatetime() {
		return mEndDatetime;
	}

	public void setEndDatetime(Date endDatetime) {
		mEndDatetime = endDatetime;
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

	/**
	 * Integer and flag columns that are SQL NULL become null. A flag column holding 1 becomes
	 * true, and any other number becomes false. A date that throws ParseException is reported and
	 * the field keeps its earlier value, so the remaining columns are still read.
	 */
	protected void fillBy(Cursor c, String alias) {
		setTmTaskTimeRegistrationId(c.isNull(c.getColumnIndex(alias + "tm_task_time_registration_id")) ? null : c.getInt(c.getColumnIndex(alias + "tm_task_time_registration_id")));
		setTmTaskId(c.isNull(c.getColumnIndex(alias + "tm_task_id")) ? null : c.getInt(c.getColumnIndex(alias + "tm_task_id")));
		setUserId(c.isNull(c.getColumnIndex(alias + "user_id")) ? null : c.getInt(c.getColumnIndex(alias + "user_id")));
		try {
			setStartDatetime(DateTimeUtils.getDateTimeFromDateGMT(c.getString(c.getColumnIndex(alias + "start_datetime"))));
		} catch (ParseException e) {
			WabApplication.captureException(e);
		}
		try {
			setEndDatetime(DateTimeUtils.getDateTimeFromDateGMT(c.getString(c.getColumnIndex(alias + "end_datetime"))));
		} catch (ParseException e) {
			WabApplication.captureException(e);
		}
		setIsModified(c.isNull(c.getColumnIndex(alias + "is_modified")) ? null : c.getInt(c.getColumnIndex(alias + "is_modified")) == 1);
		setIsNew(c.isNull(c.getColumnIndex(alias + "is_new")) ? null : c.getInt(c.getColumnIndex(alias + "is_new")) == 1);
		setIsDeleted(c.isNull(c.getColumnIndex(alias + "is_deleted")) ? null : c.getInt(c.getColumnIndex(alias + "is_deleted")) == 1);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// The key is written to both _id and tm_task_time_registration_id, so both columns always
		// carry the same value.
		cv.put(BaseColumns._ID, getTmTaskTimeRegistrationId());
		cv.put("tm_task_time_registration_id", getTmTaskTimeRegistrationId());
		cv.put("tm_task_id", getTmTaskId());
		cv.put("user_id", getUserId());
		cv.put("start_datetime", DateTimeUtils.getDateGMTStringFromDate(getStartDatetime()));
		// When the end date yields no string, the column is set to SQL NULL explicitly.
		if (DateTimeUtils.getDateGMTStringFromDate(getEndDatetime()) == null) {
			cv.putNull("end_datetime");
		} else {
			cv.put("end_datetime", DateTimeUtils.getDateGMTStringFromDate(getEndDatetime()));
		}
		// Null flags are stored as 0, so 1 means true and 0 covers both false and null.
		cv.put("is_modified", getIsModified() == null ? 0 : getIsModified() ? 1 : 0);
		cv.put("is_new", getIsNew() == null ? 0 : getIsNew() ? 1 : 0);
		cv.put("is_deleted", getIsDeleted() == null ? 0 : getIsDeleted() ? 1 : 0);

		return cv;
	}

	/**
	 * Queries the table URI with the id appended as a path segment. Returns null when the cursor
	 * is null or has no row, and closes any cursor it gets.
	 */
	public static TmTaskTimeRegistration getById(Context context, int tmTaskTimeRegistrationId) {
		Cursor c = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION + "/" + tmTaskTimeRegistrationId), null, null, null, null);
		TmTaskTimeRegistration model = null;
		if (c != null) {
			if (c.moveToFirst()) {
				model = new TmTaskTimeRegistration(c);
			}
		}
		if (c != null) {
			c.close();
		}
		return model;
	}

	/**
	 * Builds one model per row, starting from the first row whatever the cursor's position. An
	 * empty or null cursor gives an empty list. The cursor is closed only when closeCursor is
	 * true.
	 */
	public static ArrayList<TmTaskTimeRegistration> createMany(Cursor c, boolean closeCursor) {
		ArrayList<TmTaskTimeRegistration> models = new ArrayList<TmTaskTimeRegistration>();
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					models.add(new TmTaskTimeRegistration(c));
				} while (c.moveToNext());
			}
			if (closeCursor) {
				c.close();
			}
		}
		return models;
	}

	public static ArrayList<TmTaskTimeRegistration> createMany(String json) {
		return GsonBuilder.getGson().fromJson(json, new TypeToken<ArrayList<TmTaskTimeRegistration>>() {
		}.getType());
	}

	public static ArrayList<TmTaskTimeRegistration> createMany(Cursor c) {
		return createMany(c, true);
	}

	/**
	 * Reads only the first row. Any exception thrown while building the model is reported and null
	 * is returned instead.
	 */
	public static TmTaskTimeRegistration createOneByCursor(Cursor c, boolean closeCursor) {
		TmTaskTimeRegistration model = null;
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					model = new TmTaskTimeRegistration(c);
				} catch (Exception e) {
					WabApplication.captureException(e);
				}
			}
		}
		if (c != null && closeCursor) {
			c.close();
		}
		return model;
	}

	@Override
	public Uri getUri() {
		return getBaseOrSingleUri(getPrimaryKeyValue());
	}

	public static Uri getSingleUri(int tmTaskTimeRegistrationId) {
		return getBaseOrSingleUri(tmTaskTimeRegistrationId);
	}

	public static Uri getBaseUri() {
		return getBaseOrSingleUri(null);
	}

	/**
	 * A null id gives the table URI; any other id gives the table URI with that id appended, as
	 * used by update and delete.
	 */
	private static Uri getBaseOrSingleUri(Integer tmTaskTimeRegistrationId) {
		Uri tableUri = WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION;
		return tmTaskTimeRegistrationId == null ? tableUri : ContentUris.withAppendedId(tableUri, tmTaskTimeRegistrationId);
	}

	public static boolean doesExistsByWhere(WhereConstraints whereConstraints) {
		boolean exists = false;
		// LIMIT 1 is appended to the sort order argument, so at most one row is fetched; only
		// whether any row matches is checked.
		Cursor c = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, whereConstraints.build(), null, "TmTaskTimeRegistration._id ASC LIMIT 1");
		if (c != null) {
			exists = c.getCount() > 0;
			c.close();
		}
		return exists;
	}

	/**
	 * Looks up the lowest _id below zero and goes one lower. If the stored ids are -3 and -1, the
	 * query returns -3 and the new id is -4. With no negative ids the result is -1.
	 */
	protected static int getNewIdForLocalInsertion() {
		Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(),
				new String[] {"TmTaskTimeRegistration._id"},
				"/* NEW_ID_FOR_LOCAL_INSERTION */TmTaskTimeRegistration._id < 0", null,
				"TmTaskTimeRegistration._id ASC LIMIT 1"
		);

		int newId = -1;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				newId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				if (newId < 0) {
					newId--;
				}
			}
			cursor.close();
		}

		return newId;
	}

	public void setNewId() {
		this.setPrimaryKeyValue(getNewIdForLocalInsertion());
	}

	/**
	 * Wraps a single operation in a batch and applies it to the app's provider authority. Provider
	 * failures surface as RemoteException or OperationApplicationException.
	 */
	protected static void performSingleOperation(ContentProviderOperation operation) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(operation);

		WabApplication.getContext().getContentResolver().applyBatch(
				WabApplication.getContentProviderAuthority(),
				operations
		);
	}

	/**
	 * A negative id is assigned only when the key is still null. is_new is set before
	 * getContentValues runs, so the inserted row carries is_new = 1.
	 */
	public ContentProviderOperation newInsertOperation() {
		if (this.getPrimaryKeyValue() == null) {
			setNewId();
		}
		setIsNew(true);
		return ContentProviderOperation.newInsert(getBaseUri())
				.withValues(getContentValues())
				.build();
	}

	public void insert() throws RemoteException, OperationApplicationException {
		performSingleOperation(newInsertOperation());
	}

	/**
	 * is_modified is set before the values are taken, so the update writes is_modified = 1 along
	 * with every other column.
	 */
	public ContentProviderOperation newUpdateOperation() {
		setIsModified(true);
		return ContentProviderOperation.newUpdate(getUri())
				.withValues(getContentValues())
				.build();
	}

	public void update() throws RemoteException, OperationApplicationException {
		performSingleOperation(newUpdateOperation());
	}

	/**
	 * Marks the row as deleted and sends it as an update, so the row stays in the table with
	 * is_deleted = 1 and is_modified = 1.
	 */
	public ContentProviderOperation newSoftDeleteOperation() {
		setIsDeleted(true);
		return newUpdateOperation();
	}

	/**
	 * Removes the row at this object's URI, unlike delete(), which only soft-deletes.
	 */
	public ContentProviderOperation newDeleteOperation() {
		return ContentProviderOperation.newDelete(getUri())
				.build();
	}

	/**
	 * Soft delete: the row is updated with is_deleted set to 1, not removed.
	 */
	public void delete() throws RemoteException, OperationApplicationException {
		performSingleOperation(newSoftDeleteOperation());
	}
}
