/*
 * Model for a group row read from a cursor, either with or without a column prefix (alias), whose
 * text form is its name.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.Context;
import android.database.Cursor;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.base.BasePmGroup;

public class PmGroup extends BasePmGroup
{
	public PmGroup(Cursor cursor)
	{
		super(cursor);
	}

	public PmGroup(Cursor cursor, String alias)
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
