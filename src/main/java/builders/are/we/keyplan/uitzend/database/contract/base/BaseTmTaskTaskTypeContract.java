/*
 * Defines the SQLite table TmTaskTaskType, whose rows pair a tm_task_id with a tm_task_type_id. It
 * follows the same pattern as the other contracts: bare names, table-qualified names, a projection
 * and the DDL, all derived from TABLE_NAME and COLUMNS.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

@SuppressWarnings("unused")
public abstract class BaseTmTaskTaskTypeContract extends AbstractContract {

	public static final String TABLE_NAME = "TmTaskTaskType";

	/**
	 * Besides the names below, _ID ("_id") is inherited from BaseColumns.
	 */
	public static class COLUMNS implements BaseColumns {

		public static final String TM_TASK_TASK_TYPE_ID = "tm_task_task_type_id";

		public static final String TM_TASK_ID = "tm_task_id";

		public static final String TM_TASK_TYPE_ID = "tm_task_type_id";

		public static final String ARCHIVED_DATETIME = "archived_datetime";

		public static final String IS_MODIFIED = "is_modified";

		public static final String IS_NEW = "is_new";

		public static final String IS_DELETED = "is_deleted";

	}

	/**
	 * The prefix keeps joins unambiguous. For example, TM_TASK_ID becomes
	 * "TmTaskTaskType.tm_task_id", distinct from "TmTask.tm_task_id".
	 */
	public static class FULL_COLUMNS {

		public static final String _ID = TABLE_NAME + "." + COLUMNS._ID;

		public static final String TM_TASK_TASK_TYPE_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_TASK_TYPE_ID;

		public static final String TM_TASK_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_ID;

		public static final String TM_TASK_TYPE_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_TYPE_ID;

		public static final String ARCHIVED_DATETIME = TABLE_NAME + "." + COLUMNS.ARCHIVED_DATETIME;

		public static final String IS_MODIFIED = TABLE_NAME + "." + COLUMNS.IS_MODIFIED;

		public static final String IS_NEW = TABLE_NAME + "." + COLUMNS.IS_NEW;

		public static final String IS_DELETED = TABLE_NAME + "." + COLUMNS.IS_DELETED;

	}

	/**
	 * Eight qualified columns, in DDL order. This array must be extended whenever COLUMNS gains a
	 * column.
	 */
	public static final String[] FULL_COLUMNS_LIST = {FULL_COLUMNS._ID, FULL_COLUMNS.TM_TASK_TASK_TYPE_ID, FULL_COLUMNS.TM_TASK_ID, FULL_COLUMNS.TM_TASK_TYPE_ID, FULL_COLUMNS.ARCHIVED_DATETIME, FULL_COLUMNS.IS_MODIFIED, FULL_COLUMNS.IS_NEW, FULL_COLUMNS.IS_DELETED};

	/**
	 * archived_datetime is the only nullable column. The three is_ flags are INTEGER NOT NULL
	 * without defaults, so inserts must always set them.
	 */
	public static final String TABLE_CREATE_STMT = "CREATE TABLE \"" + TABLE_NAME + "\" (\"" + COLUMNS._ID + "\" INTEGER PRIMARY KEY,\"" + COLUMNS.TM_TASK_TASK_TYPE_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.TM_TASK_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.TM_TASK_TYPE_ID
			+ "\" INTEGER NOT NULL,\"" + COLUMNS.ARCHIVED_DATETIME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.IS_MODIFIED + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_NEW + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_DELETED + "\" INTEGER NOT NULL);";

	/**
	 * Passes the helper straight to AbstractContract.
	 */
	public BaseTmTaskTaskTypeContract(WabSQLiteHelper dbHelper) {
		super(dbHelper);
	}

}
