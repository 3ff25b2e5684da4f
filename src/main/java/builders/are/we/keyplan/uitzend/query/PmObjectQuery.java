/*
 * Builds object filters: a name search that can also match an object id, plus static SQL fragments
 * for a location-id list and for objects that are not archived.
 */
package builders.are.we.keyplan.uitzend.query;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PmObjectQuery extends WhereConstraints {

    /**
     * Matches a line that holds only "#" and digits. Multiline mode lets that line sit anywhere in
     * a multi-line search text.
     */
    private final Pattern pattern = Pattern.compile("(?im)^#([0-9]+)$");


    public PmObjectQuery(String name) {
        super(name);
    }

    @SuppressLint("DefaultLocale")
    public PmObjectQuery filterBySearchQuery(String searchQuery) {
        if (!TextUtils.isEmpty(searchQuery)) {
            // Quotes are doubled so the search text stays inside the SQL string literal
            String filter = "PmObject.name LIKE '%" + searchQuery.replace("'", "''") + "%'";

            Matcher matcher = this.pattern.matcher(searchQuery);
            // Search "#42" yields "PmObject.name LIKE '%#42%' OR PmObject.pm_object_id=42". Only
            // the first matching line is used.
            if (matcher.find()) {
                filter = filter + " OR PmObject.pm_object_id=" + matcher.group(1);
            }
            add(filter);
        }
        return this;
    }

    @SuppressLint("DefaultLocale")
    public static String getFilterByLocationIdsSql(ArrayList<Integer> locationIds) {
        // For ids [3, 8] this returns "PmObject.pm_location_id IN (3,8)".
        return "PmObject.pm_location_id IN (" + TextUtils.join(",", locationIds) + ")";
    }

    @SuppressLint("DefaultLocale")
    public static String getFilterByNotArchivedSql() {
        return "PmObject.archived_datetime IS NULL";
    }
}
