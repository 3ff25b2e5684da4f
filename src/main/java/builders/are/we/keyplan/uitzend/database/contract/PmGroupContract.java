package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BasePmGroupContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class PmGroupContract extends BasePmGroupContract {

	public PmGroupContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	@Override
	protected String getAlteredWhereQueryForGetAll( final String where, final boolean singleItem ) {

		if ( !singleItem ) {
			// Archived groups are hidden unless a single item is asked for; then the where is
			// passed on unchanged.
			return appendAdditionSqlConstraint( where, "PmGroup.archived_datetime IS NULL" );
		}

		return where;
	}

}
