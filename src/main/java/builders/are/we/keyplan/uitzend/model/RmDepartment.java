/*
 * Model for a department row read from a cursor, either with or without a column prefix (alias),
 * whose text form is its name.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.Context;
import android.database.Cursor;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.base.BaseRmDepartment;

public class RmDepartment extends BaseRmDepartment
{
	public RmDepartment(Cursor cursor)
	{
		super(cursor);
	}
	
	public RmDepartment(Cursor cursor, String alias)
	{
		super(cursor, alias);
	}
	
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Appends a space and the localized archived suffix when the archived datetime is set;
	 * otherwise returns the plain name.
	 */
	public String getDisplayName(Context context)
	{
		String name = getName();
		if (this.getArchivedDatetime() != null)
		{
			name += " " + context.getString(R.string.core_archived_suffix);
		}
		return name;
	}
}
