package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BasePmLocationContract;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmDepartmentContract;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmEmployeeContract;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseRmEmployeeDepartmentContract;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseSettingContract;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseUserContract;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;

/**
 * Adds derived, read-only columns for a user row; each virtual column is a scalar subquery tied to
 * the outer "User" row.
 */
public final class UserContract extends BaseUserContract {

    public UserContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    @Override
    protected Columns getDefaultColumnsForSingleItem(final String where, final String sort) {
        final Columns columns = new Columns(FULL_COLUMNS_LIST);
        // Each subquery refers to User.user_id, so the outer query must select from the table
        // named "User" for these to resolve.
        columns.addVirtualColumn(QueryHelper.getSelectEmployeeWithUser(), VIRTUAL_COLUMNS.RM_EMPLOYEE_ID);
        // Passing false keeps all memberships; true (next line) keeps only rows with is_manager =
        // 1.
        columns.addVirtualColumn(QueryHelper.getSelectUserDepartmentIdsOptionalManager(false), VIRTUAL_COLUMNS.DEPARTMENT_IDS);
        columns.addVirtualColumn(QueryHelper.getSelectUserDepartmentIdsOptionalManager(true), VIRTUAL_COLUMNS.MANAGED_DEPARTMENT_IDS);
        columns.addVirtualColumn(QueryHelper.getSelectUserDepartmentTitlesOptionalManager(false), VIRTUAL_COLUMNS.DEPARTMENT_TITLES);
        columns.addVirtualColumn(QueryHelper.getSelectEmployeePreferredLocationWithUser(), VIRTUAL_COLUMNS.PM_LOCATION_ID);
        // This value is read from the Setting table and does not depend on the user row at all.
        columns.addVirtualColumn(QueryHelper.getSelectEmployeeFilteredLocationWithUser(),VIRTUAL_COLUMNS.FILTERED_PM_LOCATION_IDS);
        // Lists every PmLocation id, archived ones included, since no archived_datetime filter is
        // applied.
        columns.addVirtualColumn(QueryHelper.getAllPmLocationIds(), VIRTUAL_COLUMNS.ALL_PM_LOCATION_IDS);
        return columns;
    }

