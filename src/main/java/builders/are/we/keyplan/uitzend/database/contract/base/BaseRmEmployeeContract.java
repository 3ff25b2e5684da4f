/*
 * Describes the RmEmployee table, which links an employee id to a user id and an optional
 * preferred location: its name, create statement and column names bare and qualified. UserContract
 * reads from it through subqueries correlated on FULL_COLUMNS.USER_ID = User.user_id. Each of them
 * ends in LIMIT 1, so one value comes back per user row.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BaseRmEmployeeContract extends AbstractContract {

    public BaseRmEmployeeContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "RmEmployee";

    /**
     * pm_location_id is the only nullable id here, so the PmLocationId virtual column built from
     * it is NULL both when the employee has no location and when no employee row matches the user.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"RmEmployee\" (\"_id\" INTEGER PRIMARY KEY,\"rm_employee_id\" INTEGER NOT NULL,\"user_id\" INTEGER NOT NULL,\"pm_location_id\" INTEGER DEFAULT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "RmEmployee._id", "RmEmployee.rm_employee_id", "RmEmployee.user_id", "RmEmployee.pm_location_id", "RmEmployee.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String RM_EMPLOYEE_ID = "rm_employee_id";
        public static final String USER_ID = "user_id";
        public static final String PM_LOCATION_ID = "pm_location_id";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "RmEmployee._id";
        public static final String RM_EMPLOYEE_ID = "RmEmployee.rm_employee_id";
        public static final String USER_ID = "RmEmployee.user_id";
        public static final String PM_LOCATION_ID = "RmEmployee.pm_location_id";
        public static final String ARCHIVED_DATETIME = "RmEmployee.archived_datetime";

    }
    //@formatter:on
}
