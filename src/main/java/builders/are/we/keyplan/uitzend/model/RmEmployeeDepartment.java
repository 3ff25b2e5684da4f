/*
 * Model for an employee-department row built from a cursor; all its behavior comes from the base
 * class.
 */
package builders.are.we.keyplan.uitzend.model;

import android.database.Cursor;

import builders.are.we.keyplan.uitzend.model.base.BaseRmEmployeeDepartment;

public class RmEmployeeDepartment extends BaseRmEmployeeDepartment
{
	public RmEmployeeDepartment(Cursor cursor)
	{
		super(cursor);
	}
}
