/*
 * SQLite open helper whose tables are contract objects built by reflection from a list of class
 * names; creation and upgrade are handed to each contract in list order. One shared
 * WabSQLiteHelper lives in a static field, made lazily by getHelper and dropped by clearInstance.
 * Every query goes through a cursor factory that logs it and, when run on the main thread, logs
 * and toasts the app frames that led to it.
 */
package builders.are.we.waf.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import builders.are.we.keyplan.uitzend.BuildConfig;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.waf.database.contract.AbstractContract;

import java.util.ArrayList;

/**
 * Database helper for using SQLite
 * <p/>
 */
public class AbstractSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "app.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * reaches every contract.
     */
    private static final int DATABASE_VERSION = BuildConfig.DATABASE_VERSION;
    public static final String TAG = AbstractSQLiteHelper.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static WabSQLiteHelper instance;
    private Context context;

    // Instances for each table
    private ArrayList<String> tableNames;
    /**
     * Built from tableNames on first use by getTables and cached after that.
     */
    private ArrayList<AbstractContract> tables;

    /**
     * Create a new database helper object
     *
     * @param context the application context. We are using this as the WabSQLiteHelper is a singleton which is
     *                globally shared across the entire application.
     */
    public AbstractSQLiteHelper(ArrayList<String> contracts, Context context) {
        // This factory runs for every query on this helper's databases and always ends by
        // returning a plain SQLiteCursor, so the logging never changes query results.
        super(context, DATABASE_NAME, (db, masterQuery, editTable, query) -> {
            Log.d(TAG, String.format("Query[%1$s]: %2$s", Thread.currentThread().getName(), query));
            if (Looper.myLooper() == Looper.getMainLooper()) {

                // filter on builders.are.we.keyplan.uitzend
                boolean found = false;
                StackTraceElement[] els = new Throwable().getStackTrace();
                ArrayList<StackTraceElement> filteredEls = new ArrayList<>();
                // Collects the run of app frames outside contentprovider, stopping at the first
                // other frame after a match; e.g. frames [app.A, app.B, android.X] give A and B. A
                // frame whose method name contains "setupMe" empties the list and ends the walk,
                // which silences the warning.
                for (StackTraceElement el : els) {

                    if (el.getMethodName().contains("setupMe")) {
                        filteredEls.clear();
                        break;
                    }

                    if (!el.getClassName().contains("builders.are.we.keyplan.uitzend.contentprovider") && el.getClassName().contains("builders.are.we.keyplan.uitzend")) {
                        filteredEls.add(el);
                        found = true;
                    } else if (found) break;
                }

                StringBuilder trace = new StringBuilder();
                if (filteredEls.size() > 0) {
                    for (StackTraceElement el : filteredEls) {
                        trace.append("\t-> ").append(el.toString()).append("\n");
                    }
                }

                // With no matching frames, a main-thread query is only logged by the first Log.d
                // line above.
                if (trace.length() > 0) {
                    Log.d(TAG, String.format("Query on main thread: %2$s\n%3$s", Thread.currentThread().getName(), query, trace.toString()));
                    WabApplication.logToast(String.format("Query on main: %2$s", Thread.currentThread().getName(), trace.toString()));
                }
            }
            return new SQLiteCursor(masterQuery, editTable, query);
        }, DATABASE_VERSION);
        this.context = context;
        this.tableNames = contracts;
    }

    /**
     * WabSQLiteHelper is a singleton - there can be only one connection to the database at the same time. So, let's
     * store the helper object in a singleton.
     *
     * @param context the application context
     * @return a singleton database helper
     */
    public synchronized static WabSQLiteHelper getHelper(Context context) {
        // The method is synchronized, so concurrent first calls still create one instance.
        if (instance == null)
            instance = new WabSQLiteHelper(context);
        return instance;
    }

    /**
     * Closes and deletes the SQLiteHelper instance.
     */
    public static void clearInstance() {
        // Closes the database before dropping the reference; the next getHelper call builds a new
        // helper.
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public Context getContext() {
        return this.context;
    }

    protected ArrayList<AbstractContract> getTables() {
        if (tables == null) {
            tables = new ArrayList<AbstractContract>();
            for (String contractName : tableNames) {
                try {
                    // Needs a public constructor taking exactly WabSQLiteHelper; any class that
                    // fails to load or construct is skipped without a log, so its table gets no
                    // onCreate or onUpgrade.
                    tables.add((AbstractContract) Class.forName(contractName).getConstructor(WabSQLiteHelper.class).newInstance(this));
                } catch (Exception e) {
                }
            }
        }
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "OnCreate");
        for (AbstractContract contract : getTables()) {
            contract.onCreate(database);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        for (AbstractContract contract : getTables()) {
            // Each contract gets both versions and decides its own migration.
            contract.onUpgrade(database, oldVersion, newVersion);
        }
    }
}
