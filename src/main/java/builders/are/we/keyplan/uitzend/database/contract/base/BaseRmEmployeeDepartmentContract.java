/*
 * Describes the RmEmployeeDepartment link table, one row per employee-department membership with a
 * manager flag: its name, create statement and column names bare and qualified. UserContract
 * filters these rows by rm_employee_id, found from the user through RmEmployee, and optionally by
 * is_manager = 1. It then concatenates their rm_department_id values into the DepartmentIds and
 * ManagedDepartmentIds strings.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BaseRmEmployeeDepartmentContract extends AbstractContract {

    public BaseRmEmployeeDepartmentContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "RmEmployeeDepartment";

    /**
     * is_manager is an INTEGER flag, and the UserContract queries test only for the value 1. Rows
     * holding any other value are left out of ManagedDepartmentIds but still count toward
     * DepartmentIds.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"RmEmployeeDepartment\" (\"_id\" INTEGER PRIMARY KEY,\"rm_employee_department_id\" INTEGER NOT NULL,\"rm_employee_id\" INTEGER NOT NULL,\"rm_department_id\" INTEGER NOT NULL,\"is_manager\" INTEGER NOT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "RmEmployeeDepartment._id", "RmEmployeeDepartment.rm_employee_department_id", "RmEmployeeDepartment.rm_employee_id",
            "RmEmployeeDepartment.rm_department_id", "RmEmployeeDepartment.is_manager", "RmEmployeeDepartment.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String RM_EMPLOYEE_DEPARTMENT_ID = "rm_employee_department_id";
        public static final String RM_EMPLOYEE_ID = "rm_employee_id";
        public static final String RM_DEPARTMENT_ID = "rm_department_id";
        public static final String IS_MANAGER = "is_manager";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "RmEmployeeDepartment._id";
        public static final String RM_EMPLOYEE_DEPARTMENT_ID = "RmEmployeeDepartment.rm_employee_department_id";
        /**
         * Qualified with the table name because the UserContract subquery compares it against an
         * inner select on RmEmployee, which also has an rm_employee_id column.
         */
        public static final String RM_EMPLOYEE_ID = "RmEmployeeDepartment.rm_employee_id";
        public static final String RM_DEPARTMENT_ID = "RmEmployeeDepartment.rm_department_id";
        public static final String IS_MANAGER = "RmEmployeeDepartment.is_manager";
        public static final String ARCHIVED_DATETIME = "RmEmployeeDepartment.archived_datetime";

    }
    //@formatter:on
}
