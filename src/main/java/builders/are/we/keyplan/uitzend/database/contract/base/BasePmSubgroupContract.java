/*
 * Describes the PmSubgroup table: its name, create statement and column names bare and qualified.
 * Each subgroup row holds a required pm_group_id next to its own pm_subgroup_id, the same pair of
 * names PmObject carries, so a subgroup can be matched to a group, and an object to both, by
 * comparing those columns.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BasePmSubgroupContract extends AbstractContract {

    public BasePmSubgroupContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "PmSubgroup";

    /**
     * name and both ids are NOT NULL; archived_datetime is the one column left NULL by default, as
     * in PmGroup and PmLocation.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"PmSubgroup\" (\"_id\" INTEGER PRIMARY KEY,\"pm_subgroup_id\" INTEGER NOT NULL,\"pm_group_id\" INTEGER NOT NULL,\"name\" TEXT NOT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "PmSubgroup._id", "PmSubgroup.pm_subgroup_id", "PmSubgroup.pm_group_id", "PmSubgroup.name", "PmSubgroup.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String PM_SUBGROUP_ID = "pm_subgroup_id";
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
        public static final String _ID = "PmSubgroup._id";
        public static final String PM_SUBGROUP_ID = "PmSubgroup.pm_subgroup_id";
        /**
         * Needs the prefix in any query that also touches PmGroup or PmObject, since both have a
         * pm_group_id column.
         */
        public static final String PM_GROUP_ID = "PmSubgroup.pm_group_id";
        public static final String NAME = "PmSubgroup.name";
        public static final String ARCHIVED_DATETIME = "PmSubgroup.archived_datetime";

    }
    //@formatter:on
}
