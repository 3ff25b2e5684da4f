/*
 * Contract for task types. List reads hide archived types, while a single-item read still returns
 * them. QueryHelper supplies a subquery that gives each task row its type names.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseTmTaskTypeContract;
import builders.are.we.waf.database.WabSQLiteHelper;

public final class TmTaskTypeContract extends BaseTmTaskTypeContract {

    public TmTaskTypeContract(WabSQLiteHelper waHelper) {
        super(waHelper);
    }

    // Archived task types are hidden, except for a single item
    @Override
    protected String getAlteredWhereQueryForGetAll(String whereQuery, boolean singleItem) {
        String alteredWhereQuery = whereQuery;
        if (!singleItem) {
            alteredWhereQuery = appendAdditionSqlConstraint(
                    whereQuery,
                    "TmTaskType.archived_datetime IS NULL"
            );
        }
        return alteredWhereQuery;
    }

    public static final class QueryHelper {

        /**
         * Correlated subquery on the enclosing TmTask row; GROUP_CONCAT joins the names with
         * commas in no set order and gives NULL for a task with no types.
         */
        public static String getTaskTypeNamesQuery() {
            return "SELECT GROUP_CONCAT(TmTaskType.name) " +
                    " FROM TmTaskTaskType " +
                    "INNER JOIN TmTaskType ON TmTaskType.tm_task_type_id=TmTaskTaskType.tm_task_type_id " +
                    "WHERE TmTask.tm_task_id=TmTaskTaskType.tm_task_id";
        }
    }

}
