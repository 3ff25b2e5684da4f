/*
 * Maps one department row between a content-provider Cursor, ContentValues for writing, Gson JSON
 * and its content URI. The cursor constructors hand off to fillBy, which reads each column under
 * an optional name prefix. getContentValues writes the same columns back, with the archive time as
 * a GMT string. Static helpers query the department content URI and turn the cursor into
 * RmDepartment objects, closing it always or only when asked. doesExistsByWhere runs a one-row
 * query to test for matches.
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
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseRmDepartment extends AbstractModel
{
    @SerializedName("rm_department_id")
    protected Integer mRmDepartmentId;

    @SerializedName("name")
    protected String mName;

    @SerializedName("archived_datetime")
    protected Date mArchivedDatetime;

    

    public BaseRmDepartment()
    {

    }

    public BaseRmDepartment(final Cursor cursor)
    {
        this(cursor, "");
    }

    /**
     * Reads the cursor's current row; the prefix goes before every column name, so prefix "d_"
     * reads "d_name" and "d_rm_department_id".
     */
    public BaseRmDepartment(final Cursor cursor, String prefix)
    {
        this();
        fillBy(cursor, prefix);
    }

    
    public Integer getRmDepartmentId()
    {
        return this.mRmDepartmentId;
    }
    
    public void setRmDepartmentId(Integer value)
    {
        this.mRmDepartmentId = value;
    }

    @Override
    public Integer getPrimaryKeyValue()
    {
        return this.mRmDepartmentId;
    }

    public void setPrimaryKeyValue(Integer value)
    {
        this.mRmDepartmentId = value;
    }
    
    public String getName()
    {
        return this.mName;
    }
    
    public void setName(String value)
    {
        this.mName = value;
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
        // The id column is checked with isNull first, so a NULL stays null instead of being read
        // as a number.
        setRmDepartmentId(cursor.isNull(cursor.getColumnIndex(prefix + "rm_department_id")) ? null : cursor.getInt(cursor.getColumnIndex(prefix + "rm_department_id")));
        setName(cursor.getString(cursor.getColumnIndex(prefix + "name")));
        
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

        // The id is written twice, once under the _id column and once under its own column.
        result.put(BaseColumns._ID, this.getRmDepartmentId());
        result.put("rm_department_id", this.getRmDepartmentId());
        result.put("name", this.getName());
        String archivedDatetimeString = DateTimeUtils.getDateGMTStringFromDate(this.getArchivedDatetime());
        // When the formatter returns null, the column is stored as an explicit NULL.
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
    
    public static RmDepartment getById(final Context context, int rmDepartmentIdVal) 
    {
        // The row URI is the department content URI plus "/" and the id, so id 7 gives ".../7".
        Cursor cursor = context.getContentResolver().query(Uri.parse(WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT + "/" + rmDepartmentIdVal), null, null, null, null);

        RmDepartment result = null;
        if (cursor != null)
        {
            // With no row, or a null cursor, the result stays null; a non-null cursor is closed
            // whether or not a row was found.
            if (cursor.moveToFirst())
            {
                result = new RmDepartment(cursor);
            }

            cursor.close();
        }

        return result;
    }

    // Object collection create methods

    public static ArrayList<RmDepartment> createMany(final Cursor cursor, boolean isClose)
    {
        // Reads every row starting from the first, whatever the cursor's current position. A null
        // or empty cursor gives an empty list, and the cursor stays open when isClose is false.
        ArrayList<RmDepartment> result = new ArrayList<RmDepartment>();

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    result.add(new RmDepartment(cursor));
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

    public static ArrayList<RmDepartment> createMany(String jsonArray)
    {
	    // Builds the list from JSON through Gson with no database access; the anonymous TypeToken
	    // carries the element type that erasure would otherwise drop.
	    return GsonBuilder.getGson().fromJson(jsonArray, new TypeToken<ArrayList<RmDepartment>>(){}.getType());
    }
    
    public static ArrayList<RmDepartment> createMany(final Cursor cursor)
    {
	    return createMany(cursor, true);
    }


	    /**
	     * Reads only the first row; any exception while building it is reported and gives null
	     * instead of propagating. The cursor is closed when isClose is true, even when no object
	     * was built.
	     */
	    public static RmDepartment createOneByCursor(final Cursor cursor, boolean isClose)
    {
        RmDepartment result = null;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
				try
				{
                	result = new RmDepartment(cursor);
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
    	// An object with a null key, such as an unsaved one, gets the collection URI rather than a
    	// row URI.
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
    	return (id == null ? WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT : ContentUris.withAppendedId(WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT, id));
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
    			RmDepartment.getBaseUri(), 
    			null, 
    			whereConstraints.build(), 
    			null,
    			"RmDepartment._id ASC LIMIT 1");
    	
    	if (cursor != null)
    	{
    		result = cursor.getCount() > 0;
    		
    		cursor.close();
    	}

    	
    	
    	return result;
    }

}
