/*
 * Keeps only task types that are linked, through a link that is not deleted, to one task.
 */
package builders.are.we.keyplan.uitzend.query;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import builders.are.we.waf.database.query.WhereConstraints;

public class TmTaskTypeQuery extends WhereConstraints {

    public TmTaskTypeQuery(String name) {
        super(name);
    }

    @SuppressLint("DefaultLocale")
    public TmTaskTypeQuery filterByTmTaskId(@Nullable Integer tmTaskId) {
        WhereConstraints tmTaskTaskTypeFilter = new WhereConstraints();
        // A null task id is replaced by 0.
        tmTaskTaskTypeFilter.add("TmTaskTaskType.tm_task_id", tmTaskId != null ? tmTaskId : 0);
        // Deleted links are skipped, so a type whose only link is deleted does not match.
        tmTaskTaskTypeFilter.add("TmTaskTaskType.is_deleted", false);

        // The link filter is built separately and embedded as the subquery's WHERE clause.
        add("TmTaskType.tm_task_type_id IN ( SELECT TmTaskTaskType.tm_task_type_id FROM TmTaskTaskType WHERE "
                + tmTaskTaskTypeFilter.build() + ")");
        return this;
    }

}
