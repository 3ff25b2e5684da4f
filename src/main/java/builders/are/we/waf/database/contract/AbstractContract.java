package builders.are.we.waf.database.contract;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.database.AbstractSQLiteHelper;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Base for one table. Subclasses declare their own public static TABLE_NAME, TABLE_CREATE_STMT and
 * FULL_COLUMNS_LIST. These are read by reflection on the runtime class, so they cannot be instance
 * fields.
 */
public abstract class AbstractContract {

    public static final String TAG = "AbstractContract";

    /**
     * Default column that serves as PK for every table defined.
     */
    public static final String PRIMARY_KEY_COLUMN = "_id";
    /**
     * These values are used only when a subclass does not declare its own field, because
     * reflection finds the subclass field first.
     */
    public static final String TABLE_NAME = "";
    public static final String TABLE_CREATE_STMT = "";
    public static final String[] FULL_COLUMNS_LIST = null;
    // For retrieving database objects
    protected AbstractSQLiteHelper mWabSQLiteHelper;
    private static final Pattern SQL_COMMENTS = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

    /**
     * Base constructor for Table Object.
     *
     * @param sqLiteHelper
     */
    public AbstractContract(AbstractSQLiteHelper sqLiteHelper) {
        this.mWabSQLiteHelper = sqLiteHelper;
    }

    /**
     * Dump cursor data for API purpose.
     *
     * @param cursor
     * @param columns mapping of column names to the key names used in the dump
     * @return json-object
     */
    public static JSONObject dumpForApi(Cursor cursor, HashMap<String, String> columns) {

        JSONObject data = new JSONObject();

        // Returns null when there is no cursor, no rows, or the cursor is not yet on a row. Only
        // the current row is dumped.
        if (cursor == null || cursor.getCount() == 0 || cursor.getPosition() < 0) {
            return null;
        }

        try {

            for (String columnName : cursor.getColumnNames()) {

                int columnIndex = cursor.getColumnIndex(columnName);
                int type = cursor.getType(columnIndex);

                String keyName = columnName;

                // Columns missing from the mapping keep their own name as the key.
                if (columns.containsKey(keyName)) keyName = columns.get(keyName);

                // SQL NULL becomes JSONObject.NULL, so the key is still present in the output.
                if (type != Cursor.FIELD_TYPE_NULL && !cursor.isNull(columnIndex)) {

                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        data.put(keyName, cursor.getBlob(columnIndex));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        // Values are read as float, so double values lose precision.
                        data.put(keyName, cursor.getFloat(columnIndex));
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        data.put(keyName, cursor.getLong(columnIndex));
                    } else {
                        data.put(keyName, cursor.getString(columnIndex));
                    }

                } else {
                    data.put(keyName, JSONObject.NULL);
                }
            }

        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
            // Any failure discards the whole object rather than returning partial data.
            data = null;
        }

        // A row with no columns is also returned as null.
        if (data != null && data.length() == 0) {
            data = null;
        }

        Log.d("", (data != null) ? data.toString() : "null");

