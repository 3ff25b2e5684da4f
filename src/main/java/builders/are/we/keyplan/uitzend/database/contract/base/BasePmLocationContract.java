/*
 * Describes the PmLocation table: its name, create statement and column names, both bare and
 * qualified with the table name. UserContract reads TABLE_NAME and FULL_COLUMNS.PM_LOCATION_ID
 * from here to build a GROUP_CONCAT subquery that joins every location id into one comma-separated
 * string.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BasePmLocationContract extends AbstractContract {

    public BasePmLocationContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "PmLocation";

    /**
     * The _id INTEGER PRIMARY KEY is SQLite's row id and is separate from pm_location_id, which is
     * the value that the UserContract queries concatenate and compare.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"PmLocation\" (\"_id\" INTEGER PRIMARY KEY,\"pm_location_id\" INTEGER NOT NULL,\"name\" TEXT NOT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "PmLocation._id", "PmLocation.pm_location_id", "PmLocation.name", "PmLocation.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String PM_LOCATION_ID = "pm_location_id";
        public static final String NAME = "name";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "PmLocation._id";
        public static final String PM_LOCATION_ID = "PmLocation.pm_location_id";
        public static final String NAME = "PmLocation.name";
        public static final String ARCHIVED_DATETIME = "PmLocation.archived_datetime";

    }
    //@formatter:on
}
