/*
 * Subgroup contract whose only change is to the getAll where: lists get
 * "PmSubgroup.archived_datetime IS NULL" appended, while single-item lookups keep the caller's
 * where unchanged.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BasePmSubgroupContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class PmSubgroupContract extends BasePmSubgroupContract {

	public PmSubgroupContract( WabSQLiteHelper wabSQLiteHelper ) {
		super( wabSQLiteHelper );
	}

	@Override
	protected String getAlteredWhereQueryForGetAll( final String where, final boolean singleItem ) {

		if ( !singleItem ) {
			// Archived subgroups are hidden unless a single item is asked for.
			return appendAdditionSqlConstraint( where, "PmSubgroup.archived_datetime IS NULL" );
		}

		return where;
	}

}