        return data;
    }

    /**
     * Load sql dump file located in /res/raw
     *
     * @param  db
     */
    protected void loadDump(SQLiteDatabase db) {
        Integer resourceId = getResourceRawSql();
        if (null != resourceId) {
            loadData(db, resourceId);
        }
    }

    public void onCreate(SQLiteDatabase db) {
        try {
            // A failure is reported and swallowed, so the remaining contracts are still created.
            // The dump is skipped when the create fails.
            db.execSQL(getCreateTableSqlQuery());
            loadDump(db);
        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
        }
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        try {

            // Default upgrade process will drop current table
            String[] queries = getMigrationSqlQueries(oldVersion, newVersion);
            // Queries run in order. A failure stops the remaining queries and the dump, but it is
            // captured, not rethrown.
            if (queries.length > 0) {
                for (String query : queries) {
                    database.execSQL(query);
                }
            }

            // Try to load dump
            loadDump(database);

        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
        }
    }

    /**
     * Will return table name of this resource
     *
     * @return
     */
    public String getTableName() {
        try {
            // Reads the static field of the runtime subclass. Returns null, after reporting, when
            // the field is absent.
            return getClass().getField("TABLE_NAME").get(null).toString();
        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
        }
        return null;
    }

    /**
     * Will return create table query
     *
     * @return
     */
    public String getCreateTableSqlQuery() {
        try {
            return getClass().getField("TABLE_CREATE_STMT").get(null).toString();
        } catch (Exception e) {
            AbstractWabApplication.captureException(e);
        }
        return null;
    }

    /**
     * Setup the table(s) that belong to this query using a SQLQueryBuilder
     * <p/>
     * Override this to query other or joined tables.
     *
     * @param qb
     */
    protected void setTablesForGetAll(String type, SQLiteQueryBuilder qb, String[] projection) {
        // By default only this table is queried; overrides may set a join here.
        qb.setTables(getTableName());
    }

    protected void setTablesForSingleItem(String type, SQLiteQueryBuilder qb, String[] projection) {
        setTablesForGetAll(type, qb, projection);
    }

    /**
     * Defines the default columns, the columns that should be returned when the getById method is called without
     * explicitly specifying the columns.
     *
     * @param type
     * @param sort
     * @return the column names
     */
    protected Columns getDefaultColumnsForSingleItem(String type, String sort) {
        return getDefaultColumnsForGetAll(type, sort);
    }

    protected Columns getDefaultColumnsForGetAll(String type, String sort) {
        return null;
    }

    /**
     * Provide a possible string which is going to jail getAll requests
     *
     * @param where the original user queried where (can be null)
     * @return the altered SQL statement, or the original if there is nothing to alter
     */
    protected String getAlteredWhereQueryForGetAll(String where, boolean singleItem) {
        // By default the where is unchanged. Overrides add a constraint, for example with
        // appendAdditionSqlConstraint.
        return where;
    }

    /**
     * Default get all query string for a GROUP BY statement
     *
     * Derived classes can override this.
     * @param query
     * @return a GROUP BY SQL fragment or nothing
     */
    protected String getGroupByForGetAll(String query) {
        return null;
    }

    /**
     * Return an array of bulk load SQL Queries - each item is a query on it's own
     *
     * @param oldVersion
     * @param newVersion
     * @return bulk queries
     */
    public String[] getMigrationSqlQueries(int oldVersion, int newVersion) {

        List<String> queries = new ArrayList<String>();

        // Drop tables
        queries.add("DROP TABLE IF EXISTS \"" + getTableName() + "\";");

        // Create tables
        queries.add(getCreateTableSqlQuery());

        return queries.toArray(new String[0]);
    }

    /**
     * Resource Raw Data to be loaded as default insert (sql query), this will allow quick import data / dump data. It'll also
     * assume that the raw file is placed under /res/raw
     * <p/>
     * Each sql query should be separated with ^ (hat) character so we can use it for bulk loading process
     *
     * @return integer
     */
    protected Integer getResourceRawSql() {
        return null;
    }

    /**
     * Bulk load data, This will take time if the data is big enough
     *
     * @param db
     * @param sqlRawResourceId
     * @return the number of successfully executed queries
     */
    protected int loadData(SQLiteDatabase db, int sqlRawResourceId) {
        Log.d(TAG, String.format("Start to load data for %1$s ...", getClass().getSimpleName()));

        int lastInsert = 0;
        int errorCount = 0;

        try {
            // Import data from raw
            InputStream insertsStream = this.mWabSQLiteHelper.getContext().getResources().openRawResource(sqlRawResourceId);
            BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream), 1016688);

            String insertStmt;

            lastInsert = errorCount = 0;
            while ((insertStmt = insertReader.readLine()) != null) {

                // Each line is split on ^, so several statements can share a line. A single
                // statement cannot span lines.
                String[] sqlQueries = insertStmt.split("\\^");

                for (String query : sqlQueries) {

                    // Try to load data, we left a note if we got FAILED for some reason
                    try {

                        // Failing statements are counted and skipped, so one bad statement does
                        // not stop the import.
                        db.execSQL(query);
                        lastInsert++;

                    } catch (SQLException e) {
                        Log.d(TAG, String.format("FAILED: %1$s -> %2$s", query, e.getMessage()));
                        errorCount++;
                    }
                }

            }

        } catch (Resources.NotFoundException e) {
            // The raw resource was not found, that's no problem
            Log.d(TAG, "Resource was not found");
        } catch (IOException e) {
            // The resource was found but could not be read, since thisHelper is bascially optional,
            // the applicaton should still load. Write something to the log.
            Log.d(TAG, "Unable to read resource");
        }

        Log.d(TAG, String.format("Finish loading... total inserted %1$d -> total failed %2$d", lastInsert, errorCount));
        // Counts executed statements, not rows, and leaves out failures.
        return lastInsert;
    }

    /**
     * Retrieves a list of selectable columns
     *
     * @return the selectable column names
     */
    public String[] getSelectableColumns() {
        ArrayList<String> availableColumns = new ArrayList<String>();
        try {
            String[] columns = (String[]) getClass().getField("FULL_COLUMNS_LIST").get(null);
            if (null != columns) {
                for (String col : columns) {
                    availableColumns.add(col);
                    // A qualified name such as "t.col" also allows the bare "col".
                    if (col.contains(".")) {
                        availableColumns.add(col.substring(col.indexOf(".") + 1));
                    }
                }
            }
        } catch (Exception e) {
            // When the field is missing, the list is empty and checkColumns rejects every
            // requested column.
            e.printStackTrace();
        }
        return availableColumns.toArray(new String[availableColumns.size()]);
    }

    /**
     * A wrapper for getting the data in the resource.
     *
     * @param projection optional, a list of columns to retrieve
     * @param where      optional, filter query
     * @return a cursor
     */
    public Cursor getAll(String[] projection, String where, String[] params, String sort, boolean singleItem) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // If no projection is given, fall back to the default columns
        String[] columns = projection;
        // An empty projection counts as none. If there are no defaults either, columns stays null
        // and all columns are selected.
        if (columns == null || columns.length == 0) {

            Columns cols;
            if (singleItem) {
                // The where string is passed as the type argument of these hooks.
                cols = getDefaultColumnsForSingleItem(where, sort);
            } else {
                cols = getDefaultColumnsForGetAll(where, sort);
            }

            if (cols != null) {
                columns = cols.toStringArray();
            } else {
                columns = null;
            }
        }

        // Set up the tables to query
        if (singleItem) {
            setTablesForSingleItem(where, qb, columns);
        } else {
            setTablesForGetAll(where, qb, columns);
        }

        // run on readable
        SQLiteDatabase db = mWabSQLiteHelper.getReadableDatabase();

        // Applied after table setup. The params must match the placeholders in the altered where.
        String alteredWhere = getAlteredWhereQueryForGetAll(where, singleItem);

        return qb.query(db, columns, alteredWhere, params, getGroupByForGetAll(where), null, sort);
    }

    public Cursor getAll() {
        return getAll(null, null, null, null, false);
    }

    public Cursor getAll(String[] projection) {
        return getAll(projection, null, null, null, false);
    }

    public Cursor getAll(String[] projection, String where) {
        return getAll(projection, where, null, null, false);
    }

    public Cursor getAll(String[] projection, String where, String[] whereParams) {
        return getAll(projection, where, whereParams, null, false);
    }

    public Cursor getAll(String[] projection, String where, String sortOrder) {
        return getAll(projection, where, null, sortOrder, false);
    }

    public Cursor getAll(String where) {
        return getAll(null, where, null, null, false);
    }

    public Cursor getAll(String where, String[] whereParams) {
        return getAll(null, where, whereParams, null, false);
    }

    public Cursor getAll(String where, String sortOrder) {
        return getAll(null, where, null, sortOrder, false);
    }

    public Cursor getAll(String where, String[] whereParams, String sortOrder) {
        return getAll(null, where, whereParams, sortOrder, false);
    }

    public Cursor getById(String id, String[] projection, String where, String[] whereParams, String sortOrder) {

        // Set up where constraints
        WhereConstraints q = new WhereConstraints();
        // The id placeholder comes first, so the id leads the params, followed by whereParams.
        q.add(getTableName() + "." + PRIMARY_KEY_COLUMN + " = ?");

        // Append additional where if given
        if (null != where) {
            q.add(where);
        }

        return getAll(projection, q.build(), concatParams(new String[]{id}, whereParams), sortOrder, true);
    }

    public Cursor getById(String id) {
        return getById(id, null, null, null, null);
    }

    public Cursor getById(String id, String[] projection) {
        return getById(id, projection, null, null, null);
    }

    public Cursor getById(String id, String[] projection, String where) {
        return getById(id, projection, where, null, null);
    }

    public Cursor getById(String id, String[] projection, String where, String[] whereParams) {
        return getById(id, projection, where, whereParams, null);
    }

    public Cursor getById(String id, String[] projection, String where, String sortOrder) {
        return getById(id, projection, where, null, sortOrder);
    }

    public Cursor getById(String id, String where) {
        return getById(id, null, where, null, null);
    }

    public Cursor getById(String id, String where, String[] whereParams) {
        return getById(id, null, where, whereParams, null);
    }

    public Cursor getById(String id, String where, String sortOrder) {
        return getById(id, null, where, null, sortOrder);
    }

    public Cursor getById(String id, String where, String[] whereParams, String sortOrder) {
        return getById(id, null, where, whereParams, sortOrder);
    }

    /**
     * Insert a new record to the local table, replacing an existing record with the same key.
     *
     * @return rowId
     * @param values
     */
    public synchronized long insert(ContentValues values) {

        SQLiteDatabase db = this.mWabSQLiteHelper.getWritableDatabase();

        // Replace deletes a conflicting row and inserts a new one, so columns absent from values
        // are not carried over. Throws SQLException on failure.
        return db.replaceOrThrow(getTableName(), null, values);
    }

    /**
     * Update multiple records wherever the constraints match the query. Will update all records if the query is null
     *
     * @param record
     * @param query  the SQL query, will default to selecting all records
     * @param params the bind params
     * @return affect count
     */
    public synchronized int updateMultiple(ContentValues record, String query, String[] params) {

        SQLiteDatabase db = this.mWabSQLiteHelper.getWritableDatabase();

        // Update local
        return db.update(getTableName(), record, query, params);
    }

    public int updateMultiple(ContentValues record) {
        return updateMultiple(record, null, null);
    }

    public int updateMultiple(ContentValues record, String query) {
        return updateMultiple(record, query, null);
    }

    /**
     * Update record by ID
     *
     * @param id     record id
     * @param record the data to update
     * @param query  optional, additional SQL constraint
     * @param params the bind params
     * @return affect count
     */
    public int updateById(String id, ContentValues record, String query, String[] params) {
        if (query == null) {
            // Here the id placeholder comes last, so the id is appended after params.
            query = "\"" + AbstractContract.PRIMARY_KEY_COLUMN + "\" = ?";
        } else {
            query += " AND \"" + AbstractContract.PRIMARY_KEY_COLUMN + "\" = ?";
        }
        return updateMultiple(record, query, concatParams(params, new String[]{id}));
    }

    public int updateById(String id, ContentValues record) {
        return updateById(id, record, null, null);
    }

    public int updateById(String id, ContentValues record, String query) {
        return updateById(id, record, query, null);
    }

    /**
     * Delete multiple records
     *
     * @param query  the SQL query, will default to selecting all records
     * @param params the bind params
     * @return returns the affected count
     */
    public synchronized int deleteMultiple(String query, String[] params) {

        SQLiteDatabase db = this.mWabSQLiteHelper.getWritableDatabase();

        // Fallback mode if query is null
        if (query == null) {
            // "1" matches every row and makes delete return the number of rows removed.
            query = "1";
        }

        return db.delete(getTableName(), query, params);
    }

    public int deleteMultiple() {
        return deleteMultiple(null, null);
    }

    public int deleteMultiple(String query) {
        return deleteMultiple(query, null);
    }

    /**
     * Deletes a record by id
     *
     * @param id
     * @param query
     * @param params
     * @return affect count
     */
    public int deleteById(String id, String query, String[] params) {
        if (query == null) {
            query = "\"" + AbstractContract.PRIMARY_KEY_COLUMN + "\" = ?";
        } else {
            query += " AND \"" + AbstractContract.PRIMARY_KEY_COLUMN + "\" = ?";
        }
        return deleteMultiple(query, concatParams(params, new String[]{id}));
    }

    public int deleteById(String id) {
        return deleteById(id, null, null);
    }

    public int deleteById(String id, String query) {
        return deleteById(id, query, null);
    }

    /**
     * Check whether the columns which have been requested exist in the service.
     *
     * @param columns all the columns that were requested
     * @throws IllegalArgumentException when a column was requested which was not found in the service
     */
    public void checkColumns(String[] columns) throws IllegalArgumentException {
        String[] validColumns = getSelectableColumns();
        if (null != columns) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(columns));
            HashSet<String> serviceColumns = new HashSet<String>(Arrays.asList(validColumns));
            // Any requested name not in the selectable list throws, including qualified names that
            // are not listed.
            if (!serviceColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(getClass() + ": Unknown columns requested (" + Arrays.toString(columns) + ")");
            }
        }
    }

    /**
     * Strip comments from text
     *
     * @param text
     * @return
     */
    private static String stripComments(String text) {
        return SQL_COMMENTS.matcher(text).replaceAll("").trim();
    }

    /**
     * Concatenate two arrays of bind params, either of which may be null
     */
    private static String[] concatParams(String[] first, String[] second) {
        // When one array is null, the other array itself is returned rather than a copy. If both
        // are null, the result is null.
        if (first == null) return second;
        if (second == null) return first;
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Append an extra SQL constraint to the definition of the query
     *
     * @param query
     * @param addition
     * @return generated query
     */
    protected static String appendAdditionSqlConstraint(String query, String addition) {
        StringBuilder sb = new StringBuilder();
        String stripped = null;

        if (!TextUtils.isEmpty(query)) {
            stripped = stripComments(query);
        }

        // A query made only of comments is kept as it is, and the addition follows it directly
        // with no AND.
        if (TextUtils.isEmpty(stripped)) {
            if (!TextUtils.isEmpty(query)) {
                sb.append(query);
            }
        } else {
            // Parentheses keep an OR inside the query from escaping the AND. For example, "a = 1
            // OR b = 2" with "c = 3" gives "(a = 1 OR b = 2) AND c = 3".
            sb.append("(").append(query).append(") AND ");
        }

        sb.append(addition);

        return sb.toString();
    }

}
