/*
 * Restricts subgroups to one group, and keeps only those holding at least one object that belongs
 * to both that group and a given location.
 */
package builders.are.we.keyplan.uitzend.query;

import android.annotation.SuppressLint;

import builders.are.we.waf.database.query.WhereConstraints;

public class PmSubGroupQuery extends WhereConstraints {
    public PmSubGroupQuery(String name) {
        super(name);
    }

    @SuppressLint("DefaultLocale")
    public PmSubGroupQuery filterByGroupAndByHavingPmObjectsInGroupAndLocation(Long groupId, Long locationId) {
        // A null id becomes -1 in the SQL. With group 2 and location 7, the subquery counts
        // objects in that subgroup whose location is 7 and whose group is 2.
        add("(   SELECT  COUNT(*)   FROM    PmObject   WHERE   PmObject.pm_subgroup_id = PmSubgroup.pm_subgroup_id   AND PmObject.pm_location_id = "
                + (locationId != null ? locationId.longValue() : -1L)
                + "   AND PmObject.pm_group_id = "
                + (groupId != null ? groupId.longValue() : -1L) + ") > 0");
        // Also limits the subgroup itself to the group, using -1 when no group is given.
        add("PmSubgroup.pm_group_id", (groupId != null ? groupId.intValue() : -1));
        return this;
    }
}
