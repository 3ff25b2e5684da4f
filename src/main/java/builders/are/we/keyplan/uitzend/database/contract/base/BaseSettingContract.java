/*
 * Describes the Setting table, a store of TEXT values keyed by an integer setting_id: its name,
 * create statement and column names bare and qualified. UserContract selects the setting whose
 * setting_id equals SettingContract.ID_FILTERED_PM_LOCATIONS, with LIMIT 1, to fill its
 * FilteredPmLocationIds column.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BaseSettingContract extends AbstractContract {

    public BaseSettingContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "Setting";

    /**
     * setting_id carries no UNIQUE constraint, so duplicate ids can be stored; the LIMIT 1 in that
     * lookup keeps the subquery to one value.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"Setting\" (\"_id\" INTEGER PRIMARY KEY,\"setting_id\" INTEGER NOT NULL,\"setting\" TEXT NOT NULL);";

    public static final String[] FULL_COLUMNS_LIST = { "Setting._id", "Setting.setting_id", "Setting.setting" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        public static final String SETTING_ID = "setting_id";
        public static final String SETTING = "setting";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "Setting._id";
        public static final String SETTING_ID = "Setting.setting_id";
        public static final String SETTING = "Setting.setting";

    }
    //@formatter:on
}