    /********************
     * VIRTUAL COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class VIRTUAL_COLUMNS {
        /** The rmEmployeeId related to the user */
        public static final String RM_EMPLOYEE_ID = "RmEmployeeId";
        /** The comma separated department ids related to the user */
        public static final String DEPARTMENT_IDS = "DepartmentIds";
        /** The comma separated department ids related to the user where he is manager of*/
        public static final String MANAGED_DEPARTMENT_IDS = "ManagedDepartmentIds";
        /** The comma separated department names related to the user */
        public static final String DEPARTMENT_TITLES = "DepartmentTitles";
        /** The preferred locationId related to the user */
        public static final String PM_LOCATION_ID = "PmLocationId";
        /** The comma separated Pm_location_ids related to all Pm_Locations */
        public static final String ALL_PM_LOCATION_IDS = "AllPmLocationIds";
        /** The pm_location filter stored in the setting with setting_id 2 */
        public static final String FILTERED_PM_LOCATION_IDS = "FilteredPmLocationIds";

    }
    //@formatter:on

    /********************
     * QUERY HELPER
     ********************/

    public static final class QueryHelper {

        /**
         * Unlike the id variant, this one has no GROUP BY, so when the user has no departments
         * GROUP_CONCAT still yields one row with NULL.
         */
        private static String getSelectUserDepartmentTitlesOptionalManager(boolean onlyManager) {
            WhereConstraints departmentWhereConstraint = new WhereConstraints();
            final WhereConstraints relatedEmployeeDepartmentConstraints = new WhereConstraints();
            if (onlyManager) {
                // is_manager is stored as an INTEGER, so "= 1" is the only value treated as
                // manager here.
                relatedEmployeeDepartmentConstraints.add(BaseRmEmployeeDepartmentContract.FULL_COLUMNS.IS_MANAGER + " = 1");
            }
            // The employee subquery has LIMIT 1, so only the first employee linked to the user is
            // considered.
            relatedEmployeeDepartmentConstraints.add(BaseRmEmployeeDepartmentContract.FULL_COLUMNS.RM_EMPLOYEE_ID+" IN (" + getSelectEmployeeWithUser() + ") ");
            // Department names are matched on RmDepartment._id, while the link table holds
            // rm_department_id values; the two ids must agree for titles to appear.
            departmentWhereConstraint.add(BaseRmDepartmentContract.FULL_COLUMNS._ID + " IN (SELECT " + BaseRmEmployeeDepartmentContract.FULL_COLUMNS.RM_DEPARTMENT_ID
                    + " FROM " + BaseRmEmployeeDepartmentContract.TABLE_NAME + " WHERE " + relatedEmployeeDepartmentConstraints.build() +")");
            // Returns names joined by commas, e.g. "Sales,Support"; a name containing a comma
            // cannot be split back reliably.
            return "SELECT GROUP_CONCAT(" + BaseRmDepartmentContract.FULL_COLUMNS.NAME + ") FROM " + BaseRmDepartmentContract.TABLE_NAME +
                    " WHERE " + departmentWhereConstraint.build();
        }

        /**
         * Returns comma separated department ids for the current user row, for example "3,7" for
         * two memberships.
         */
        static String getSelectUserDepartmentIdsOptionalManager(boolean onlyManager) {
            final WhereConstraints relatedEmployeeDepartmentConstraints = new WhereConstraints();
            if (onlyManager) {
                relatedEmployeeDepartmentConstraints.add(BaseRmEmployeeDepartmentContract.FULL_COLUMNS.IS_MANAGER + " = 1");
            }
            // Filtering on one employee id means the GROUP BY yields at most one row, which keeps
            // this usable as a scalar subquery.
            relatedEmployeeDepartmentConstraints.add(BaseRmEmployeeDepartmentContract.FULL_COLUMNS.RM_EMPLOYEE_ID+" IN (" + getSelectEmployeeWithUser() + ") ");
            //Create Comma Separated List
            return "SELECT GROUP_CONCAT(" + BaseRmEmployeeDepartmentContract.FULL_COLUMNS.RM_DEPARTMENT_ID + ") FROM " + BaseRmEmployeeDepartmentContract.TABLE_NAME +
                    " WHERE " + relatedEmployeeDepartmentConstraints.build() + " GROUP BY " + BaseRmEmployeeDepartmentContract.FULL_COLUMNS.RM_EMPLOYEE_ID;

        }

        /**
         * Generate a query that returns all users related to the department that belongs to the given departmentId
         * and that are either optionalManager or member
         * @param departmentId The requested departmentId
         * @param isManager If the user should be an optionalManager in the returned users
         * @return a query that returns all related users
         */
        public static String getSelectForUserByDepartmentIdNotArchivedAndIsMemberOrOptionalManager(int departmentId, boolean isManager) {
            // Wraps the employee query as an IN filter on User.user_id, so the caller must query
            // the "User" table.
            return "User.user_id IN (" + RmEmployeeContract.QueryHelper.getSelectForUserByDepartmentIdNotArchivedAndIsMemberOrOptionalManager(departmentId, isManager) + ")";
        }

        /**
         * Select all pm_location_ids comma separated
         * @return query to get comma separated list of al all the pm_location_ids
         */
        static String getAllPmLocationIds() {
            // Returns NULL, not an empty string, when PmLocation has no rows.
            return "SELECT GROUP_CONCAT(" + BasePmLocationContract.FULL_COLUMNS.PM_LOCATION_ID + ") FROM " + BasePmLocationContract.TABLE_NAME;
        }

        /**
         * Query to select the setting for the pm_location id to filter on
         * @return query that selects the setting with setting_id 2
         */
        static String getSelectEmployeeFilteredLocationWithUser() {
            // Takes the raw setting text of setting_id 2; if that row is absent the virtual column
            // is NULL.
            return "SELECT " + BaseSettingContract.FULL_COLUMNS.SETTING + " FROM " + BaseSettingContract.TABLE_NAME
                    + " WHERE " + BaseSettingContract.FULL_COLUMNS.SETTING_ID + "=" + SettingContract.ID_FILTERED_PM_LOCATIONS + " LIMIT 1";
        }

        /**
         * Query to get the related location_id given a userId
         * @return query that selects the pm_location_id of the employee of the current user row
         */
        static String getSelectEmployeePreferredLocationWithUser() {
            // pm_location_id is nullable in RmEmployee, so this yields NULL both for no employee
            // and for an employee without a location.
            return "SELECT " + BaseRmEmployeeContract.FULL_COLUMNS.PM_LOCATION_ID + " FROM " + BaseRmEmployeeContract.TABLE_NAME
                    + " WHERE " + BaseRmEmployeeContract.FULL_COLUMNS.USER_ID + "=User.user_id"
                    + " LIMIT 1";
        }

        /**
         * Query to get the related rm_employee_id of the current user row
         * @return query that selects the rm_employee_id
         */
        public static String getSelectEmployeeWithUser() {
            // LIMIT 1 keeps this a single value even when several employee rows share a user_id;
            // which one wins is not defined without ORDER BY.
            return "SELECT " + BaseRmEmployeeContract.FULL_COLUMNS.RM_EMPLOYEE_ID + " FROM " + BaseRmEmployeeContract.TABLE_NAME
                    + " WHERE " + BaseRmEmployeeContract.FULL_COLUMNS.USER_ID + "=User.user_id"
                    + " LIMIT 1";
        }
    }
}
