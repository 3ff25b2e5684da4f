/*
 * Employee model that can be built empty, from a cursor, or from an id and a user, and whose text
 * form prefers the linked user's text.
 */
package builders.are.we.keyplan.uitzend.model;

import android.database.Cursor;

import builders.are.we.keyplan.uitzend.model.base.BaseRmEmployee;

import java.util.Locale;

public class RmEmployee extends BaseRmEmployee
{

	public RmEmployee(int employeeId, User user)
	{
		this();
		setUser(user);
		setRmEmployeeId(employeeId);
	}

	public RmEmployee()
	{
		super();
	}
	
	public RmEmployee(Cursor cursor)
	{
		super(cursor);
	}
	
	/**
	 * With an id and a user it returns the user's text; with an id but no user, id 7 gives
	 * "RmEmployee[7]"; with no id it gives "---".
	 */
	@Override
	public String toString()
	{
		String result;

		if (getRmEmployeeId() != null)
		{
			User user = getUser();
			if (user != null)
			{
				return user.toString();
			}
			else
			{
				result = String.format(Locale.getDefault(), "RmEmployee[%d]", this.getRmEmployeeId());
			}
		}
		else
		{
			// placeholder while the ID is not set yet
			result = "---";
		}

		return result;
	}
}
