/*
 * Maps one PM subgroup record between a content-provider cursor row, ContentValues and JSON, and
 * links it to its parent group through a pm_group_id foreign key. The cursor constructors call
 * fillBy to read the id, the group id, the name and the GMT archive date. getContentValues writes
 * them back, with the key repeated under "_id". The parent group is cached in a transient field
 * that getPmGroup fills on demand and setPmGroup keeps in step. Static helpers wrap cursor rows or
 * a JSON array into PmSubgroup instances, build collection or item URIs, and test whether any row
 * matches a WHERE clause.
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
import builders.are.we.keyplan.uitzend.model.PmSubgroup;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class BasePmSubgroup extends AbstractModel {

    /***************
     * Transient Properties
     */
    protected transient PmGroup mPmGroup = null;

    /***************
     * Protected fields
     */
    @SerializedName("pm_subgroup_id") protected Integer mPmSubgroupId;
    /**
     * Nullable foreign key to the parent group; getPmGroup treats null as no parent.
     */
    @SerializedName("pm_group_id") protected Integer mPmGroupId;
    @SerializedName("name") protected String mName;
    /**
     * Kept as a Date but stored as a GMT string. fillBy parses it and getContentValues formats it,
     * both through DateTimeUtils.
     */
    @SerializedName("archived_datetime") protected Date mArchivedDatetime;

    /***************
     * Constructors
     */
    public BasePmSubgroup() {
    }

    public BasePmSubgroup(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * Reads the cursor's current row, looking up each column as prefix plus name. The
     * single-argument constructor passes an empty prefix, so plain names are used.
     */
    public BasePmSubgroup(Cursor cursor, String prefix) {
        this();
        fillBy(cursor, prefix);
    }

    /***************
     * Getters/setters
     */
    public Integer getPmSubgroupId() {
        return mPmSubgroupId;
    }

    public void setPmSubgroupId(Integer pPmSubgroupId) {
        mPmSubgroupId = pPmSubgroupId;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        // The subgroup id is the primary key, so setPrimaryKeyValue and setPmSubgroupId write the
        // same field.
        return mPmSubgroupId;
    }

    public void setPrimaryKeyValue(Integer pPrimaryKeyValue) {
        this.mPmSubgroupId = pPrimaryKeyValue;
    }

    public PmGroup getPmGroup() {
        // Reloads when nothing is cached or the cached group's key differs from the stored id. A
        // cached group with a null key matches a null stored id.
        if (mPmGroup == null || !Objects.equals(mPmGroup.getPrimaryKeyValue(), getPmGroupId())) {
            if (getPmGroupId() == null) {
                mPmGroup = null;
            } else {
                mPmGroup = PmGroup.getById(WabApplication.getContext(), getPmGroupId());
            }
        }
        return mPmGroup;
    }

    /**
     * Copies the group's key into the id field. Passing null or an unsaved group leaves the id
     * null, and getPmGroup then keeps the cached object.
     */
    public void setPmGroup(PmGroup pPmGroup) {
        mPmGroup = pPmGroup;
        setPmGroupId(pPmGroup != null ? pPmGroup.getPrimaryKeyValue() : null);
    }

    public Integer getPmGroupId() {
        return mPmGroupId;
    }

    public void setPmGroupId(Integer pPmGroupId) {
        mPmGroupId = pPmGroupId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public Date getArchivedDatetime() {
        return mArchivedDatetime;
    }

    public void setArchivedDatetime(Date pArchivedDatetime) {
        mArchivedDatetime = pArchivedDatetime;
    }

    /***********
     * Inherited methods
     */
    protected void fillBy(Cursor cursor, String prefix) {
        // isNull is checked before getInt because getInt yields 0 for NULL, which would read as a
        // real id.
        setPmSubgroupId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_subgroup_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_subgroup_id")));
        setPmGroupId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_group_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_group_id")));
        setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
        // On a parse failure the error is captured and the date keeps its previous value, while
        // the columns read above stay loaded.
        try {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(prefix + "archived_datetime"))));
        } catch (ParseException pE) {
            WabApplication.captureException(pE);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // "_id" and "pm_subgroup_id" both carry the key, so the two columns stay equal.
        contentValues.put("_id", getPmSubgroupId());
        contentValues.put("pm_subgroup_id", getPmSubgroupId());
        contentValues.put("pm_group_id", getPmGroupId());
        contentValues.put("name", getName());
        // When formatting yields null, the column is written as an explicit NULL, so an update
        // clears it instead of skipping it.
        String vArchivedDatetime = DateTimeUtils.getDateGMTStringFromDate(getArchivedDatetime());
        if (vArchivedDatetime != null) {
            contentValues.put("archived_datetime", vArchivedDatetime);
        } else {
            contentValues.putNull("archived_datetime");
        }
        return contentValues;
    }

    /***********
     * Static factory methods
     */
    public static PmSubgroup getById(Context pContext, int pId) {
        // Returns null when the cursor is null or empty, and closes the cursor in both cases.
        Cursor vCursor = pContext.getContentResolver().query(
                Uri.parse(WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP + "/" + pId),
                null,
                null,
                null,
                null
        );
        PmSubgroup vEntity = null;
        if (vCursor != null && vCursor.moveToFirst()) {
            vEntity = new PmSubgroup(vCursor);
        }
        if (vCursor != null) {
            vCursor.close();
        }
        return vEntity;
    }

    /**
     * A null or empty cursor yields an empty list. With pAutoClose false, the caller must close
     * the cursor.
     */
    public static ArrayList<PmSubgroup> createMany(Cursor pCursor, boolean pAutoClose) {
        ArrayList<PmSubgroup> vList = new ArrayList<PmSubgroup>();
        if (pCursor != null) {
            if (pCursor.getCount() > 0) {
                pCursor.moveToFirst();
                do {
                    vList.add(new PmSubgroup(pCursor));
                } while (pCursor.moveToNext());
            }
            if (pAutoClose) {
                pCursor.close();
            }
        }
        return vList;
    }

    public static ArrayList<PmSubgroup> createMany(String pJsonString) {
        Gson vGson = GsonBuilder.getGson();
        // The TypeToken keeps the PmSubgroup element type for Gson, which erasure would otherwise
        // drop.
        java.lang.reflect.Type vTypeList = new TypeToken<ArrayList<PmSubgroup>>() {}.getType();
        return vGson.fromJson(pJsonString, vTypeList);
    }

    public static ArrayList<PmSubgroup> createMany(Cursor pCursor) {
        return createMany(pCursor, true);
    }

    /**
     * Reads only the first row. A failure while constructing the object is captured and gives
     * null, and the cursor is still closed when pAutoClose is set.
     */
    public static PmSubgroup createOneByCursor(Cursor pCursor, boolean pAutoClose) {
        PmSubgroup vEntity = null;
        if (pCursor != null && pCursor.moveToFirst()) {
            try {
                vEntity = new PmSubgroup(pCursor);
            } catch (Exception pE) {
                WabApplication.captureException(pE);
            }
        }
        if (pCursor != null && pAutoClose) {
            pCursor.close();
        }
        return vEntity;
    }

    /***********
     * Uri getters
     */
    @Override
    public Uri getUri() {
        // A null key, as on an unsaved subgroup, selects the collection URI instead of an item
        // URI.
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int pId) {
        return getBaseOrSingleUri(pId);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    private static Uri getBaseOrSingleUri(Integer pId) {
        if (pId == null) {
            return WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP;
        }
        return ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_PM_SUBGROUP, pId);
    }

    /***********
     * WHERE constraints
     */
    public static boolean doesExistsByWhere(WhereConstraints pWC) {
        boolean vExists = false;
        // The sort order carries "LIMIT 1" so the check asks for at most one row. The built WHERE
        // text is passed with no selection arguments, and a null cursor means false.
        Cursor vCursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, pWC.build(), null, "PmSubgroup._id ASC LIMIT 1");
        if (vCursor != null) {
            vExists = vCursor.getCount() > 0;
            vCursor.close();
        }
        return vExists;
    }

}
