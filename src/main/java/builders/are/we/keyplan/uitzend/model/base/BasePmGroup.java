/*
 * Maps a PmGroup record between a cursor row, ContentValues for writes, Gson JSON and the content
 * provider's PmGroup URIs. The cursor constructors hand off to fillBy, which subclasses may
 * override. Static factories query, read and close cursors to produce PmGroup instances. A single
 * record is addressed by appending its pm_group_id to the base URI, and a missing key yields the
 * collection URI.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.PmGroup;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

abstract public class BasePmGroup extends AbstractModel {

    /**
     * The Gson names match the column names that fillBy reads and getContentValues writes.
     */
    @SerializedName("pm_group_id")
    protected Integer mPmGroupId;
    @SerializedName("name")
    protected String mName;
    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    public BasePmGroup() {
        super();
    }

    public BasePmGroup(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * alias is put in front of every column name that fillBy looks up; the one-argument
     * constructor passes an empty alias.
     */
    public BasePmGroup(Cursor cursor, String alias) {
        this();
        fillBy(cursor, alias);
    }

    public Integer getPmGroupId() {
        return mPmGroupId;
    }

    public void setPmGroupId(Integer theValue) {
        this.mPmGroupId = theValue;
    }

    /**
     * The primary key is pm_group_id; getUri uses it to choose between the single-row URI and the
     * base URI.
     */
    @Override
    public Integer getPrimaryKeyValue() {
        return mPmGroupId;
    }

    public void setPrimaryKeyValue(Integer theValue) {
        this.mPmGroupId = theValue;
    }
    public String getName() {
        return mName;
    }

    public void setName(String theValue) {
        this.mName = theValue;
    }
    public Date getArchivedDatetime() {
        return mArchivedDatetime;
    }

    public void setArchivedDatetime(Date theValue) {
        this.mArchivedDatetime = theValue;
    }

    // Helper Methods
    protected void fillBy(Cursor cursor, String alias) {
        // A SQL NULL id becomes a null Integer rather than 0, because isNull is checked first.
        setPmGroupId(cursor.isNull(cursor.getColumnIndex(alias + "pm_group_id")) ? null : cursor.getInt(cursor.getColumnIndex(alias + "pm_group_id")));
        setName(cursor.getString(cursor.getColumnIndex(alias + "name")));
        // A date string that fails to parse is reported through captureException.
        // mArchivedDatetime is then left unchanged and the rest of the row still loads.
        try {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(alias + "archived_datetime"))));
        } catch (ParseException e) {
            WabApplication.captureException(e);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // _ID gets the same value as pm_group_id, so the provider's row id matches the primary
        // key.
        cv.put(android.provider.BaseColumns._ID, getPmGroupId());
        cv.put("pm_group_id", getPmGroupId());
        cv.put("name", getName());
        String dateTimestring = DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime());
        // A missing date is written as an explicit NULL, so an update with these values clears any
        // stored archive time.
        if(dateTimestring == null) {
            cv.putNull("archived_datetime");
        } else {
            cv.put("archived_datetime", dateTimestring);
        }

        return cv;
    }

    // Static methods
    public static PmGroup getById(Context context, int thePmGroupId) {
        // Queries the base URI plus "/" plus the id and builds an object from the first row only.
        // It returns null when there is no cursor or no row, and closes any cursor it receives.
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_PM_GROUP + "/" + thePmGroupId), null, null, null, null);
        PmGroup objectToReturn = null;
        if (cursor != null && cursor.moveToFirst()) {
            objectToReturn = new PmGroup(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return objectToReturn;
    }

    /**
     * Builds one PmGroup per row, starting at the first row whatever the cursor's current
     * position. A null or empty cursor gives an empty list, and the cursor is closed only when
     * closeCursor is true.
     */
    public static ArrayList<PmGroup> createMany(Cursor cursor, boolean closeCursor) {
        ArrayList<PmGroup> objectsToReturn = new ArrayList<PmGroup>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    objectsToReturn.add(new PmGroup(cursor));
                } while (cursor.moveToNext());
            }

            if (closeCursor) {
                cursor.close();
            }
        }
        return objectsToReturn;
    }

    /**
     * The anonymous TypeToken subclass keeps the element type, so Gson creates PmGroup objects for
     * the list entries.
     */
    public static ArrayList<PmGroup> createMany(String json) {
        return GsonBuilder.getGson().fromJson(json, new TypeToken<ArrayList<PmGroup>>() {}.getType());
    }

    /**
     * Convenience form that closes the cursor after reading.
     */
    public static ArrayList<PmGroup> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Reads only the first row. Any exception while building the object is reported, and null is
     * returned instead of the exception being thrown.
     */
    public static PmGroup createOneByCursor(Cursor cursor, boolean closeCursor) {

        PmGroup objectToReturn = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    objectToReturn = new PmGroup(cursor);
                } catch (Exception e) {
                    WabApplication.captureException(e);
                }
            }
        }
        if (cursor != null && closeCursor) {
            cursor.close();
        }
        return objectToReturn;
    }


    /**
     * With pm_group_id 7 this is the PmGroup base URI with 7 appended as a path segment; with no
     * key set it is the base URI itself.
     */
    @Override
    public Uri getUri() {
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int thePrimaryKey) {
        return getBaseOrSingleUri(thePrimaryKey);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    private static Uri getBaseOrSingleUri(final Integer thePrimaryKey) {
        return thePrimaryKey == null ? WabContentProviderInfo.CONTENT_URI_PM_GROUP : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_PM_GROUP, thePrimaryKey);
    }

    public static boolean doesExistsByWhere(WhereConstraints theWhereConstraints) {
        // LIMIT 1 is passed inside the sort-order argument to ask for at most one row. The result
        // is true when any row comes back.
        Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, theWhereConstraints.build(), null, "PmGroup._id ASC LIMIT 1");

        boolean objectToReturn = false;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                objectToReturn = true;
            }
            cursor.close();
        }
        return objectToReturn;
    }

}
