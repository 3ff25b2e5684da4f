/*
 * Converts PmLocation records between cursor rows, ContentValues, Gson JSON and the provider's
 * PmLocation URIs. Construction from a cursor goes through fillBy, which subclasses may override.
 * The static helpers query the provider or walk a given cursor, then build PmLocation objects.
 * Record URIs are the base location URI with the primary key appended, and a null key stands for
 * the whole collection.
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
import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

abstract public class BasePmLocation extends AbstractModel {

    /**
     * Serialized names are the same strings as the database columns used in fillBy and
     * getContentValues.
     */
    @SerializedName("pm_location_id")
    protected Integer mPmLocationId;
    @SerializedName("name")
    protected String mName;
    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    public BasePmLocation() {
        super();
    }

    public BasePmLocation(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * Each column name looked up in fillBy gets alias as a prefix; the single-argument constructor
     * uses an empty alias.
     */
    public BasePmLocation(Cursor cursor, String alias) {
        this();
        fillBy(cursor, alias);
    }

    public Integer getPmLocationId() {
        return mPmLocationId;
    }

    public void setPmLocationId(Integer theValue) {
        this.mPmLocationId = theValue;
    }

    /**
     * pm_location_id serves as the primary key, and getUri decides on it whether to address one
     * row or the collection.
     */
    @Override
    public Integer getPrimaryKeyValue() {
        return mPmLocationId;
    }

    public void setPrimaryKeyValue(Integer theValue) {
        this.mPmLocationId = theValue;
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
        // The isNull check keeps a SQL NULL as a null Integer instead of turning it into 0.
        setPmLocationId(cursor.isNull(cursor.getColumnIndex(alias + "pm_location_id")) ? null : cursor.getInt(cursor.getColumnIndex(alias + "pm_location_id")));
        setName(cursor.getString(cursor.getColumnIndex(alias + "name")));
        // A parse failure on the archive date is sent to captureException. The field keeps its
        // previous value and loading continues.
        try {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(alias + "archived_datetime"))));
        } catch (ParseException e) {
            WabApplication.captureException(e);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // _ID mirrors pm_location_id, so the provider row id equals the primary key.
        cv.put(android.provider.BaseColumns._ID, getPmLocationId());
        cv.put("pm_location_id", getPmLocationId());
        cv.put("name", getName());
        String dateTimestring = DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime());
        // No date gives an explicit NULL column value, so an update with these values removes a
        // stored archive time.
        if(dateTimestring == null) {
            cv.putNull("archived_datetime");
        } else {
            cv.put("archived_datetime", dateTimestring);
        }

        return cv;
    }

    // Static methods
    public static PmLocation getById(Context context, int thePmLocationId) {
        // Builds the single-row URI by string concatenation and reads only the first row. It
        // returns null when the query gives no cursor or no rows, and closes any cursor it
        // receives.
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_PM_LOCATION + "/" + thePmLocationId), null, null, null, null);
        PmLocation objectToReturn = null;
        if (cursor != null && cursor.moveToFirst()) {
            objectToReturn = new PmLocation(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return objectToReturn;
    }

    /**
     * The loop rewinds to the first row before reading, so earlier cursor movement does not
     * matter. A null or empty cursor yields an empty list, and closing happens only when
     * closeCursor is set.
     */
    public static ArrayList<PmLocation> createMany(Cursor cursor, boolean closeCursor) {
        ArrayList<PmLocation> objectsToReturn = new ArrayList<PmLocation>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    objectsToReturn.add(new PmLocation(cursor));
                } while (cursor.moveToNext());
            }

            if (closeCursor) {
                cursor.close();
            }
        }
        return objectsToReturn;
    }

    /**
     * The TypeToken carries the generic element type, so Gson deserializes each entry as a
     * PmLocation.
     */
    public static ArrayList<PmLocation> createMany(String json) {
        return GsonBuilder.getGson().fromJson(json, new TypeToken<ArrayList<PmLocation>>() {}.getType());
    }

    /**
     * Same as the two-argument form, with the cursor closed afterwards.
     */
    public static ArrayList<PmLocation> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Uses the first row only. A failure while building the object is captured and turned into a
     * null result. The cursor is closed only if closeCursor is true.
     */
    public static PmLocation createOneByCursor(Cursor cursor, boolean closeCursor) {

        PmLocation objectToReturn = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    objectToReturn = new PmLocation(cursor);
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
     * For example, pm_location_id 12 gives the PmLocation base URI ending in /12; a null key
     * returns the base URI unchanged.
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
        return thePrimaryKey == null ? WabContentProviderInfo.CONTENT_URI_PM_LOCATION : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_PM_LOCATION, thePrimaryKey);
    }

    public static boolean doesExistsByWhere(WhereConstraints theWhereConstraints) {
        // The sort argument also carries LIMIT 1 to ask for no more than one row. A cursor with
        // any row makes the method return true.
        Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, theWhereConstraints.build(), null, "PmLocation._id ASC LIMIT 1");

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
