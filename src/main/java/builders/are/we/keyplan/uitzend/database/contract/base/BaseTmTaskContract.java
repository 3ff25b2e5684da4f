/*
 * Defines the SQLite table TmTask as string constants: its table name, bare and table-qualified
 * column names, a projection array and the CREATE TABLE statement. The qualified names and the DDL
 * are all built by concatenating TABLE_NAME with the bare names in COLUMNS. The four parts
 * therefore agree only while each one lists the same columns. The class declares no instance
 * fields; its constructor only forwards the helper to AbstractContract.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

@SuppressWarnings("unused")
public abstract class BaseTmTaskContract extends AbstractContract {

	public static final String TABLE_NAME = "TmTask";

	/**
	 * Bare column names for single-table use. Implementing BaseColumns brings in the inherited _ID
	 * constant, "_id", which TABLE_CREATE_STMT declares as INTEGER PRIMARY KEY.
	 */
	public static class COLUMNS implements BaseColumns {

		public static final String TM_TASK_ID = "tm_task_id";

		public static final String RM_DEPARTMENT_ID = "rm_department_id";

		public static final String PM_OBJECT_ID = "pm_object_id";

		public static final String RM_EMPLOYEE_ID = "rm_employee_id";

		public static final String TITLE = "title";

		public static final String DETAILS = "details";

		public static final String DEADLINE_DATETIME = "deadline_datetime";

		public static final String IS_HASTE = "is_haste";

		public static final String COMPLETED_DATETIME = "completed_datetime";

		public static final String COMPLETED_NOTES = "completed_notes";

		public static final String CREATED_DATETIME = "created_datetime";

		public static final String CREATED_USER_ID = "created_user_id";

		public static final String IS_BLOCKING_RENTABLE_OCCUPIED = "is_blocking_rentable_occupied";

		/**
		 * is_modified, is_new and is_deleted are INTEGER NOT NULL with no default in
		 * TABLE_CREATE_STMT, so every insert must supply them. SQLite has no boolean type, so
		 * these and is_haste hold integers.
		 */
		public static final String IS_MODIFIED = "is_modified";

		public static final String IS_NEW = "is_new";

		public static final String IS_DELETED = "is_deleted";

	}

	/**
	 * Each value is TABLE_NAME + "." + the bare name, so TITLE becomes "TmTask.title". This keeps
	 * a column unambiguous in joins with tables that share names such as tm_task_id or is_deleted.
	 */
	public static class FULL_COLUMNS {

		public static final String _ID = TABLE_NAME + "." + COLUMNS._ID;

		public static final String TM_TASK_ID = TABLE_NAME + "." + COLUMNS.TM_TASK_ID;

		public static final String RM_DEPARTMENT_ID = TABLE_NAME + "." + COLUMNS.RM_DEPARTMENT_ID;

		public static final String PM_OBJECT_ID = TABLE_NAME + "." + COLUMNS.PM_OBJECT_ID;

		public static final String RM_EMPLOYEE_ID = TABLE_NAME + "." + COLUMNS.RM_EMPLOYEE_ID;

		public static final String TITLE = TABLE_NAME + "." + COLUMNS.TITLE;

		public static final String DETAILS = TABLE_NAME + "." + COLUMNS.DETAILS;

		public static final String DEADLINE_DATETIME = TABLE_NAME + "." + COLUMNS.DEADLINE_DATETIME;

		public static final String IS_HASTE = TABLE_NAME + "." + COLUMNS.IS_HASTE;

		public static final String COMPLETED_DATETIME = TABLE_NAME + "." + COLUMNS.COMPLETED_DATETIME;

		public static final String COMPLETED_NOTES = TABLE_NAME + "." + COLUMNS.COMPLETED_NOTES;

		public static final String CREATED_DATETIME = TABLE_NAME + "." + COLUMNS.CREATED_DATETIME;

		public static final String CREATED_USER_ID = TABLE_NAME + "." + COLUMNS.CREATED_USER_ID;

		public static final String IS_BLOCKING_RENTABLE_OCCUPIED = TABLE_NAME + "." + COLUMNS.IS_BLOCKING_RENTABLE_OCCUPIED;

		public static final String IS_MODIFIED = TABLE_NAME + "." + COLUMNS.IS_MODIFIED;

		public static final String IS_NEW = TABLE_NAME + "." + COLUMNS.IS_NEW;

		public static final String IS_DELETED = TABLE_NAME + "." + COLUMNS.IS_DELETED;

	}

	/**
	 * All seventeen qualified columns, in the DDL's order. A column added to COLUMNS stays out of
	 * queries using this array until it is appended here too.
	 */
	public static final String[] FULL_COLUMNS_LIST = {FULL_COLUMNS._ID, FULL_COLUMNS.TM_TASK_ID, FULL_COLUMNS.RM_DEPARTMENT_ID, FULL_COLUMNS.PM_OBJECT_ID, FULL_COLUMNS.RM_EMPLOYEE_ID, FULL_COLUMNS.TITLE, FULL_COLUMNS.DETAILS, FULL_COLUMNS.DEADLINE_DATETIME, FULL_COLUMNS.IS_HASTE,
			FULL_COLUMNS.COMPLETED_DATETIME, FULL_COLUMNS.COMPLETED_NOTES, FULL_COLUMNS.CREATED_DATETIME, FULL_COLUMNS.CREATED_USER_ID, FULL_COLUMNS.IS_BLOCKING_RENTABLE_OCCUPIED, FULL_COLUMNS.IS_MODIFIED, FULL_COLUMNS.IS_NEW, FULL_COLUMNS.IS_DELETED};

	/**
	 * Builds CREATE TABLE "TmTask" ("_id" INTEGER PRIMARY KEY,"tm_task_id" INTEGER NOT NULL,...
	 * with date-times as TEXT. Only rm_employee_id, deadline_datetime, completed_datetime,
	 * completed_notes and created_user_id may be NULL. There is no IF NOT EXISTS, so SQLite errors
	 * if the table already exists.
	 */
	public static final String TABLE_CREATE_STMT = "CREATE TABLE \"" + TABLE_NAME + "\" (\"" + COLUMNS._ID + "\" INTEGER PRIMARY KEY,\"" + COLUMNS.TM_TASK_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.RM_DEPARTMENT_ID + "\" INTEGER NOT NULL,\"" + COLUMNS.PM_OBJECT_ID
			+ "\" INTEGER NOT NULL,\"" + COLUMNS.RM_EMPLOYEE_ID + "\" INTEGER DEFAULT NULL,\"" + COLUMNS.TITLE + "\" TEXT NOT NULL,\"" + COLUMNS.DETAILS + "\" TEXT NOT NULL,\"" + COLUMNS.DEADLINE_DATETIME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.IS_HASTE
			+ "\" INTEGER NOT NULL,\"" + COLUMNS.COMPLETED_DATETIME + "\" TEXT DEFAULT NULL,\"" + COLUMNS.COMPLETED_NOTES + "\" TEXT DEFAULT NULL,\"" + COLUMNS.CREATED_DATETIME + "\" TEXT NOT NULL,\"" + COLUMNS.CREATED_USER_ID + "\" INTEGER DEFAULT NULL,\"" + COLUMNS.IS_BLOCKING_RENTABLE_OCCUPIED
			+ "\" INTEGER NOT NULL,\"" + COLUMNS.IS_MODIFIED + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_NEW + "\" INTEGER NOT NULL,\"" + COLUMNS.IS_DELETED + "\" INTEGER NOT NULL);";

	/**
	 * Subclasses must call this, since the class is abstract.
	 */
	public BaseTmTaskContract(WabSQLiteHelper dbHelper) {
		super(dbHelper);
	}

}
