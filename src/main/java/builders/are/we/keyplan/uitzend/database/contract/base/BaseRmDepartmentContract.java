/*
 * Describes the RmDepartment table: its name, create statement and column names bare and
 * qualified. UserContract builds its department-title subquery from TABLE_NAME, FULL_COLUMNS._ID
 * and FULL_COLUMNS.NAME. That subquery concatenates the name of every department whose _id appears
 * among the rm_department_id values linked to the user's employee.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BaseRmDepartmentContract extends AbstractContract {

    public BaseRmDepartmentContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "RmDepartment";

    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"RmDepartment\" (\"_id\" INTEGER PRIMARY KEY,\"rm_department_id\" INTEGER NOT NULL,\"name\" TEXT NOT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "RmDepartment._id", "RmDepartment.rm_department_id", "RmDepartment.name", "RmDepartment.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String RM_DEPARTMENT_ID = "rm_department_id";
        public static final String NAME = "name";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "RmDepartment._id";
        public static final String RM_DEPARTMENT_ID = "RmDepartment.rm_department_id";
        /**
         * GROUP_CONCAT joins these names with commas for the DepartmentTitles column; when no
         * department matches, SQLite's GROUP_CONCAT returns NULL rather than an empty string.
         */
        public static final String NAME = "RmDepartment.name";
        public static final String ARCHIVED_DATETIME = "RmDepartment.archived_datetime";

    }
    //@formatter:on
}
