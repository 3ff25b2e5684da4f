/*
 * Maps one employee-to-department link row between a content-provider Cursor, ContentValues, Gson
 * JSON and its content URI, with a manager flag stored as an integer. The employee and department
 * ids are the persisted link. Transient caches hold the loaded RmEmployee and RmDepartment. The
 * getters refresh them when they are empty or out of step with the id, and the object setters set
 * them together with the id. fillBy reads the columns from a cursor under an optional prefix,
 * getContentValues writes them back, and static helpers query the link content URI, build
 * RmEmployeeDepartment objects and test whether any row matches a condition.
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
import builders.are.we.keyplan.uitzend.model.RmDepartment;
import builders.are.we.keyplan.uitzend.model.RmEmployee;
import builders.are.we.keyplan.uitzend.model.RmEmployeeDepartment;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class BaseRmEmployeeDepartment extends AbstractModel
{
    @SerializedName("rm_employee_department_id")
    protected Integer mRmEmployeeDepartmentId;

    @SerializedName("rm_employee_id")
    protected Integer mRmEmployeeId;

    @SerializedName("rm_department_id")
    protected Integer mRmDepartmentId;

    /**
     * Holds three states: true, false, or null when the column is NULL.
     */
    @SerializedName("is_manager")
    protected Boolean mIsManager;

    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    
	/**
	 * Cache of the employee named by mRmEmployeeId; transient keeps it out of Java serialization
	 * and, under Gson's defaults, out of JSON.
	 */
	protected transient RmEmployee mRmEmployee = null;
	
	/**
	 * Cache of the department named by mRmDepartmentId, under the same rules as mRmEmployee.
	 */
	protected transient RmDepartment mRmDepartment = null;
	

    public BaseRmEmployeeDepartment()
    {

    }

    public BaseRmEmployeeDepartment(final Cursor cursor)
    {
        this(cursor, "");
    }

    /**
     * Reads the cursor's current row; the prefix goes before every column name, so prefix "ed_"
     * reads "ed_is_manager".
     */
    public BaseRmEmployeeDepartment(final Cursor cursor, String prefix)
    {
        this();
        fillBy(cursor, prefix);
    }

    
    public Integer getRmEmployeeDepartmentId()
    {
        return this.mRmEmployeeDepartmentId;
    }
    
    public void setRmEmployeeDepartmentId(Integer value)
    {
        this.mRmEmployeeDepartmentId = value;
    }

    @Override
    public Integer getPrimaryKeyValue()
    {
        return this.mRmEmployeeDepartmentId;
    }

    public void setPrimaryKeyValue(Integer value)
    {
        this.mRmEmployeeDepartmentId = value;
    }
    
    public RmEmployee getRmEmployee()
    {
        // The cache is reused only while its key equals the stored id, compared with
        // Objects.equals so that two nulls match. For example, after setRmEmployeeId(9) a cached
        // employee with key 4 is replaced by loading id 9.
        if (mRmEmployee == null || !Objects.equals(mRmEmployee.getPrimaryKeyValue(), this.getRmEmployeeId()))
        {
            if (this.getRmEmployeeId() == null)
            {
                this.mRmEmployee = null;
            }
            else
            {
                // When no row has this id, the cache stays null, so every later call queries
                // again.
                this.mRmEmployee = RmEmployee.getById(WabApplication.getContext(), this.getRmEmployeeId());
            }
        }
    
        return this.mRmEmployee;
    }

    public void setRmEmployee(RmEmployee value)
    {
        // Cache and id come from the same object, so the next getRmEmployee returns it without a
        // query; null clears both.
        mRmEmployee = value;
        
        setRmEmployeeId(value == null ? null : value.getPrimaryKeyValue());
    }
    
    public Integer getRmEmployeeId()
    {
        return this.mRmEmployeeId;
    }
    
    public void setRmEmployeeId(Integer value)
    {
        this.mRmEmployeeId = value;
    }
    
    public RmDepartment getRmDepartment()
    {
        // Same rule as getRmEmployee: a null id clears the cache without a query, and a key
        // mismatch triggers a load by id.
        if (mRmDepartment == null || !Objects.equals(mRmDepartment.getPrimaryKeyValue(), this.getRmDepartmentId()))
        {
            if (this.getRmDepartmentId() == null)
            {
                this.mRmDepartment = null;
            }
            else
            {
                this.mRmDepartment = RmDepartment.getById(WabApplication.getContext(), this.getRmDepartmentId());
            }
        }
    
        return this.mRmDepartment;
    }

    public void setRmDepartment(RmDepartment value)
    {
        // Keeps cache and id in step, so getRmDepartment skips the query.
        mRmDepartment = value;
        
        setRmDepartmentId(value == null ? null : value.getPrimaryKeyValue());
    }
    
    public Integer getRmDepartmentId()
    {
        return this.mRmDepartmentId;
    }
    
    public void setRmDepartmentId(Integer value)
    {
        this.mRmDepartmentId = value;
    }
    
    public Boolean getIsManager()
    {
        return this.mIsManager;
    }
    
    public void setIsManager(Boolean value)
    {
        this.mIsManager = value;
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
        setRmEmployeeDepartmentId(cursor.isNull(cursor.getColumnIndex(prefix + "rm_employee_department_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "rm_employee_department_id")));
        setRmEmployeeId(cursor.isNull(cursor.getColumnIndex(prefix + "rm_employee_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "rm_employee_id")));
        setRmDepartmentId(cursor.isNull(cursor.getColumnIndex(prefix + "rm_department_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "rm_department_id")));
        
        // Only the integer 1 reads as true; 0 or any other number, such as 2, reads as false, and
        // NULL gives null.
        setIsManager(cursor.isNull(cursor.getColumnIndex(prefix + "is_manager")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "is_manager")) == 1);
        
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
        result.put(BaseColumns._ID, this.getRmEmployeeDepartmentId());
        result.put("rm_employee_department_id", this.getRmEmployeeDepartmentId());
        result.put("rm_employee_id", this.getRmEmployeeId());
        result.put("rm_department_id", this.getRmDepartmentId());
        // Both null and false are written as 0, so a null flag reads back as false rather than
        // null.
        result.put("is_manager", this.getIsManager() != null && this.getIsManager() ? 1 : 0);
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
    
    public static RmEmployeeDepartment getById(final Context context, int rmEmployeeDepartmentIdVal) 
    {
        // The row URI is the link content URI plus "/" and the id, so id 5 gives ".../5". The
        // cursor is closed whether or not a row was found, and with no row the result is null.
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT + "/" + rmEmployeeDepartmentIdVal), null, null, null, null);

        RmEmployeeDepartment result = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result = new RmEmployeeDepartment(cursor);
            }

            cursor.close();
        }

        return result;
    }

    // Object collection create methods

    public static ArrayList<RmEmployeeDepartment> createMany(final Cursor cursor, boolean isClose)
    {
        // Reads every row starting from the first, whatever the cursor's position. A null or empty
        // cursor gives an empty list, and the cursor stays open when isClose is false.
        ArrayList<RmEmployeeDepartment> result = new ArrayList<RmEmployeeDepartment>();

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    result.add(new RmEmployeeDepartment(cursor));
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

    public static ArrayList<RmEmployeeDepartment> createMany(String jsonArray)
    {
	    // Builds the list from JSON through Gson with no database access; the anonymous TypeToken
	    // keeps the element type that erasure would drop.
	    return GsonBuilder.getGson().fromJson(jsonArray, new TypeToken<ArrayList<RmEmployeeDepartment>>(){}.getType());
    }
    
    public static ArrayList<RmEmployeeDepartment> createMany(final Cursor cursor)
    {
	    return createMany(cursor, true);
    }


	
    /**
     * Builds from the first row only; any exception while building is reported and gives null
     * instead of propagating. The cursor is closed when isClose is true, even when it had no rows.
     */
    public static RmEmployeeDepartment createOneByCursor(final Cursor cursor, boolean isClose)
    {
        RmEmployeeDepartment result = null;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
				try
				{
                	result = new RmEmployeeDepartment(cursor);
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
    	return (id == null ? WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT, id));
    }
    
    /**
     * whereConstraints must not be null, because build() is called on it; its output becomes the
     * selection, with no selection arguments.
     */
    public static boolean doesExistsByWhere(WhereConstraints whereConstraints)
    {
    	boolean result = false;
    	
    	// Appending LIMIT 1 to the sort order caps the query at one row, so the count is 0 or 1
    	// and a single match is enough.
    	Cursor cursor = WabApplication.getContext().getContentResolver().query(
    			RmEmployeeDepartment.getBaseUri(), 
    			null, 
    			whereConstraints.build(), 
    			null,
    			"RmEmployeeDepartment._id ASC LIMIT 1");
    	
    	if (cursor != null)
    	{
    		result = cursor.getCount() > 0;
    		
    		cursor.close();
    	}

    	
    	
    	return result;
    }

}
