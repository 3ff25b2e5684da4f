/*
 * Settings contract that adds only two public int ids, 1 and 2, next to a constructor passing the
 * helper to its base.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseSettingContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class SettingContract extends BaseSettingContract {

	public static final int ID_LAST_SYNC_VERSION = 1;
	public static final int ID_FILTERED_PM_LOCATIONS = 2;

	public SettingContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}
}
