/*
 * Defines the SQLite table TmTaskTimeRegistration, each row linking a tm_task_id and a user_id to
 * a start and end date-time. Names, projection and DDL are all concatenated from TABLE_NAME and
 * COLUMNS, so a column change must be made in each of them.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

@SuppressWarnings("unused")
public abstract class BaseTmTaskTimeRegistrationContract extends AbstractContract {

	public static final String TABLE_NAME = "TmTaskTimeRegistration";

	/**
	 * Column names without a table prefix; _ID ("_id") comes from BaseColumns.
	 */
	public static class COLUMNS implements BaseColumns {

		public static final String TM_TASK_TIME_REGISTRATION_ID = "tm_task_time_registration_id";

		public static final String TM_TASK_ID = "tm_task_id";

		public static final String USER_ID = "user_id";

		public static final String START_DATETIME = "start_datetime";

		public static final String END_DATETIME = "end_datetime";

		public static final String IS_MODIFIED = "is_modified";

		public static final String IS_NEW = "is_new";

		public static final String IS_DELETED = "is_deleted";

	}

	/**
	 * Qualified names such as "TmTaskTimeRegistration.start_datetime", needed when a query joins
	 * this table with others that also have tm_task_id or is_new.
	 */
	public static class FULL_COLUMNS {

		public static final String _ID = TABLE_NAME + "." + COLUMNS._ID;

		public static final String TM_TASK_TIME_REGISTRATION_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_TIME_REGISTRATION_ID;

		public static final String TM_TASK_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_ID;

		public static final String USER_ID = TABLE_NAME + "." + COLUMNS.USER_ID;

		public static final String START_DATETIME = TABLE_NAME + "." + COLUMNS.START_DATETIME;

		public static final String END_DATETIME = TABLE_NAME + "." + COLUMNS.END_DATETIME;

		public static final String IS_MODIFIED = TABLE_NAME + "." + COLUMNS.IS_MODIFIED;

		public static final String IS_NEW = TABLE_NAME + "." + COLUMNS.IS_NEW;

		public static final String IS_DELETED = TABLE_NAME + "." + COLUMNS.IS_DELETED;

	}

	/**
	 * Nine qualified columns in the same order as TABLE_CREATE_STMT.
	 */
	public static final String[] FULL_COLUMNS_LIST = {FULL_COLUMNS._ID, FULL_COLUMNS.TM_TASK_TIME_REGISTRATION_ID, FULL_COLUMNS.TM_TASK_ID, FULL_COLUMNS.USER_ID, FULL_COLUMNS.START_DATETIME, FULL_COLUMNS.END_DATETIME, FULL_COLUMNS.IS_MODIFIED, FULL_COLUMNS.IS_NEW,
			FULL_COLUMNS.IS_DELETED};

	/**
	 * Both date-times are stored as TEXT. start_datetime is NOT NULL while end_datetime defaults
	 * to NULL, so a row can be inserted before its end is known. user_id and the is_ flags must be
	 * given on every insert.
	 */
	public static final String TABLE_CREATE_STMT = "CREATE TABLE \"" + TABLE_NAME + "\" (\"" + COLUMNS._ID + "\" INTEGER PRIMARY KEY,\"" + COLUMNS.TM_TASK_TIME_REGISTRATION_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.TM_TASK_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.USER_ID
			+ "\" INTEGER NOT NULL,\"" + COLUMNS.START_DATETIME + "\" TEXT NOT NULL,\"" + COLUMNS.END_DATETIME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.IS_MODIFIED + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_NEW + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_DELETED
			+ "\" INTEGER NOT NULL);";

	/**
	 * Forwards the helper to AbstractContract.
	 */
	public BaseTmTaskTimeRegistrationContract(WabSQLiteHelper dbHelper) {
		super(dbHelper);
	}

}
