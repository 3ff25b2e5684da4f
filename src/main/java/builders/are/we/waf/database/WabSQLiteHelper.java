package builders.are.we.waf.database;

import android.content.Context;

import builders.are.we.keyplan.uitzend.database.contract.Contracts;

/**
 * Database helper for using SQLite
 * <p/>
 */
public class WabSQLiteHelper extends AbstractSQLiteHelper {

    /**
     * Create a new database helper object
     *
     * @param context the application context. We are using this as the WabSQLiteHelper is a singleton which is
     *                globally shared across the entire application.
     */
    public WabSQLiteHelper(Context context) {
        // The contract class names come from Contracts.CONTRACTS, and their order is the order in
        // which tables are created and upgraded.
        super(Contracts.CONTRACTS, context);
    }

}
