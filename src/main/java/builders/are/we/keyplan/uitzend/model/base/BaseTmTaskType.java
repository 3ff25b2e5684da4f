/*
 * Maps one task type row, holding an id, a name and an archived date, between a content provider
 * cursor, Gson JSON and ContentValues. Cursor rows are read by fillBy, which the constructors,
 * getById, createMany and createOneByCursor call. getContentValues turns the fields back into
 * column values. The class also builds table and row URIs and can check whether any row matches a
 * where clause; it defines no write operations of its own.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseTmTaskType extends AbstractModel {
	@SerializedName("tm_task_type_id") protected Integer mTmTaskTypeId;
	@SerializedName("name") protected String mName;
	/**
	 * The archived date may be null; getContentValues then stores SQL NULL.
	 */
	@SerializedName("archived_datetime") protected Date mArchivedDatetime;

	public BaseTmTaskType() {
	}

	public BaseTmTaskType(Cursor c) {
		this(c, "");
	}

	/**
	 * The alias is put in front of every column name fillBy reads; the one-argument constructor
	 * passes an empty alias and reads plain names.
	 */
	public BaseTmTaskType(Cursor c, String alias) {
		this();
		fillBy(c, alias);
	}

	public Integer getTmTaskTypeId() {
		return mTmTaskTypeId;
	}

	public void setTmTaskTypeId(Integer tmTaskTypeId) {
		mTmTaskTypeId = tmTaskTypeId;
	}

	@Override
	public Integer getPrimaryKeyValue() {
		return mTmTaskTypeId;
	}

	public void setPrimaryKeyValue(Integer tmTaskTypeId) {
		mTmTaskTypeId = tmTaskTypeId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Date getArchivedDatetime() {
		return mArchivedDatetime;
	}

	public void setArchivedDatetime(Date archivedDatetime) {
		mArchivedDatetime = archivedDatetime;
	}

	/**
	 * A NULL id column becomes null, and the name is read as it is. An archived date that throws
	 * ParseException is reported, and the field keeps its earlier value.
	 */
	protected void fillBy(Cursor c, String alias) {
		setTmTaskTypeId(c.isNull(c.getColumnIndex(alias + "tm_task_type_id")) ? null : c.getInt(c.getColumnIndex(alias + "tm_task_type_id")));
		setName(c.getString(c.getColumnIndex(alias + "name")));
		try {
			setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(c.getString(c.getColumnIndex(alias + "archived_datetime"))));
		} catch (ParseException e) {
			WabApplication.captureException(e);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// The key goes into both _id and tm_task_type_id, so both columns always carry the same
		// value.
		cv.put(BaseColumns._ID, getTmTaskTypeId());
		cv.put("tm_task_type_id", getTmTaskTypeId());
		cv.put("name", getName());
		if (DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime()) == null) {
			cv.putNull("archived_datetime");
		} else {
			cv.put("archived_datetime", DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime()));
		}

		return cv;
	}

	/**
	 * Queries the table URI with the id appended as a path segment. Returns null when the cursor
	 * is null or has no row, and closes any cursor it gets.
	 */
	public static TmTaskType getById(Context context, int tmTaskTypeId) {
		Cursor c = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE + "/" + tmTaskTypeId), null, null, null, null);
		TmTaskType model = null;
		if (c != null) {
			if (c.moveToFirst()) {
				model = new TmTaskType(c);
			}
		}
		if (c != null) {
			c.close();
		}
		return model;
	}

	/**
	 * Builds one model per row, starting from the first row. A null or empty cursor gives an empty
	 * list. The cursor is closed only when closeCursor is true.
	 */
	public static ArrayList<TmTaskType> createMany(Cursor c, boolean closeCursor) {
		ArrayList<TmTaskType> models = new ArrayList<TmTaskType>();
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					models.add(new TmTaskType(c));
				} while (c.moveToNext());
			}
			if (closeCursor) {
				c.close();
			}
		}
		return models;
	}

	public static ArrayList<TmTaskType> createMany(String json) {
		return GsonBuilder.getGson().fromJson(json, new TypeToken<ArrayList<TmTaskType>>() {
		}.getType());
	}

	public static ArrayList<TmTaskType> createMany(Cursor c) {
		return createMany(c, true);
	}

	/**
	 * Reads only the first row. An exception thrown while building the model is reported and null
	 * is returned instead.
	 */
	public static TmTaskType createOneByCursor(Cursor c, boolean closeCursor) {
		TmTaskType model = null;
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					model = new TmTaskType(c);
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

	public static Uri getSingleUri(int tmTaskTypeId) {
		return getBaseOrSingleUri(tmTaskTypeId);
	}

	public static Uri getBaseUri() {
		return getBaseOrSingleUri(null);
	}

	/**
	 * A null id gives the table URI; any other id gives the table URI with that id appended.
	 */
	private static Uri getBaseOrSingleUri(Integer tmTaskTypeId) {
		Uri tableUri = WabContentProviderInfo.CONTENT_URI_TM_TASK_TYPE;
		return tmTaskTypeId == null ? tableUri : ContentUris.withAppendedId(tableUri, tmTaskTypeId);
	}

	public static boolean doesExistsByWhere(WhereConstraints whereConstraints) {
		boolean exists = false;
		// LIMIT 1 is appended to the sort order argument, so at most one row is fetched just to
		// see whether any row matches.
		Cursor c = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, whereConstraints.build(), null, "TmTaskType._id ASC LIMIT 1");
		if (c != null) {
			exists = c.getCount() > 0;
			c.close();
		}
		return exists;
	}
}
