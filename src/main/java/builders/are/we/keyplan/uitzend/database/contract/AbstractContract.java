/*
 * Project base for contracts; its constructor only passes the SQLite helper to the framework
 * contract with the same simple name.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.waf.database.WabSQLiteHelper;

public abstract class AbstractContract extends builders.are.we.waf.database.contract.AbstractContract {

	protected WabSQLiteHelper mWabSQLiteHelper;

	public AbstractContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}
}
