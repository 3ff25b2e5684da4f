/*
 * Describes the PmObject table, the widest of these tables with seventeen columns: its name,
 * create statement and column names bare and qualified. Next to its own pm_object_id, a row
 * carries pm_group_id, pm_subgroup_id and pm_location_id, whose names match the id columns of the
 * PmGroup, PmSubgroup and PmLocation tables. The create statement declares all four as plain
 * INTEGER NOT NULL columns without foreign key clauses.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BasePmObjectContract extends AbstractContract {

    public BasePmObjectContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "PmObject";

    /**
     * Only the four ids and name are NOT NULL; every other column defaults to NULL, so an insert
     * may leave them out. build_year is the only optional INTEGER, while emergency_phone_number
     * and number are TEXT, which keeps leading zeros and signs such as + as written.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"PmObject\" (\"_id\" INTEGER PRIMARY KEY,\"pm_object_id\" INTEGER NOT NULL,\"pm_group_id\" INTEGER NOT NULL,\"pm_subgroup_id\" INTEGER NOT NULL,\"pm_location_id\" INTEGER NOT NULL,\"name\" TEXT NOT NULL,\"brand\" TEXT DEFAULT NULL,\"type\" TEXT DEFAULT NULL,\"serial_number\" TEXT DEFAULT NULL,\"build_year\" INTEGER DEFAULT NULL,\"place_description\" TEXT DEFAULT NULL,\"supplier\" TEXT DEFAULT NULL,\"supplier_identifier\" TEXT DEFAULT NULL,\"emergency_phone_number\" TEXT DEFAULT NULL,\"notes\" TEXT DEFAULT NULL,\"number\" TEXT DEFAULT NULL,\"archived_datetime\" TEXT DEFAULT NULL);";

    /**
     * Lists all seventeen columns in the order of the create statement, each prefixed with
     * PmObject., so a select built from this array returns columns in that order; a column added
     * to the table belongs here, in COLUMNS and in FULL_COLUMNS.
     */
    public static final String[] FULL_COLUMNS_LIST = { "PmObject._id", "PmObject.pm_object_id", "PmObject.pm_group_id", "PmObject.pm_subgroup_id", "PmObject.pm_location_id", "PmObject.name", "PmObject.brand",
            "PmObject.type", "PmObject.serial_number", "PmObject.build_year", "PmObject.place_description", "PmObject.supplier", "PmObject.supplier_identifier", "PmObject.emergency_phone_number", "PmObject.notes",
            "PmObject.number", "PmObject.archived_datetime" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        /**
         * Bare names for statements on PmObject alone; _ID and _COUNT come from BaseColumns rather
         * than being declared here.
         */
        public static final String PM_OBJECT_ID = "pm_object_id";
        public static final String PM_GROUP_ID = "pm_group_id";
        public static final String PM_SUBGROUP_ID = "pm_subgroup_id";
        public static final String PM_LOCATION_ID = "pm_location_id";
        public static final String NAME = "name";
        public static final String BRAND = "brand";
        public static final String TYPE = "type";
        public static final String SERIAL_NUMBER = "serial_number";
        public static final String BUILD_YEAR = "build_year";
        public static final String PLACE_DESCRIPTION = "place_description";
        public static final String SUPPLIER = "supplier";
        public static final String SUPPLIER_IDENTIFIER = "supplier_identifier";
        public static final String EMERGENCY_PHONE_NUMBER = "emergency_phone_number";
        public static final String NOTES = "notes";
        public static final String NUMBER = "number";
        public static final String ARCHIVED_DATETIME = "archived_datetime";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        /**
         * FULL_COLUMNS declares _ID itself because BaseColumns only supplies the bare _id. The
         * qualified form is needed when PmObject meets PmGroup, PmSubgroup or PmLocation, which
         * share pm_group_id, pm_location_id, name and archived_datetime with it.
         */
        public static final String _ID = "PmObject._id";
        public static final String PM_OBJECT_ID = "PmObject.pm_object_id";
        public static final String PM_GROUP_ID = "PmObject.pm_group_id";
        public static final String PM_SUBGROUP_ID = "PmObject.pm_subgroup_id";
        public static final String PM_LOCATION_ID = "PmObject.pm_location_id";
        public static final String NAME = "PmObject.name";
        public static final String BRAND = "PmObject.brand";
        public static final String TYPE = "PmObject.type";
        public static final String SERIAL_NUMBER = "PmObject.serial_number";
        public static final String BUILD_YEAR = "PmObject.build_year";
        public static final String PLACE_DESCRIPTION = "PmObject.place_description";
        public static final String SUPPLIER = "PmObject.supplier";
        public static final String SUPPLIER_IDENTIFIER = "PmObject.supplier_identifier";
        public static final String EMERGENCY_PHONE_NUMBER = "PmObject.emergency_phone_number";
        public static final String NOTES = "PmObject.notes";
        public static final String NUMBER = "PmObject.number";
        public static final String ARCHIVED_DATETIME = "PmObject.archived_datetime";

    }
    //@formatter:on
}
