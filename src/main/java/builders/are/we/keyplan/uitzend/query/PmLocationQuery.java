/*
 * Builds location filters that keep only locations whose objects match a PmObjectQuery, or whose
 * ids are in a user's filtered list.
 */
package builders.are.we.keyplan.uitzend.query;

import android.annotation.SuppressLint;

import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.database.query.WhereConstraints;

public class PmLocationQuery extends WhereConstraints {

    public PmLocationQuery(String name) {
        super(name);
    }

    @SuppressLint("DefaultLocale")
    protected PmLocationQuery filterByHavingPmObjectsWithObjectsWhere(PmObjectQuery objectFilter) {
        // Ties the subquery to the outer PmLocation row. The caller's filter is changed by this
        // step, so it should not be reused elsewhere.
        objectFilter.addFieldIsField("PmObject.pm_location_id", "PmLocation.pm_location_id");
        add("(   SELECT  COUNT(*)   FROM    PmObject   WHERE   " + objectFilter.build() + ") > 0");
        return this;
    }

    @SuppressLint("DefaultLocale")
    public PmLocationQuery filterByHavingPmObjects() {
        return filterByHavingPmObjectsWithObjectsWhere(new PmObjectQuery("filterByHavingPmObjects"));
    }

    @SuppressLint("DefaultLocale")
    public PmLocationQuery filterByUserFilteredLocations(User user) {
        // Keeps only locations whose id appears in the list the user object supplies.
        add("PmLocation.pm_location_id", user.getFilteredPmLocationIdsAsList());
        return this;
    }

    @SuppressLint("DefaultLocale")
    public PmLocationQuery filterByHavingUnassignedTasks() {
        // An object counts when at least one of its tasks matches the employee-is-null clause, and
        // the location counts when at least one such object belongs to it.
        PmObjectQuery objectFilter = new PmObjectQuery("filterByHavingUnassignedTasks");
        WhereConstraints unassignedTaskFilter = new WhereConstraints();
        unassignedTaskFilter.add(TmTaskContract.QueryHelper.getWhereForEmployeeIsNull());
        objectFilter.add("PmObject.pm_object_id IN (   SELECT TmTask.pm_object_id   FROM TmTask   WHERE "
                + unassignedTaskFilter.build() + ")");
        return filterByHavingPmObjectsWithObjectsWhere(objectFilter);
    }
}
