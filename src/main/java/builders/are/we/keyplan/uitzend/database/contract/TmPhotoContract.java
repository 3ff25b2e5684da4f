/*
 * Photo contract that adds nothing to its base; its constructor only passes the database helper
 * up.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseTmPhotoContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class TmPhotoContract extends BaseTmPhotoContract {

	public TmPhotoContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

}
