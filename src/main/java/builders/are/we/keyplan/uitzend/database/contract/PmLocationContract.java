/*
 * Location contract whose only change is to the getAll where: lists get
 * "PmLocation.archived_datetime IS NULL" appended, while single-item lookups keep the caller's
 * where unchanged.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BasePmLocationContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class PmLocationContract extends BasePmLocationContract {

	public PmLocationContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	@Override
	protected String getAlteredWhereQueryForGetAll( final String where, final boolean singleItem ) {

		if ( !singleItem ) {
			// Archived locations are hidden unless a single item is asked for.
			return appendAdditionSqlConstraint( where, "PmLocation.archived_datetime IS NULL" );
		}

		return where;
	}

}
