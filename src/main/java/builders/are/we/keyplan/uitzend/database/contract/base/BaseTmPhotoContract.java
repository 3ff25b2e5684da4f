/*
 * Describes the TmPhoto table, photo rows tied to a tm_task_id: its name, create statement and
 * column names bare and qualified. Next to its ids, name and created_datetime, each row carries
 * the required flags is_deployed, is_new, is_modified and is_deleted, plus url, the only column
 * here that may be NULL.
 */
package builders.are.we.keyplan.uitzend.database.contract.base;

import android.provider.BaseColumns;

import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;

public abstract class BaseTmPhotoContract extends AbstractContract {

    public BaseTmPhotoContract(WabSQLiteHelper wabSQLiteHelper) {
        super(wabSQLiteHelper);
    }

    public static final String TABLE_NAME = "TmPhoto";

    /**
     * is_deployed has TEXT affinity, unlike the three INTEGER flags, so SQLite stores a number
     * written to it as text and compares it by text rules. created_datetime is TEXT as well, so
     * sorting by it orders the stored strings, not dates.
     */
    public static final String TABLE_CREATE_STMT = "CREATE TABLE \"TmPhoto\" (\"_id\" INTEGER PRIMARY KEY,\"tm_photo_id\" INTEGER NOT NULL,\"tm_task_id\" INTEGER NOT NULL,\"is_deployed\" TEXT NOT NULL,\"created_datetime\" TEXT NOT NULL,\"name\" TEXT NOT NULL,\"is_modified\" INTEGER NOT NULL,\"is_new\" INTEGER NOT NULL,\"is_deleted\" INTEGER NOT NULL,\"url\" TEXT DEFAULT NULL);";

    /**
     * Ten qualified names in the order of the create statement; a select built from this array
     * returns columns in that order.
     */
    public static final String[] FULL_COLUMNS_LIST = { "TmPhoto._id", "TmPhoto.tm_photo_id", "TmPhoto.tm_task_id", "TmPhoto.is_deployed", "TmPhoto.created_datetime", "TmPhoto.name", "TmPhoto.is_modified",
            "TmPhoto.is_new", "TmPhoto.is_deleted", "TmPhoto.url" };

    /********************
     * COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class COLUMNS implements BaseColumns {
        /**
         * Bare names for statements on TmPhoto alone; _ID comes from BaseColumns.
         */
        public static final String TM_PHOTO_ID = "tm_photo_id";
        public static final String TM_TASK_ID = "tm_task_id";
        public static final String IS_DEPLOYED = "is_deployed";
        public static final String CREATED_DATETIME = "created_datetime";
        public static final String NAME = "name";
        public static final String IS_MODIFIED = "is_modified";
        public static final String IS_NEW = "is_new";
        public static final String IS_DELETED = "is_deleted";
        public static final String URL = "url";
    }
    //@formatter:on

    /********************
     * FULL_COLUMN DEFINITIONS
     ********************/

    //@formatter:off
    public static class FULL_COLUMNS {
        public static final String _ID = "TmPhoto._id";
        public static final String TM_PHOTO_ID = "TmPhoto.tm_photo_id";
        public static final String TM_TASK_ID = "TmPhoto.tm_task_id";
        public static final String IS_DEPLOYED = "TmPhoto.is_deployed";
        public static final String CREATED_DATETIME = "TmPhoto.created_datetime";
        public static final String NAME = "TmPhoto.name";
        public static final String IS_MODIFIED = "TmPhoto.is_modified";
        public static final String IS_NEW = "TmPhoto.is_new";
        public static final String IS_DELETED = "TmPhoto.is_deleted";
        public static final String URL = "TmPhoto.url";

    }
    //@formatter:on
}
