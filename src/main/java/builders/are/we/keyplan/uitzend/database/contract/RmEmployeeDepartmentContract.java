package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmEmployeeDepartmentContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class RmEmployeeDepartmentContract extends BaseRmEmployeeDepartmentContract {

	public RmEmployeeDepartmentContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	public final static class QueryHelper {

		//region predefined query getters
		/**
		 * Get the select query for all the departmentIds for which the given employee is a member (or a manager)
		 * SELECT
		 * RmEmployeeDepartmentContract.RM_DEPARTMENT_ID
		 * WHERE
		 * RM_EMPLOYEE_ID = r
		 * <p/>
		 *
		 * @param rmEmployeeId id of the employee to check the department for
		 *
		 * @return SQL subquery for the department ids of the employee
		 */
		static String getSelectForDepartmentUserIsMemberOrOptionalManager( final int rmEmployeeId, boolean isOnlyManager ) {
			//NOTE: non-formatted version
			//SELECT
			//rm_department_id
			//FROM
			//RmEmployeeDepartment
			//WHERE
			//rm_employee_id = X

			return ""
					+ "   SELECT "
					+ "RmEmployeeDepartment.rm_department_id"
					+ "   FROM RmEmployeeDepartment"
					+ "   WHERE "
					+ "RmEmployeeDepartment.rm_employee_id = " + rmEmployeeId
					+ " AND " + ( isOnlyManager ? "RmEmployeeDepartment.is_manager = 1" : " 1=1" );
		}

		/**
		 * Mirror of the method above: employee ids for one department, limited to managers when
		 * isOnlyManager is set.
		 */
		static String getSelectForEmployeeByDepartmentIdIsMemberOrOptionalManager( final int departmentId, boolean isOnlyManager ) {
			//NOTE: non-formatted version
			//SELECT
			//	rm_employee_id
			//FROM
			//	RmEmployeeDepartment
			//WHERE
			//	rm_department_id = x AND is_manager = 1 (only when managers only)
			return ""
					+ "   SELECT "
					+ "RmEmployeeDepartment.rm_employee_id"
					+ "   FROM RmEmployeeDepartment"
					+ "   WHERE "
					+ "RmEmployeeDepartment.rm_department_id = " + departmentId
					+ " AND " + ( isOnlyManager ? "RmEmployeeDepartment.is_manager = 1" : " 1=1" );
		}
		//endregion
	}
}
