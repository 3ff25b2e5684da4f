/*
 * Defines the SQLite table TmTaskType, holding a tm_task_type_id, a name and an optional archive
 * date-time, with names, projection and DDL derived from TABLE_NAME and COLUMNS.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

@SuppressWarnings("unused")
public abstract class BaseTmTaskTypeContract extends AbstractContract {

	public static final String TABLE_NAME = "TmTaskType";

	public static class COLUMNS implements BaseColumns {

		public static final String TM_TASK_TYPE_ID = "tm_task_type_id";

		public static final String NAME = "name";

		public static final String ARCHIVED_DATETIME = "archived_datetime";

	}

	/**
	 * For example, NAME becomes "TmTaskType.name", keeping it apart from User.name in joins.
	 */
	public static class FULL_COLUMNS {

		public static final String _ID = TABLE_NAME + "." + COLUMNS._ID;

		public static final String TM_TASK_TYPE_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_TYPE_ID;

		public static final String NAME = TABLE_NAME + "." + COLUMNS.NAME;

		public static final String ARCHIVED_DATETIME = TABLE_NAME + "." + COLUMNS.ARCHIVED_DATETIME;

	}

	public static final String[] FULL_COLUMNS_LIST = {FULL_COLUMNS._ID, FULL_COLUMNS.TM_TASK_TYPE_ID, FULL_COLUMNS.NAME, FULL_COLUMNS.ARCHIVED_DATETIME};

	/**
	 * Unlike the task tables, it has no is_modified, is_new or is_deleted columns; only
	 * archived_datetime may be NULL.
	 */
	public static final String TABLE_CREATE_STMT = "CREATE TABLE \"" + TABLE_NAME + "\" (\"" + COLUMNS._ID + "\" INTEGER PRIMARY KEY,\"" + COLUMNS.TM_TASK_TYPE_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.NAME + "\" TEXT NOT NULL,\"" + COLUMNS.ARCHIVED_DATETIME
			+ "\" TEXT DEFAULT NULL);";

	public BaseTmTaskTypeContract(WabSQLiteHelper dbHelper) {
		super(dbHelper);
	}

}
