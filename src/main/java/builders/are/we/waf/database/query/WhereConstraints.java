/*
 * Collects SQL condition fragments as strings and joins them with AND into one parenthesised
 * clause, optionally preceded by an SQL block comment. Each add overload formats one fragment and
 * appends it, and build reads the list as it stands at that moment.
 */
package builders.are.we.waf.database.query;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The WhereConstraints class provides functionality to build a list of conditional constraints for a query, a statement or action.
 */
public class WhereConstraints extends ArrayList<String> {
    private String mComment;

    public WhereConstraints() {
    }

    public WhereConstraints(String comment) {
        mComment = comment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public static String getAlwaysFalse() {
        return "1=0";
    }

    public static String getAlwaysTrue() {
        return "1=1";
    }

    public String build() {
        return ((mComment != null ? "/* " + mComment + " */ " : "")
                + "("
                + (this.size() > 0 ? TextUtils.join(" AND ", this) : getAlwaysTrue())
                + ")");
    }

    public boolean addIsNotNull(String column) {
        return add(column + " IS NOT NULL");
    }

    public boolean addIsNull(String column) {
        return add(column + " IS NULL");
    }

    public boolean add(String column, String value) {
        // Single quotes make an SQL string literal; those inside the value are escaped by doubling them
        String escapedValue = value != null ? value.replace("'", "''") : null;
        return add(column + "='" + escapedValue + "'");
    }

    public boolean addFieldIsField(String field1, String field2) {
        return add(field1 + "=" + field2);
    }

    public boolean add(String column, float value) {
        // Numbers go in unquoted, in Java's own string form for the value.
        return add(column + "=" + value);
    }

    public boolean add(String column, int value) {
        return add(column + "=" + value);
    }

    public boolean add(String column, List<Integer> valueList) {
        return add(column + " IN (" + TextUtils.join(",", valueList) + ")");
    }

    public boolean add(String column, boolean value) {
        // Stored as 1 or 0 through the int overload, the form SQLite uses for booleans.
        return add(column, value ? 1 : 0);
    }
}
