/*
 * Contract for the link table between tasks and task types, built on its generated base with no
 * additions.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseTmTaskTaskTypeContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class TmTaskTaskTypeContract extends BaseTmTaskTaskTypeContract {

    public TmTaskTaskTypeContract(WabSQLiteHelper waHelper) {
        super(waHelper);
    }
}
