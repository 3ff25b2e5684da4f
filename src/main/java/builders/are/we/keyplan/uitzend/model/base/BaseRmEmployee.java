/*
 * Maps one employee row between a content-provider Cursor, ContentValues, Gson JSON and its
 * content URI, and links it by id to a User and a PmLocation. Each link keeps the id as persisted
 * state and a transient object cache. The getters load the object by id only when the cache is
 * empty or its key no longer matches. The object setters update cache and id together. fillBy
 * reads the columns from a cursor under an optional prefix, getContentValues writes them back, and
 * static helpers query the employee content URI, build RmEmployee objects and test for matching
 * rows.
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
import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.keyplan.uitzend.model.RmEmployee;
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

public abstract class BaseRmEmployee extends AbstractModel
{
    @SerializedName("rm_employee_id")
    protected Integer mRmEmployeeId;

    @SerializedName("user_id")
    protected Integer mUserId;

    @SerializedName("pm_location_id")
    protected Integer mPmLocationId;

    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    
	/**
	 * Cache only: transient keeps it out of Java serialization and, under Gson's defaults, out of
	 * JSON. The stored link is mUserId.
	 */
	protected transient User mUser = null;
	
	/**
	 * Cache of the location named by mPmLocationId, under the same rules as mUser.
	 */
	protected transient PmLocation mPmLocation = null;
	

    public BaseRmEmployee()
    {

    }

    public BaseRmEmployee(final Cursor cursor)
    {
        this(cursor, "");
    }

    /**
     * Reads the cursor's current row; the prefix goes before every column name, so prefix "e_"
     * reads "e_user_id".
     */
    public BaseRmEmployee(final Cursor cursor, String prefix)
    {
        this();
        fillBy(cursor, prefix);
    }

    
    public Integer getRmEmployeeId()
    {
        return this.mRmEmployeeId;
    }
    
    public void setRmEmployeeId(Integer value)
    {
        this.mRmEmployeeId = value;
    }

    @Override
    public Integer getPrimaryKeyValue()
    {
        return this.mRmEmployeeId;
    }

    public void setPrimaryKeyValue(Integer value)
    {
        this.mRmEmployeeId = value;
    }
    
    public User getUser()
    {
        // The cached User is reloaded when the stored user id no longer matches its key. This can
        // happen after setUserId is called on its own. A cached User with a null key matches a
        // null stored id.
        if (mUser == null || !Objects.equals(mUser.getPrimaryKeyValue(), this.getUserId()))
        {
            if (this.getUserId() == null)
            {
                this.mUser = null;
            }
            else
            {
                // If no user row has this id, getById returns null, so the cache stays empty and
                // every later call queries again.
                this.mUser = User.getById(WabApplication.getContext(), this.getUserId());
            }
        }
    
        return this.mUser;
    }

    public void setUser(User value)
    {
        // Cache and id come from the same object, so their keys match and getUser returns this
        // object without a query; null clears both.
        mUser = value;
        
        setUserId(value == null ? null : value.getPrimaryKeyValue());
    }
    
    public Integer getUserId()
    {
        return this.mUserId;
    }
    
    public void setUserId(Integer value)
    {
        this.mUserId = value;
    }
    
    public PmLocation getPmLocation()
    {
        // The cache is reused only while its key equals the stored id. For example, a cached
        // location with key 3 after setPmLocationId(5) is replaced by loading id 5, and a null id
        // clears the cache without a query.
        if (mPmLocation == null || !Objects.equals(mPmLocation.getPrimaryKeyValue(), this.getPmLocationId()))
        {
            if (this.getPmLocationId() == null)
            {
                this.mPmLocation = null;
            }
            else
            {
                this.mPmLocation = PmLocation.getById(WabApplication.getContext(), this.getPmLocationId());
            }
        }
    
        return this.mPmLocation;
    }

    public void setPmLocation(PmLocation value)
    {
        // Keeps cache and id in step, as setUser does, so getPmLocation skips the query.
        mPmLocation = value;
        
        setPmLocationId(value == null ? null : value.getPrimaryKeyValue());
    }
    
    public Integer getPmLocationId()
    {
        return this.mPmLocationId;
    }
    
    public void setPmLocationId(Integer value)
    {
        this.mPmLocationId = value;
    }

    public Date getArchivedDatetime()
    {
        return this.mArchivedDatetime;
    }
    
    public void setArchivedDatetime(Date value)
    {
        this.mArchivedDatetime = value;
    }
    
    

    protected void fillBy(final Cursor cursor, String prefix)
    {
        // Each id column is checked with isNull first, so a NULL stays null instead of being read
        // as a number.
        setRmEmployeeId(cursor.isNull(cursor.getColumnIndex(prefix + "rm_employee_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "rm_employee_id")));
        setUserId(cursor.isNull(cursor.getColumnIndex(prefix + "user_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "user_id")));
        setPmLocationId(cursor.isNull(cursor.getColumnIndex(prefix + "pm_location_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "pm_location_id")));
        
        // A parse failure is reported and swallowed, so the archive time keeps its earlier value
        // (null on a new object) and the rest of the row still loads.
        try 
        {
            setArchivedDatetime(DateTimeUtils.getDateTimeFromDateGMT(cursor.getString(cursor.getColumnIndex(prefix + "archived_datetime"))));
        }
        catch (ParseException e1) 
        {
			WabApplication.captureException(e1);
        }
        
    }
    
    @Override
    public ContentValues getContentValues()
    {
        ContentValues result = new ContentValues();

        // The id is written twice, once under _id and once under its own column.
        result.put(BaseColumns._ID, this.getRmEmployeeId());
        result.put("rm_employee_id", this.getRmEmployeeId());
        result.put("user_id", this.getUserId());
        
        Integer pmLocationId = getPmLocationId();
        
        // A missing location id is written as an explicit NULL.
        if (pmLocationId == null)
        {
        	result.putNull("pm_location_id");
        }
        else
        {
        	result.put("pm_location_id", pmLocationId);
        }

        // When the formatter returns null, the column is stored as an explicit NULL.
        String archivedDatetimeString = DateTimeUtils.getDateGMTStringFromDate(this.getArchivedDatetime());
        if (archivedDatetimeString == null)
        {
            result.putNull("archived_datetime");
        }
        else
        {
            result.put("archived_datetime", archivedDatetimeString);
        }

        

        return result;
    }
    
    public static RmEmployee getById(final Context context, int rmEmployeeIdVal) 
    {
        // The row URI is the employee content URI plus "/" and the id, so id 12 gives ".../12".
        // The cursor is closed whether or not a row was found, and with no row the result is null.
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE + "/" + rmEmployeeIdVal), null, null, null, null);

        RmEmployee result = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result = new RmEmployee(cursor);
            }

            cursor.close();
        }

        return result;
    }

    // Object collection create methods

    public static ArrayList<RmEmployee> createMany(final Cursor cursor, boolean isClose)
    {
        // Reads every row starting from the first, whatever the cursor's position. A null or empty
        // cursor gives an empty list, and the cursor stays open when isClose is false.
        ArrayList<RmEmployee> result = new ArrayList<RmEmployee>();

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    result.add(new RmEmployee(cursor));
                }
                while (cursor.moveToNext());
            }
            
            if (isClose)
            {
                cursor.close();
            }
        }
        
        return result;
    }

    public static ArrayList<RmEmployee> createMany(String jsonArray)
    {
	    // Builds the list from JSON through Gson with no database access; the anonymous TypeToken
	    // keeps the element type.
	    return GsonBuilder.getGson().fromJson(jsonArray, new TypeToken<ArrayList<RmEmployee>>(){}.getType());
    }
    
    public static ArrayList<RmEmployee> createMany(final Cursor cursor)
    {
	    return createMany(cursor, true);
    }


	
    /**
     * Builds from the first row only; any exception while building is reported and gives null. The
     * cursor is closed when isClose is true, even when it had no rows.
     */
    public static RmEmployee createOneByCursor(final Cursor cursor, boolean isClose)
    {
        RmEmployee result = null;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
				try
				{
                	result = new RmEmployee(cursor);
				}
				catch (Exception e)
				{
					WabApplication.captureException(e);
				}
            }
        }
        
        if (cursor != null && isClose)
        {
        	cursor.close();
        }

        return result;
    }
	
	
    @Override
    public Uri getUri()
    {
    	// A null key, as on an unsaved object, gives the collection URI instead of a row URI.
    	return getBaseOrSingleUri(getPrimaryKeyValue());
    }

    public static Uri getSingleUri(int id)
    {
    	return getBaseOrSingleUri(id);
    }

    public static Uri getBaseUri()
    {
    	return getBaseOrSingleUri(null);
    }
    
    private static Uri getBaseOrSingleUri(Integer id)
    {
    	// A null id selects the collection URI; otherwise the id is appended as the last path
    	// segment.
    	return (id == null ? WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE, id));
    }
    
    /**
     * whereConstraints must not be null, because build() is called on it; its output becomes the
     * selection, with no arguments.
     */
    public static boolean doesExistsByWhere(WhereConstraints whereConstraints)
    {
    	boolean result = false;
    	
    	// LIMIT 1 after the sort order stops the query at one row, so the count is 0 or 1.
    	Cursor cursor = WabApplication.getContext().getContentResolver().query(
    			RmEmployee.getBaseUri(), 
    			null, 
    			whereConstraints.build(), 
    			null,
    			"RmEmployee._id ASC LIMIT 1");
    	
    	if (cursor != null)
    	{
    		result = cursor.getCount() > 0;
    		
    		cursor.close();
    	}

    	
    	
    	return result;
    }

}
