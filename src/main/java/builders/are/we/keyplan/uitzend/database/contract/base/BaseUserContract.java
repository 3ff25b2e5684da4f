/*
 * Defines the SQLite table User: an id, a username, optional name parts, a full name and an
 * archive date-time. Qualified names, projection and DDL are all built from TABLE_NAME and
 * COLUMNS, so any column change must touch each of them.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

@SuppressWarnings("unused")
public abstract class BaseUserContract extends AbstractContract {

	/**
	 * Double-quoted in TABLE_CREATE_STMT but used bare as the FULL_COLUMNS prefix, for example
	 * "User.username".
	 */
	public static final String TABLE_NAME = "User";

	/**
	 * _ID ("_id") is inherited from BaseColumns in addition to these names.
	 */
	public static class COLUMNS implements BaseColumns {

		public static final String USER_ID = "user_id";

		public static final String USERNAME = "username";

		public static final String NAME = "name";

		public static final String MIDDLE = "middle";

		public static final String LASTNAME = "lastname";

		public static final String ARCHIVED_DATETIME = "archived_datetime";

		/**
		 * Stored as its own column. The DDL does not compute it from name, middle and lastname, so
		 * whatever writes rows must set it.
		 */
		public static final String FULL_NAME = "full_name";

	}

	public static class FULL_COLUMNS {

		public static final String _ID = TABLE_NAME + "." + COLUMNS._ID;

		public static final String USER_ID = TABLE_NAME + "." + COLUMNS.USER_ID;

		public static final String USERNAME = TABLE_NAME + "." + COLUMNS.USERNAME;

		public static final String NAME = TABLE_NAME + "." + COLUMNS.NAME;

		public static final String MIDDLE = TABLE_NAME + "." + COLUMNS.MIDDLE;

		public static final String LASTNAME = TABLE_NAME + "." + COLUMNS.LASTNAME;

		public static final String ARCHIVED_DATETIME = TABLE_NAME + "." + COLUMNS.ARCHIVED_DATETIME;

		public static final String FULL_NAME = TABLE_NAME + "." + COLUMNS.FULL_NAME;

	}

	/**
	 * Eight qualified columns in DDL order.
	 */
	public static final String[] FULL_COLUMNS_LIST = {FULL_COLUMNS._ID, FULL_COLUMNS.USER_ID, FULL_COLUMNS.USERNAME, FULL_COLUMNS.NAME, FULL_COLUMNS.MIDDLE, FULL_COLUMNS.LASTNAME, FULL_COLUMNS.ARCHIVED_DATETIME, FULL_COLUMNS.FULL_NAME};

	/**
	 * Only user_id and username are NOT NULL; every other column defaults to NULL. This table has
	 * no is_ flag columns.
	 */
	public static final String TABLE_CREATE_STMT = "CREATE TABLE \"" + TABLE_NAME + "\" (\"" + COLUMNS._ID + "\" INTEGER PRIMARY KEY,\"" + COLUMNS.USER_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.USERNAME + "\" TEXT NOT NULL,\"" + COLUMNS.NAME
			+ "\" TEXT DEFAULT NULL,\"" + COLUMNS.MIDDLE + "\" TEXT DEFAULT NULL,\"" + COLUMNS.LASTNAME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.ARCHIVED_DATETIME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.FULL_NAME + "\" TEXT DEFAULT NULL);";

	public BaseUserContract(WabSQLiteHelper dbHelper) {
		super(dbHelper);
	}

}
