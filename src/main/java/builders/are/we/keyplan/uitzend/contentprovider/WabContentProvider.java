/*
 * Serves the app's SQLite data through content URIs shaped "authority/Entity" or
 * "authority/Entity/id". The first path segment selects a contract class from
 * WabContentProviderInfo.TABLES, which is instantiated by reflection for each call. query, insert,
 * update and delete dispatch on the UriMatcher code. Each write notifies the entity's URI plus
 * related entity collections chosen by collectUrisToNotify. applyBatch runs all operations in one
 * transaction, sets mIsApplyingBatch so the per-write notifications stay silent, and sends the
 * collected notifications once after the commit. A query on the "reset" action URI deletes and
 * recreates the database.
 */
package builders.are.we.keyplan.uitzend.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.contract.AbstractContract;
import builders.are.we.waf.libraries.utils.DebugUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WabContentProvider extends ContentProvider {
    /**
     * UriMatcher codes: 101 for a whole entity ("TmTask"), 102 for one record ("TmTask/5") and 103
     * for an action ("reset").
     */
    public static final int REQUEST_BASE = 101;
    public static final int REQUEST_SINGLE_ID = 102;
    public static final int REQUEST_ACTION = 103;

    protected static final String CONTENT_URI_BASE = "content://" + WabApplication.getContentProviderAuthority() + "/";
    protected static final String BASE_PATH = "abstract";
    protected static final String ACTION_RESET = "reset";

    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * A query on this URI runs handleAction("reset") and returns a null cursor.
     */
    public static final Uri CONTENT_URI_RESET = Uri.parse(CONTENT_URI_BASE + ACTION_RESET);

    private static final String TAG = WabContentProvider.class.getSimpleName();
    /**
     * Keys are entity path segments and values are fully qualified contract class names.
     */
    private static final Map<String, String> TABLES = WabContentProviderInfo.TABLES;

    /**
     * Obtained on first use in getTableHelper or applyBatch, and replaced after a reset.
     */
    private WabSQLiteHelper mWabSQLiteHelper;
    /**
     * True only while applyBatch runs. It makes notifyChangeAndRelated a no-op so the batch can
     * notify once at the end.
     */
    private boolean mIsApplyingBatch = false;

    static {
        // Entity patterns are registered first, then the single-segment "reset" path; no entity is
        // named "reset", so the two never collide.
        WabContentProviderInfo.addUris(uriMatcher);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ACTION_RESET, REQUEST_ACTION);
    }

    /**
     * Reads the static TABLE_NAME field of each contract class by reflection and returns the base
     * URI plus the entity key for the first match. Classes that fail to load or lack the field are
     * skipped, and null is returned when nothing matches. HashMap order is unspecified, so the
     * scan order is too.
     */
    public static Uri getContentUriByTableName(String tableName) {
        for (String entity : TABLES.keySet()) {
            String className = TABLES.get(entity);
            try {
                if (Class.forName(className).getField("TABLE_NAME").get(null).toString().equals(tableName)) {
                    return Uri.parse(CONTENT_URI_BASE + entity);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Creates a new contract object on every call, through its constructor that takes
     * WabSQLiteHelper. An entity missing from TABLES or a reflection failure is reported, and the
     * method returns null instead of throwing.
     */
    public AbstractContract getTableHelper(Uri uri) {
        if (mWabSQLiteHelper == null) {
            mWabSQLiteHelper = WabSQLiteHelper.getHelper(getContext());
        }

        try {
            String entity = getEntityFromUri(uri);

            if (!TABLES.containsKey(entity)) {
                throw new IllegalArgumentException();
            }

            Constructor constructor = Class.forName(TABLES.get(entity)).getConstructor(WabSQLiteHelper.class);
            return (AbstractContract) constructor.newInstance(mWabSQLiteHelper);
        } catch (Exception e) {
            WabApplication.captureException(e);
            return null;
        }
    }

    private String getEntityFromUri(Uri uri) throws IllegalArgumentException {
        List<String> pathSegments = uri.getPathSegments();

        if (pathSegments.size() <= 0) {
            throw new IllegalArgumentException();
        }

        return pathSegments.get(0);
    }

    @Override
    public boolean onCreate() {
        // No database work happens here; the helper is created lazily on first use.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case REQUEST_BASE:
                // Get all records from entity
                cursor = getTableHelper(uri)
                    .getAll(projection, selection, selectionArgs, sortOrder, false);
                break;

            case REQUEST_SINGLE_ID:
                // Get single record by id
                String id = uri.getLastPathSegment();
                cursor = getTableHelper(uri)
                    .getById(id, projection, selection, selectionArgs, sortOrder);
                break;

            case REQUEST_ACTION:
                // Do action
                String action = uri.getLastPathSegment();
                cursor = handleAction(action, projection, selection, selectionArgs, sortOrder);
                break;

            default:
                throw new IllegalArgumentException(getClass() + ": Unknown URI: " + uri);
        }

        // Registers the cursor for change notifications on the requested URI, so notifyChange on
        // that URI reaches its observers.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Only "reset" does anything; other actions are logged and ignored, and the result is always
     * null. Reset closes the current helper, deletes the database file and clears the stored
     * helper instance. Only then does it fetch a new helper, so the old closed helper is not
     * fetched again.
     */
    public Cursor handleAction(String action, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        Log.d(TAG, String.format("Handling action %1$s", action));

        switch (action) {
            case ACTION_RESET:
                Log.d(TAG, "Resetting database");
                if (mWabSQLiteHelper != null) {
                    mWabSQLiteHelper.close();
                }

                if (getContext() != null) {
                    getContext().deleteDatabase(WabSQLiteHelper.DATABASE_NAME);
                    WabSQLiteHelper.clearInstance();
                    mWabSQLiteHelper = WabSQLiteHelper.getHelper(getContext());
                }

                break;
        }

        return null;
    }

    @Override
    public Uri insert(@Nullable Uri uri, ContentValues contentValues) {
        // Only the whole-entity URI is accepted; "Entity/id" throws. On success it returns the URI
        // with the new id appended, for example .../TmTask plus 12 gives .../TmTask/12, and an id
        // of 0 returns null.
        long id;

        switch (uriMatcher.match(uri)) {
            case REQUEST_BASE:
                // Insert single record in entity
                id = getTableHelper(uri).insert(contentValues);
                break;

            default:
                throw new IllegalArgumentException(getClass() + ": Unknown URI: " + uri);
        }

        // Inside applyBatch this call returns early and applyBatch notifies instead.
        notifyChangeAndRelated(uri);

        return id != 0 ? Uri.withAppendedPath(uri, String.valueOf(id)) : null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // A whole-entity URI updates by selection alone; an "Entity/id" URI passes both the id and
        // the selection to the contract.
        int rowsAffected;

        switch (uriMatcher.match(uri)) {
            case REQUEST_BASE:
                // Update multiple records from entity
                rowsAffected = getTableHelper(uri)
                    .updateMultiple(contentValues, selection, selectionArgs);
                break;

            case REQUEST_SINGLE_ID:
                // Update single record by id
                String id = uri.getLastPathSegment();
                rowsAffected = getTableHelper(uri)
                    .updateById(id, contentValues, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException(getClass() + ": Unknown URI: " + uri);
        }

        notifyChangeAndRelated(uri);

        return rowsAffected;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Mirrors update: delete by selection for the collection, or by id plus selection for a
        // single record.
        int rowsAffected;

        switch (uriMatcher.match(uri)) {
            case REQUEST_BASE:
                // Remove multiple records by selection and selectionArgs
                rowsAffected = getTableHelper(uri).deleteMultiple(selection, selectionArgs);
                break;

            case REQUEST_SINGLE_ID:
                // Remove single record by id
                String id = uri.getLastPathSegment();
                rowsAffected = getTableHelper(uri).deleteById(id, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException(getClass() + ": Unknown URI: " + uri);
        }

        notifyChangeAndRelated(uri);

        return rowsAffected;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        // The batch may run before any other call, so the helper may still be unset here.
        if (mWabSQLiteHelper == null) {
            mWabSQLiteHelper = WabSQLiteHelper.getHelper(getContext());
        }

        SQLiteDatabase sqLiteDatabase = mWabSQLiteHelper.getWritableDatabase();
        // Set before the loop so the insert, update and delete calls made through operation.apply
        // skip their own notifications.
        mIsApplyingBatch = true;
        sqLiteDatabase.beginTransaction();

        final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        final LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        try {
            final int operationCount = operations.size();
            final long timeStart = DebugUtils.startTimer();

            for (int i = 0; i < operationCount; i++) {
                // Only write operations add URIs, so read-only operations in the batch cause no
                // notification.
                if (operations.get(i).isWriteOperation()) {
                    collectUrisToNotify(uris, operations.get(i).getUri());
                }

                // apply gets the results gathered so far, so an operation can back-reference an
                // earlier result by its index.
                results[i] = operations.get(i).apply(this, results, i);
            }

            DebugUtils.logDuration(
                TAG,
                String.format(Locale.getDefault(), "%1$d operations applied", operationCount),
                timeStart
            );

            // A failure rethrows and endTransaction rolls everything back.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            // Reports the failure and rethrows it. setTransactionSuccessful was never reached, so
            // the finally block rolls back every operation.
            WabApplication.captureException(e);
            throw e;
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. The flag
            // is cleared here too, so an exception cannot leave notifications switched off.
            sqLiteDatabase.endTransaction();
            mIsApplyingBatch = false;
        }

        // Notifications go out only after a successful run, once the transaction has committed.
        notifyChange(uris);

        return results;
    }

    /**
     * Notifies each URI once in insertion order with no specific observer; nothing happens when
     * there is no context.
     */
    private void notifyChange(Set<Uri> uris) {
        if (getContext() != null) {
            long timeStart = DebugUtils.startTimer();
            for (Uri uri : uris) {
                getContext().getContentResolver().notifyChange(uri, null);
                Log.d(TAG, String.format("notifyChange URI %1$s", uri));
            }

            DebugUtils.logDuration(
                TAG,
                String.format(Locale.getDefault(), "%1$d notifyChanges finished", uris.size()),
                timeStart
            );
        }
    }

    /**
     * Always adds the written URI and the PmObject collection, then the related collections for
     * the entity. For example, a write to .../RmEmployee/3 yields that URI, PmObject, TmTask and
     * RmEmployeeDepartment. The set drops repeats such as PmObject added twice for PmGroup.
     * Entities not listed, like User, get only their own URI and PmObject.
     */
    private void collectUrisToNotify(Set<Uri> uris, Uri uri) {
        String entity = getEntityFromUri(uri);
        uris.add(uri);

        uris.add(WabContentProviderInfo.CONTENT_URI_PM_OBJECT);

        switch (entity) {
            case "RmEmployee":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                uris.add(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT);
                break;
            case "RmEmployeeDepartment":
                uris.add(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE);
                uris.add(WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT);
                uris.add(WabContentProviderInfo.CONTENT_URI_USER);
                break;
            case "PmGroup":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                uris.add(WabContentProviderInfo.CONTENT_URI_PM_OBJECT);
                break;
            case "PmObject":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                break;
            case "RmDepartment":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                uris.add(WabContentProviderInfo.CONTENT_URI_RM_EMPLOYEE_DEPARTMENT);
                break;
            case "TmTask":
                uris.add(WabContentProviderInfo.CONTENT_URI_RM_DEPARTMENT);
                break;
            case "TmTaskTaskType":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                break;
            case "TmTaskTimeRegistration":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                break;
            case "TmPhoto":
                uris.add(WabContentProviderInfo.CONTENT_URI_TM_TASK);
                break;
            case "Setting":
                uris.add(WabContentProviderInfo.CONTENT_URI_PM_OBJECT);
                uris.add(WabContentProviderInfo.CONTENT_URI_USER);
                break;
        }
    }

    private void notifyChangeAndRelated(Uri uri) {
        // Skipped during a batch, since applyBatch sends one combined notification after the
        // commit.
        if (mIsApplyingBatch || getContext() == null) {
            return;
        }

        LinkedHashSet<Uri> urisToNotify = new LinkedHashSet<>();
        collectUrisToNotify(urisToNotify, uri);

        notifyChange(urisToNotify);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
