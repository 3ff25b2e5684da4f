/*
 * Maps one settings row between three forms: a database Cursor, ContentValues for writing, and
 * Gson-parsed JSON, with the id in setting_id and the text in setting. Static helpers query the
 * settings content provider and turn cursors into Setting objects through the Setting(Cursor)
 * constructor, which ends in fillBy. getUri, getSingleUri and getBaseUri share one private
 * builder, so row and table URIs are formed the same way. Cursors this class opens itself are
 * closed here; cursors passed in are closed only when the caller asks, except createMany(Cursor),
 * which always closes.
 */
package builders.are.we.keyplan.uitzend.model.base;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class BaseSetting extends AbstractModel {

    /**
     * Gson reads and writes this field under the JSON key setting_id, and it also serves as the
     * primary key value.
     */
    @SerializedName("setting_id")
    protected Integer mSettingId;
    @SerializedName("setting")
    protected String mSetting;


    public BaseSetting() {

    }

    public BaseSetting(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * The prefix is put in front of each column name, so a cursor with prefixed columns can be
     * read too; for example, prefix "s_" reads s_setting_id and s_setting.
     */
    public BaseSetting(Cursor cursor, String prefix) {
        this();
        fillBy(cursor, prefix);
    }

    public Integer getSettingId() {
        return mSettingId;
    }

    public void setSettingId(Integer settingId) {
        mSettingId = settingId;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return mSettingId;
    }

    public void setPrimaryKeyValue(Integer primaryKeyValue) {
        mSettingId = primaryKeyValue;
    }

    public String getSetting() {
        return mSetting;
    }

    public void setSetting(String setting) {
        mSetting = setting;
    }


    /**
     * setting_id is checked with isNull before getInt, so a NULL column becomes a null Integer
     * rather than a number.
     */
    protected void fillBy(Cursor cursor, String prefix) {

        //Load all values from the cursor into the fields
        setSettingId((cursor.isNull(cursor.getColumnIndex(prefix + "setting_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "setting_id"))));
        setSetting(cursor.getString(cursor.getColumnIndex(prefix + "setting")));

    }

    public ContentValues getContentValues() {

        ContentValues contentValues = new ContentValues();

        // The same id goes under both _id and setting_id; for example, id 7 writes _id=7 and
        // setting_id=7, and a null id writes null to both.
        contentValues.put("_id", getSettingId());
        contentValues.put("setting_id", getSettingId());
        contentValues.put("setting", getSetting());

        return contentValues;
    }

    /**
     * Builds the row URI by string concatenation, so id 5 gives CONTENT_URI_SETTING + "/5".
     * Returns null when the cursor is null or has no rows, and closes the cursor in every case.
     */
    public static Setting getById(Context context, int id) {
        //Init variables
        Setting object = null;

        //Query the content
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(WabContentProviderInfo.CONTENT_URI_SETTING + "/" + id), null, null, null, null);

        //When there are results
        if (cursor != null && cursor.moveToFirst()) {
            //Fill object by cursor values
            object = new Setting(cursor);
        }

        //When cursor is not null
        if (cursor != null) {
            //Close the cursor
            cursor.close();
        }

        return object;
    }

    /**
     * A null or empty cursor yields an empty list, never null, and every row becomes its own
     * Setting.
     */
    public static ArrayList<Setting> createMany(Cursor cursor, boolean closeCursor) {

        //Init variables
        ArrayList<Setting> objects = new ArrayList<>();

        if (cursor != null) {

            //Loop through the available rows
            if (cursor.getCount() > 0) {
                // The getCount check above guarantees that moveToFirst lands on a row before the
                // do-while builds its first Setting.
                cursor.moveToFirst();

                do {
                    objects.add(new Setting(cursor));
                } while (cursor.moveToNext());
            }

            if (closeCursor) {
                cursor.close();
            }
        }


        return objects;
    }

    /**
     * The anonymous TypeToken subclass keeps the ArrayList<Setting> element type that erasure
     * would drop, so Gson knows to build Setting elements.
     */
    public static ArrayList<Setting> createMany(String json) {

        //Initiate the gson unserializer
        Gson gson = GsonBuilder.getGson();

        //Parse the json
        Type listType = new TypeToken<ArrayList<Setting>>() {
        }.getType();
        return gson.fromJson(json, listType);
    }


    public static ArrayList<Setting> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Only the first row is read. If the Setting constructor throws, the exception is passed to
     * WabApplication.captureException and null is returned instead.
     */
    public static Setting createOneByCursor(Cursor cursor, boolean closeCursor) {

        //Init variables
        Setting object = null;

        if (cursor != null && cursor.moveToFirst()) {
            try {
                object = new Setting(cursor);
            } catch (Exception e){
                WabApplication.captureException(e);
            }
        }

        if (cursor != null && closeCursor) {
            cursor.close();
        }

        return object;
    }


    /**
     * While the primary key is still null, this returns the table URI instead of a row URI.
     */
    public Uri getUri() {
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int id) {
        return getBaseOrSingleUri(id);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    /**
     * withAppendedId adds the id as a path segment, so 12 gives CONTENT_URI_SETTING/12;
     * getSingleUri's int is never null, so it always takes this branch.
     */
    private static Uri getBaseOrSingleUri(@Nullable Integer id) {
        if (id == null) {
            return WabContentProviderInfo.CONTENT_URI_SETTING;
        } else {
            return ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_SETTING, id);
        }
    }

    /**
     * Queries through the application context with constraints.build() as the selection and no
     * selection arguments. The LIMIT 1 is carried in the sort-order argument, so at most one row
     * is asked for. Existence means a count above zero, and a null cursor reports false.
     */
    public static boolean doesExistsByWhere(WhereConstraints constraints) {

        Context context = WabApplication.getContext();

        boolean exists = false;
        Cursor cursor = context.getContentResolver().query(
                BaseSetting.getBaseUri(), null, constraints.build(), null, "Setting._id ASC LIMIT 1");
        if (cursor != null) {

            exists = cursor.getCount() > 0;

            cursor.close();
        }

        return exists;
    }
}
