/*
 * Adds a where constraint that keeps only groups holding at least one object at a given location.
 */
package builders.are.we.keyplan.uitzend.query;

import android.annotation.SuppressLint;

import builders.are.we.waf.database.query.WhereConstraints;

public class PmGroupQuery extends WhereConstraints {

    public PmGroupQuery(String name) {
        super(name);
    }

    @SuppressLint("DefaultLocale")
    public PmGroupQuery filterByHavingPmObjectsInLocation(Long locationId) {
        // A null location becomes -1; locationId 7 adds "... PmObject.pm_location_id = 7) > 0",
        // which is true only when the group has an object there.
        add("(   SELECT  COUNT(*)   FROM    PmObject   WHERE   PmObject.pm_group_id = PmGroup.pm_group_id   AND PmObject.pm_location_id = "
                + (locationId != null ? locationId.longValue() : -1L) + ") > 0");
        return this;
    }
}
