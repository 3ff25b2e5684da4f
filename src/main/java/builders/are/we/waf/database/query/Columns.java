/*
 * Builds the column list for a query as "(expression) AS alias" strings, either one at a time or
 * for all columns of a table contract read through reflection. The contract path reads the class's
 * public static TABLE_NAME and FULL_COLUMNS_LIST fields. It then turns each qualified column into
 * an aliased column whose alias swaps the table qualifier for a caller prefix. The expression can
 * also be pointed at another table name, such as a join alias, and toStringArray hands the list to
 * code that needs a String[] projection.
 */
package builders.are.we.waf.database.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.database.contract.AbstractContract;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Columns class provides functionality to build a list of columns for a query, while mimicking the
 * structure and naming of the table contracts.
 */
public class Columns extends ArrayList<String> {
    public Columns(String[] columns) {
        super(Arrays.asList(columns));
    }

    public static String asColumn(String query, String as) {
        return String.format("(%1$s) AS %2$s", query, as);
    }

    private static <T extends AbstractContract> String getTableName(Class<T> clazz) throws NoSuchFieldException, IllegalAccessException {
        // The field is static, so get receives null instead of an instance; a contract without a
        // public TABLE_NAME field throws NoSuchFieldException.
        return clazz.getField("TABLE_NAME").get(null).toString();
    }

    private static <T extends AbstractContract> String[] getFullColumnList(Class<T> clazz) throws NoSuchFieldException, IllegalAccessException {
        return (String[]) clazz.getField("FULL_COLUMNS_LIST").get(null);
    }

    public void addVirtualColumn(String query, String alias) {
        add(asColumn(query, alias));
    }

    public <T extends AbstractContract> void addColumnsWithPrefix(String prefix, Class<T> clazz, @NonNull String newTableName) {
        addColumnsWithPrefixWithOptionalNewTableName(prefix, clazz, newTableName);
    }

    public <T extends AbstractContract> void addColumnsWithPrefix(String prefix, Class<T> clazz) {
        addColumnsWithPrefixWithOptionalNewTableName(prefix, clazz, null);
    }

    private <T extends AbstractContract> void addColumnsWithPrefixWithOptionalNewTableName(String prefix, Class<T> clazz, @Nullable String newTableName) {
        // Any reflection failure is reported to captureException and swallowed, so the list simply
        // gets none of that contract's columns.
        try {
            addColumnsWithPrefixWithOptionalNewTableName(prefix,
                    getTableName(clazz),
                    getFullColumnList(clazz),
                    newTableName);
        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
        }
    }

    private void addColumnsWithPrefixWithOptionalNewTableName(String prefix, String tableName, String[] columns, @Nullable String newTableName) {
        String columnPrefix = tableName + ".";
        for (String column : columns) {
            // Example: table "users", column "users.name" and prefix "u_" give "(users.name) AS
            // u_name"; with newTableName "u2" it gives "(u2.name) AS u_name". replace swaps every
            // occurrence of "users.", not just the leading one.
            addVirtualColumn(newTableName != null ? column.replace(columnPrefix, newTableName + ".") : column, column.replace(columnPrefix, prefix));
        }
    }

    public String[] toStringArray() {
        return this.toArray(new String[0]);
    }
}
