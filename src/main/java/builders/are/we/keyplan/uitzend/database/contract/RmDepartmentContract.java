package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmDepartmentContract;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.query.WhereConstraints;

public final class RmDepartmentContract extends BaseRmDepartmentContract {

	public RmDepartmentContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	@Override
	protected String getAlteredWhereQueryForGetAll( final String where, final boolean singleItem ) {

		if ( !singleItem ) {
			// Archived departments are hidden unless a single item is asked for.
			return appendAdditionSqlConstraint( where, "RmDepartment.archived_datetime IS NULL" );
		}

		return where;
	}

	public static final class QueryHelper {

		public static String getWhereForDepartmentUserIsMemberOrOptionalManager( int rmEmployeeId, boolean isOnlyManager ) {
			return "RmDepartment.rm_department_id"
					+ " IN ("
					+ RmEmployeeDepartmentContract.QueryHelper.getSelectForDepartmentUserIsMemberOrOptionalManager( rmEmployeeId, isOnlyManager )
					+ ")";
		}

		//region department specific row query

		/*
		SELECT * FROM  RmDepartment WHERE
		(

			SELECT COUNT(*) FROM  TmTask WHERE

			TmTask.rm_department_id=RmDepartment.rm_department_id AND

			(TmTask.rm_employee_id IS NULL ) AND

			TmTask.pm_object_id IN (SELECT PmObject.pm_object_id FROM PmObject WHERE PmObject.pm_location_id = ?)

		)> 0
		 */
		public static String getWhereForDepartmentHasUnassignedTasksAtLocation() {
			// The first constraint ties the subquery to the outer RmDepartment row, so it only
			// works inside a query on RmDepartment. The location id is the query's selection
			// argument.
			final WhereConstraints whereConstraints = new WhereConstraints();
			whereConstraints.add( "TmTask.rm_department_id=RmDepartment.rm_department_id" );
			whereConstraints.add( TmTaskContract.QueryHelper.getWhereForEmployeeIsNull() );
			whereConstraints.add( "TmTask.pm_object_id IN (SELECT PmObject.pm_object_id FROM PmObject WHERE PmObject.pm_location_id = ?)" );

			// Builds a correlated count, true when the department has at least one task with no
			// employee at the location.
			return "(" +
					"SELECT COUNT(*) FROM TmTask WHERE " +
					whereConstraints.build() +
					") > 0";
		}

		public static String getSortQuery() {
			return "RmDepartment.name ASC";
		}
		//endregion
	}
}
