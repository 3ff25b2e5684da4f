/*
 * Maps one PM object record between a content-provider cursor row, ContentValues for writes, and
 * JSON read through Gson. Its group, subgroup and location are loaded lazily from their stored
 * ids. Cursor rows come in through fillBy, which the cursor constructors call, and through the
 * static factories, which wrap one row or all rows into PmObject instances. getContentValues is
 * the reverse path and writes every column, with the key repeated under "_id". The transient
 * related objects cache lookups made through each related class's getById, and the paired setters
 * keep them in step with the id fields. URI helpers pick the collection or the item URI under the
 * PM object content URI, and doesExistsByWhere checks whether any row matches.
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
import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.keyplan.uitzend.model.PmObject;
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

public abstract class BasePmObject extends AbstractModel {

    /***************
     * Transient Properties
     */
    protected transient PmGroup mPmGroup = null;
    /**
     * These are caches only. The getters fill them on demand from the matching id field, and the
     * id fields below are what getContentValues writes.
     */
    protected transient PmSubgroup mPmSubgroup = null;
    protected transient PmLocation mPmLocation = null;

    /***************
     * Protected fields
     */
    @SerializedName("pm_object_id") protected Integer mPmObjectId;
    /**
     * Foreign keys read from and written to the pm_group_id, pm_subgroup_id and pm_location_id
     * columns. Any of them may be null, and the related getters treat null as no relation.
     */
    @SerializedName("pm_group_id") protected Integer mPmGroupId;
    @SerializedName("pm_subgroup_id") protected Integer mPmSubgroupId;
    @SerializedName("pm_location_id") protected Integer mPmLocationId;
    @SerializedName("name") protected String mName;
    @SerializedName("brand") protected String mBrand;
    @SerializedName("type") protected String mType;
    @SerializedName("serial_number") protected String mSerialNumber;
    /**
     * Kept as a nullable Integer so a missing year stays null through fillBy and getContentValues
     * instead of becoming 0.
     */
    @SerializedName("build_year") protected Integer mBuildYear;
    @SerializedName("place_description") protected String mPlaceDescription;
    @SerializedName("supplier") protected String mSupplier;
    @SerializedName("supplier_identifier") protected String mSupplierIdentifier;
    @SerializedName("emergency_phone_number") protected String mEmergencyPhoneNumber;
    @SerializedName("notes") protected String mNotes;
    @SerializedName("number") protected String mNumber;
    /**
     * Held as a Date here but stored as a GMT string column. fillBy parses it and getContentValues
     * formats it, both through DateTimeUtils.
     */
    @SerializedName("archived_datetime") protected Date mArchivedDatetime;

    /***************
     * Constructors
     */
    public BasePmObject() {
    }

    /**
     * Uses an empty prefix, so every column is looked up under its plain name.
     */
    public BasePmObject(Cursor cursor) {
        this(cursor, "");
    }

    /**
     * Reads the cursor's current row, so the caller must have positioned the cursor first. The
     * prefix goes in front of every column name, so with "obj_" the name is read from "obj_name".
     * This lets rows whose columns carry a prefix be read the same way.
     */
    public BasePmObject(Cursor cursor, String prefix) {
        this();
        fillBy(cursor, prefix);
    }

    /***************
     * Getters/setters
     */
    public Integer getPmObjectId() {
        return mPmObjectId;
    }

    public void setPmObjectId(Integer pPmObjectId) {
        mPmObjectId = pPmObjectId;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        // The PM object id is also the primary key, so setPrimaryKeyValue and setPmObjectId change
        // the same field.
        return mPmObjectId;
    }

    public void setPrimaryKeyValue(Integer pPrimaryKeyValue) {
        this.mPmObjectId = pPrimaryKeyValue;
    }

    public PmGroup getPmGroup() {
        // Reloads when nothing is cached or when the cached group's key no longer matches the
        // stored id, so a later setPmGroupId is honoured. A cached group not saved yet (null key)
        // is kept while the stored id is null too.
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
     * Stores the object as the cache and copies its key into the id field. Passing null clears
     * both, and passing an unsaved group leaves the id null.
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

    public PmSubgroup getPmSubgroup() {
        // Follows the same cache rule as getPmGroup. A null id clears the cache; otherwise a stale
        // or missing entry is reloaded through PmSubgroup.getById, which returns null when no row
        // matches.
        if (mPmSubgroup == null || !Objects.equals(mPmSubgroup.getPrimaryKeyValue(), getPmSubgroupId())) {
            if (getPmSubgroupId() == null) {
                mPmSubgroup = null;
            } else {
                mPmSubgroup = PmSubgroup.getById(WabApplication.getContext(), getPmSubgroupId());
            }
        }
        return mPmSubgroup;
    }

    public void setPmSubgroup(PmSubgroup pPmSubgroup) {
        mPmSubgroup = pPmSubgroup;
        setPmSubgroupId(pPmSubgroup != null ? pPmSubgroup.getPrimaryKeyValue() : null);
    }

    public Integer getPmSubgroupId() {
        return mPmSubgroupId;
    }

    public void setPmSubgroupId(Integer pPmSubgroupId) {
        mPmSubgroupId = pPmSubgroupId;
    }

    public PmLocation getPmLocation() {
        // Follows the same rule for the location, loading through PmLocation.getById. Each call
        // that finds a mismatched id runs a content-provider query on the calling thread.
        if (mPmLocation == null || !Objects.equals(mPmLocation.getPrimaryKeyValue(), getPmLocationId())) {
            if (getPmLocationId() == null) {
                mPmLocation = null;
            } else {
                mPmLocation = PmLocation.getById(WabApplication.getContext(), getPmLocationId());
            }
        }
        return mPmLocation;
    }

    public void setPmLocation(PmLocation pPmLocation) {
        mPmLocation = pPmLocation;
        setPmLocationId(pPmLocation != null ? pPmLocation.getPrimaryKeyValue() : null);
    }

    public Integer getPmLocationId() {
        return mPmLocationId;
    }

    public void setPmLocationId(Integer pPmLocationId) {
        mPmLocationId = pPmLocationId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getBrand() {
        return mBrand;
    }

    public void setBrand(String pBrand) {
        mBrand = pBrand;
    }

    public String getType() {
        return mType;
    }

    public void setType(String pType) {
        mType = pType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String pSerialNumber) {
        mSerialNumber = pSerialNumber;
    }

    public Integer getBuildYear() {
        return mBuildYear;
    }

    public void setBuildYear(Integer pBuildYear) {
        mBuildYear = pBuildYear;
    }

    public String getPlaceDescription() {
        return mPlaceDescription;
    }

    public void setPlaceDescription(String pPlaceDescription) {
        mPlaceDescription = pPlaceDescription;
    }

    public String getSupplier() {
        return mSupplier;
    }

    public void setSupplier(String pSupplier) {
        mSupplier = pSupplier;
    }

    public String getSupplierIdentifier() {
        return mSupplierIdentifier;
    }

    public void setSupplierIdentifier(String pSupplierIdentifier) {
        mSupplierIdentifier = pSupplierIdentifier;
    }

    public String getEmergencyPhoneNumber() {
        return mEmergencyPhoneNumber;
    }

    public void setEmergencyPhoneNumber(String pEmergencyPhoneNumber) {
        mEmergencyPhoneNumber = pEmergencyPhoneNumber;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String pNotes) {
        mNotes = pNotes;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String pNumber) {
        mNumber = pNumber;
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
        // Integer columns are tested with isNull first because Cursor.getInt gives 0 for SQL NULL,
        // which would turn a missing foreign key into id 0. String columns need no test, since
        // getString returns null for NULL. Every column must exist under the prefix, because
        // getColumnIndex returns -1 for an unknown name.
        setPmObjectId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_object_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_object_id")));
        setPmGroupId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_group_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_group_id")));
        setPmSubgroupId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_subgroup_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_subgroup_id")));
        setPmLocationId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_location_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_location_id")));
        setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
        setBrand(cursor.getString(cursor.getColumnIndex(prefix + "brand")));
        setType(cursor.getString(cursor.getColumnIndex(prefix + "type")));
        setSerialNumber(cursor.getString(cursor.getColumnIndex(prefix + "serial_number")));
        setBuildYear(cursor.isNull(cursor.getColumnIndex(prefix + "build_year")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "build_year")));
        setPlaceDescription(cursor.getString(cursor.getColumnIndex(prefix + "place_description")));
        setSupplier(cursor.getString(cursor.getColumnIndex(prefix + "supplier")));
        setSupplierIdentifier(cursor.getString(cursor.getColumnIndex(prefix + "supplier_identifier")));
        setEmergencyPhoneNumber(cursor.getString(cursor.getColumnIndex(prefix + "emergency_phone_number")));
        setNotes(cursor.getString(cursor.getColumnIndex(prefix + "notes")));
        setNumber(cursor.getString(cursor.getColumnIndex(prefix + "number")));
        // A date that fails to parse is reported through captureException and the field keeps its
        // previous value. The rest of the row is still loaded.
        try {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(prefix + "archived_datetime"))));
        } catch (ParseException pE) {
            WabApplication.captureException(pE);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // The key is written twice, as "_id" and as "pm_object_id", so both columns carry the same
        // value.
        contentValues.put("_id", getPmObjectId());
        contentValues.put("pm_object_id", getPmObjectId());
        contentValues.put("pm_group_id", getPmGroupId());
        contentValues.put("pm_subgroup_id", getPmSubgroupId());
        contentValues.put("pm_location_id", getPmLocationId());
        contentValues.put("name", getName());
        // Optional columns get an explicit putNull when empty, so the key is always present. An
        // update then writes NULL into the column instead of leaving it untouched.
        String vBrand = getBrand();
        if (vBrand != null) {
            contentValues.put("brand", vBrand);
        } else {
            contentValues.putNull("brand");
        }
        String vType = getType();
        if (vType != null) {
            contentValues.put("type", vType);
        } else {
            contentValues.putNull("type");
        }
        String vSerialNumber = getSerialNumber();
        if (vSerialNumber != null) {
            contentValues.put("serial_number", vSerialNumber);
        } else {
            contentValues.putNull("serial_number");
        }
        Integer vBuildYear = getBuildYear();
        if (vBuildYear != null) {
            contentValues.put("build_year", vBuildYear);
        } else {
            contentValues.putNull("build_year");
        }
        String vPlaceDescription = getPlaceDescription();
        if (vPlaceDescription != null) {
            contentValues.put("place_description", vPlaceDescription);
        } else {
            contentValues.putNull("place_description");
        }
        String vSupplier = getSupplier();
        if (vSupplier != null) {
            contentValues.put("supplier", vSupplier);
        } else {
            contentValues.putNull("supplier");
        }
        String vSupplierIdentifier = getSupplierIdentifier();
        if (vSupplierIdentifier != null) {
            contentValues.put("supplier_identifier", vSupplierIdentifier);
        } else {
            contentValues.putNull("supplier_identifier");
        }
        String vEmergencyPhoneNumber = getEmergencyPhoneNumber();
        if (vEmergencyPhoneNumber != null) {
            contentValues.put("emergency_phone_number", vEmergencyPhoneNumber);
        } else {
            contentValues.putNull("emergency_phone_number");
        }
        String vNotes = getNotes();
        if (vNotes != null) {
            contentValues.put("notes", vNotes);
        } else {
            contentValues.putNull("notes");
        }
        String vNumber = getNumber();
        if (vNumber != null) {
            contentValues.put("number", vNumber);
        } else {
            contentValues.putNull("number");
        }
        // The date is turned into a GMT string first. When that yields null, the column is written
        // as NULL.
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
    public static PmObject getById(Context pContext, int pId) {
        // Builds the item URI by appending "/" and the id to the PM object content URI. Returns
        // null when the cursor is null or has no row, and closes the cursor in both cases before
        // returning.
        Cursor vCursor = pContext.getContentResolver().query(
                Uri.parse(WabContentProviderInfo.CONTENT_URI_PM_OBJECT + "/" + pId),
                null,
                null,
                null,
                null
        );
        PmObject vEntity = null;
        if (vCursor != null && vCursor.moveToFirst()) {
            vEntity = new PmObject(vCursor);
        }
        if (vCursor != null) {
            vCursor.close();
        }
        return vEntity;
    }

    /**
     * Walks every row from the first and wraps each one in a PmObject. A null cursor or one with
     * zero rows gives an empty list, never null. With pAutoClose false, the caller keeps ownership
     * and must close the cursor, which is left past its last row.
     */
    public static ArrayList<PmObject> createMany(Cursor pCursor, boolean pAutoClose) {
        ArrayList<PmObject> vList = new ArrayList<PmObject>();
        if (pCursor != null) {
            if (pCursor.getCount() > 0) {
                pCursor.moveToFirst();
                do {
                    vList.add(new PmObject(pCursor));
                } while (pCursor.moveToNext());
            }
            if (pAutoClose) {
                pCursor.close();
            }
        }
        return vList;
    }

    /**
     * The TypeToken carries the ArrayList<PmObject> element type, which erasure would otherwise
     * lose. Gson can then build PmObject instances and map JSON keys through the SerializedName
     * annotations.
     */
    public static ArrayList<PmObject> createMany(String pJsonString) {
        Gson vGson = GsonBuilder.getGson();
        java.lang.reflect.Type vTypeList = new TypeToken<ArrayList<PmObject>>() {}.getType();
        return vGson.fromJson(pJsonString, vTypeList);
    }

    /**
     * Closes the cursor after reading it.
     */
    public static ArrayList<PmObject> createMany(Cursor pCursor) {
        return createMany(pCursor, true);
    }

    /**
     * Reads only the first row. An exception while building the object is captured and null is
     * returned. The cursor is closed only when pAutoClose is set, and this holds after a failure
     * too.
     */
    public static PmObject createOneByCursor(Cursor pCursor, boolean pAutoClose) {
        PmObject vEntity = null;
        if (pCursor != null && pCursor.moveToFirst()) {
            try {
                vEntity = new PmObject(pCursor);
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
        // An object without a key, such as one not yet inserted, gets the collection URI. With key
        // 42 it gets the collection URI with 42 appended.
        return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int pId) {
        return getBaseOrSingleUri(pId);
    }

    public static Uri getBaseUri() {
        return getBaseOrSingleUri(null);
    }

    /**
     * A null id selects the collection URI; any other id goes through ContentUris.withAppendedId.
     */
    private static Uri getBaseOrSingleUri(Integer pId) {
        if (pId == null) {
            return WabContentProviderInfo.CONTENT_URI_PM_OBJECT;
        }
        return ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_PM_OBJECT, pId);
    }

    /***********
     * WHERE constraints
     */
    public static boolean doesExistsByWhere(WhereConstraints pWC) {
        // "LIMIT 1" is appended to the sort order so the query asks for at most one row. No
        // selection arguments are passed, so any values must already be inside the built WHERE
        // text. A null cursor counts as no match.
        boolean vExists = false;
        Cursor vCursor = WabApplication.getContext().getContentResolver().query(getBaseUri(), null, pWC.build(), null, "PmObject._id ASC LIMIT 1");
        if (vCursor != null) {
            vExists = vCursor.getCount() > 0;
            vCursor.close();
        }
        return vExists;
    }

}
