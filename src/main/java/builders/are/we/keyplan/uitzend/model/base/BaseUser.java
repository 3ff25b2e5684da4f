/*
 * Maps a user record between three forms: content-provider cursor rows, ContentValues for writes,
 * and JSON parsed with Gson. The cursor constructors delegate to fillBy, which can read columns
 * under a prefix. The static helpers fetch one user by id, turn a cursor or JSON array into a list
 * of User, and test whether any row matches a where clause. Every URI comes from one private
 * helper that either returns the base user URI or appends an id to it.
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
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseUser extends AbstractModel {

    /**
     * JSON keys match the column names used by fillBy and getContentValues, so the same names
     * serve both storage and Gson.
     */
    @SerializedName("user_id")
    protected Integer mUserId;

    @SerializedName("username")
    protected String mUsername;

    @SerializedName("name")
    protected String mName;

    @SerializedName("middle")
    protected String mMiddle;

    @SerializedName("lastname")
    protected String mLastname;

    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    /**
     * Starts as an empty string, so a new object writes "" rather than NULL for full_name unless
     * it is set to null.
     */
    @SerializedName("full_name")
    protected String mFullName = "";

    public BaseUser() {
    }

    public BaseUser(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * The prefix lets a row from a joined query be read when its user columns carry a prefix, for
     * example "u_user_id" with prefix "u_".
     */
    public BaseUser(Cursor cursor, String prefix) {
        this();
        fillBy(cursor, prefix);
    }

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(Integer userId) {
        mUserId = userId;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return mUserId;
    }

    public void setPrimaryKeyValue(Integer value) {
        mUserId = value;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMiddle() {
        return mMiddle;
    }

    public void setMiddle(String middle) {
        mMiddle = middle;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public Date getArchivedDatetime() {
        return mArchivedDatetime;
    }

    public void setArchivedDatetime(Date archivedDatetime) {
        mArchivedDatetime = archivedDatetime;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    protected void fillBy(Cursor cursor, String prefix) {
        // getInt yields 0 for a NULL column, so isNull is checked first to keep a missing id as
        // null instead of 0.
        setUserId(cursor.isNull(cursor.getColumnIndex(prefix + "user_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "user_id")));
        setUsername(cursor.getString(cursor.getColumnIndex(prefix + "username")));
        setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
        setMiddle(cursor.getString(cursor.getColumnIndex(prefix + "middle")));
        setLastname(cursor.getString(cursor.getColumnIndex(prefix + "lastname")));
        // If parsing fails, the error is reported and the archived date keeps its earlier value,
        // which is null on a freshly built object; the remaining columns are still read.
        try {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(prefix + "archived_datetime"))));
        } catch (ParseException e) {
            WabApplication.captureException(e);
        }
        setFullName(cursor.getString(cursor.getColumnIndex(prefix + "full_name")));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The same id is written to both "_id" and "user_id", so both columns always hold the same
        // value.
        values.put("_id", getUserId());
        values.put("user_id", getUserId());
        values.put("username", getUsername());
        String name = getName();
        if (name == null) {
            values.putNull("name");
        } else {
            values.put("name", name);
        }
        String middle = getMiddle();
        if (middle == null) {
            values.putNull("middle");
        } else {
            values.put("middle", middle);
        }
        String lastname = getLastname();
        if (lastname == null) {
            values.putNull("lastname");
        } else {
            values.put("lastname", lastname);
        }
        // The date is stored as a GMT string, and a null conversion result is written as SQL NULL.
        String archivedDatetime = DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime());
        if (archivedDatetime == null) {
            values.putNull("archived_datetime");
        } else {
            values.put("archived_datetime", archivedDatetime);
        }
        String fullName = getFullName();
        if (fullName == null) {
            values.putNull("full_name");
        } else {
            values.put("full_name", fullName);
        }
        return values;
    }

    /**
     * The id is appended to the user URI as text, so id 5 queries ".../5". Null is returned when
     * the cursor is null or has no rows, and the cursor is closed in both cases.
     */
    public static User getById(Context context, int id) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_USER + "/" + id), null, null, null, null);
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = new User(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    /**
     * Reading always starts at the first row, whatever the cursor's current position. A null or
     * empty cursor gives an empty list, and the cursor is closed only when autoclose is true.
     */
    public static ArrayList<User> createMany(Cursor cursor, boolean autoclose) {
        ArrayList<User> users = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    users.add(new User(cursor));
                } while (cursor.moveToNext());
            }
            if (autoclose) {
                cursor.close();
            }
        }
        return users;
    }

    public static ArrayList<User> createMany(String jsonArray) {
        Gson gson = GsonBuilder.getGson();
        // A TypeToken is needed so that Gson sees the element type User, which erasure hides from
        // a plain ArrayList class.
        Type type = new TypeToken<ArrayList<User>>() {
        }.getType();
        return gson.fromJson(jsonArray, type);
    }

    public static ArrayList<User> createMany(Cursor cursor) {
        return createMany(cursor, true);
    }

    /**
     * Only the first row is read. If building the User throws, the error is reported and null is
     * returned, and the cursor is still closed when autoclose is set.
     */
    public static User createOneByCursor(Cursor cursor, boolean autoclose) {
        User user = null;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                user = new User(cursor);
            } catch (Exception e) {
                WabApplication.captureException(e);
            }
        }
        if (cursor != null && autoclose) {
            cursor.close();
        }
        return user;
    }

    @Override
    public Uri getUri() {
        // An object without a primary key gets the base URI instead of a single-item URI.
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int id) {
        return getBaseOrSingleUri(id);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    /**
     * A null id returns the base URI; id 5 gives the base URI with "/5" appended by ContentUris.
     */
    private static Uri getBaseOrSingleUri(Integer id) {
        return id == null ? WabContentProviderInfo.CONTENT_URI_USER : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_USER, id);
    }

    public static boolean doesExistsByWhere(WhereConstraints selection) {
        boolean exists = false;
        // "LIMIT 1" is added through the sort-order argument so that at most one row is fetched;
        // existence only needs a count above zero.
        Cursor cursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, selection.build(), null, "User._id ASC LIMIT 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }
}
