/*
 * Employee contract that adds one SQL builder: a subselect of the user_id of each non-archived
 * employee linked to a given department, optionally limited to its managers.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmEmployeeContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class RmEmployeeContract extends BaseRmEmployeeContract {

	public RmEmployeeContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	public static final class QueryHelper {

		/**
		 * The department id is concatenated into the SQL text through the RmEmployeeDepartment
		 * subselect, so departmentId 7 yields "rm_department_id = 7" inside the IN list.
		 */
		public static String getSelectForUserByDepartmentIdNotArchivedAndIsMemberOrOptionalManager( final int departmentId, final boolean onlyManagers ) {
			return
					"  SELECT " +
							"RmEmployee.user_id" +

							" FROM RmEmployee" +

							" WHERE " +
							"RmEmployee.rm_employee_id" +
							" IN (" +
							RmEmployeeDepartmentContract.QueryHelper.getSelectForEmployeeByDepartmentIdIsMemberOrOptionalManager( departmentId, onlyManagers ) +
							")" +
							" AND " +
							"RmEmployee.archived_datetime IS NULL";
		}
	}

}
