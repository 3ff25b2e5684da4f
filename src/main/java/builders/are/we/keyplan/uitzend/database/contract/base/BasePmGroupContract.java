/*
 * Describes the PmGroup table for SQLite: its name, the statement that creates it, and its column
 * names in two forms, bare and prefixed with the table name. The bare names suit statements on
 * this table alone. The prefixed names keep a column unambiguous when tables that share names such
 * as name or archived_datetime meet in one query.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BasePmGroupContract extends AbstractContract {

    public BasePmGroupContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    /**
     * Must match the table name inside TABLE_CREATE_STMT and the prefix of every FULL_COLUMNS
     * entry, so a rename has to touch all three.
     */
    public static final String TABLE_NAME = "PmGroup";

    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"PmGroup\" (\"_id\" INTEGER PRIMARY KEY,\"pm_group_id\" INTEGER NOT NULL,\"name\" TEXT NOT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "PmGroup._id", "PmGroup.pm_group_id", "PmGroup.name", "PmGroup.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String PM_GROUP_ID = "pm_group_id";
        public static final String NAME = "name";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "PmGroup._id";
        public static final String PM_GROUP_ID = "PmGroup.pm_group_id";
        public static final String NAME = "PmGroup.name";
        public static final String ARCHIVED_DATETIME = "PmGroup.archived_datetime";

    }
    //@formatter:on
}
