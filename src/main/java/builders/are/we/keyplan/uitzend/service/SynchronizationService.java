/*
 * Runs a two-way synchronization of locally stored task data with the server on the IntentService
 * worker thread. onHandleIntent drives a fixed order: a reachability check, a push of locally
 * flagged new, modified and deleted rows, an upload of new task photos, then a pull of server
 * changes since the last stored version. Any step stops the later ones by throwing
 * SynchronizationFailedException, which the handler reports; a finally block cancels the ongoing
 * notification and broadcasts the finished event. Local writes for both the push and the pull are
 * collected as ContentProviderOperations and applied through the content provider in one
 * applyBatch call per direction.
 */
package builders.are.we.keyplan.uitzend.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.TmPhotoContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTaskTypeContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTimeRegistrationContract;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.keyplan.uitzend.model.SynchronizationDataRequest;
import builders.are.we.keyplan.uitzend.model.SynchronizationDataResponse;
import builders.are.we.keyplan.uitzend.model.SynchronizationEntityCollection;
import builders.are.we.keyplan.uitzend.model.SynchronizationEntityCollectionDelete;
import builders.are.we.keyplan.uitzend.model.SynchronizationEntityCollectionInsertResult;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTaskType;
import builders.are.we.keyplan.uitzend.model.TmTaskTimeRegistration;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DebugUtils;
import builders.are.we.waf.libraries.volley.JSendResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//--------------------------------------------------------------------------------------------------
// Synchronization service
//
// This is an IntentService running in a background thread
//--------------------------------------------------------------------------------------------------

public class SynchronizationService extends IntentService
{
    // ---------------------------------------------------
    // - Constants
    // ---------------------------------------------------

    private static final String TAG = SynchronizationService.class.getSimpleName();
    /**
     * In milliseconds: 1000 * 120 = 120000, that is two minutes; it is set on Api only after the
     * reachability check has passed.
     */
    private static final int REQUEST_TIMEOUT = 1000 * 120;
    /**
     * One fixed id is shared by showNotification and cancelNotification, so the cancel removes
     * exactly the notification that was posted for this run.
     */
    private static final int NOTIFICATION_SYNCHRONIZATION = Constants.NOTIFICATIONS.SYNCHRONIZATION_IN_PROGRESS;


    // ---------------------------------------------------
    // - Helper class for communication failures
    // ---------------------------------------------------

    static class SynchronizationFailedException extends Exception
    {
        // ---------------------------------------------------
        // - Fields
        // ---------------------------------------------------

        private JSendResponse mJSendResponse;


        // ---------------------------------------------------
        // - Constructor
        // ---------------------------------------------------

        SynchronizationFailedException(String message)
        {
            // Used for failures detected locally; such an exception has neither a cause nor a
            // response, so onHandleIntent reports the exception itself.
            super(message);
        }


        SynchronizationFailedException(Throwable cause)
        {
            // Wraps a lower-level exception; onHandleIntent reports this cause rather than the
            // wrapper.
            super(cause);
        }


        SynchronizationFailedException(JSendResponse jSendResponse)
        {
            // Built from a failed server response; no message or cause is set, and onHandleIntent
            // checks this response first to decide how to report the failure.
            mJSendResponse = jSendResponse;
        }


        // ---------------------------------------------------
        // - Class methods
        // ---------------------------------------------------

        public JSendResponse getJSendResponse()
        {
            // Null unless the JSendResponse constructor was used.
            return mJSendResponse;
        }
    }


    // ---------------------------------------------------
    // - Helper class for broadcasting
    // ---------------------------------------------------

    private static class Broadcast
    {
        /**
         * Carries the run id so listeners can pair this event with the finished event that has the
         * same id.
         */
        static void synchronizationStarted(final Context context, final long synchronizationId)
        {
            Intent synchronizationStartedIntent = new Intent(Constants.BROADCASTS.SYNCHRONIZATION_STARTED);
            synchronizationStartedIntent.putExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, synchronizationId);
            sendBroadcast(context, synchronizationStartedIntent);

        }

        /**
         * The success flag is false both for reported failures and for any other exception that
         * escaped the synchronization steps.
         */
        static void synchronizationFinished(final Context context, final long synchronizationId, boolean success)
        {
            Intent synchronizationFinishedIntent = new Intent(Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);
            synchronizationFinishedIntent.putExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, synchronizationId);
            synchronizationFinishedIntent.putExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_SUCCESS, success);
            sendBroadcast(context, synchronizationFinishedIntent);
        }

        static void serverUnreachable(Context context)
        {
            sendBroadcast(context, Constants.BROADCASTS.SERVER_UNREACHABLE);
        }

        static void userUnauthorized(Context context)
        {
            sendBroadcast(context, Constants.BROADCASTS.USER_UNAUTHORIZED);
        }

        static void timezoneChanged(Context context)
        {
            sendBroadcast(context, Constants.BROADCASTS.TIMEZONE_CHANGED);
        }

        static void newDatabaseVersion(Context context)
        {
            sendBroadcast(context, Constants.BROADCASTS.NEW_DATABASE_VERSION);
        }

        private static void sendBroadcast(Context context, Intent i)
        {
            // Every event goes through the process-local LocalBroadcastManager, so receivers must
            // register there rather than through the system Context to see them.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        private static void sendBroadcast(Context context, String action)
        {
            // Used for events that need no extras.
            sendBroadcast(context, new Intent(action));
        }
    }


    // ---------------------------------------------------
    // - Constructor and Android app lifecycle
    // ---------------------------------------------------

    public SynchronizationService()
    {
        // The name passed to IntentService names its worker thread, which onHandleIntent logs at
        // the start of each run.
        super(TAG);
    }


    // ---------------------------------------------------
    // - Class methods
    // ---------------------------------------------------

    public static void start(Context context)
    {
        // Each call queues one intent; IntentService handles queued intents one after another on a
        // single worker thread, so repeated calls give back-to-back synchronizations, not parallel
        // ones.
        context.startService(new Intent(context, SynchronizationService.class));
    }


    // ---------------------------------------------------
    // - Android app lifecycle
    // ---------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, SynchronizationService.class.getSimpleName() + " created");
    }


    //---------------------------------------------------
    // - Intent service
    //---------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // For a null intent the method returns before anything else, so listeners get neither a
        // started nor a finished event.
        if (intent == null) return;

        Log.d(TAG, String.format("Starting synchronization[%1$s]...", Thread.currentThread().getName()));
        // The current time in milliseconds is the id carried by both the started and the finished
        // broadcast of this run.
        long synchronizationId = System.currentTimeMillis();

        // Broadcast synchronization started
        Broadcast.synchronizationStarted(this, synchronizationId);

        // Show notification
        showNotification();

        // Load user and company
        WabApplication wabApplication = (WabApplication) this.getApplication();
        // Runs before any Api call so the requests below can use the loaded token and company
        // name.
        wabApplication.loadApiTokenAndCompanyNameWhenNotSet();

        // Actual synchronization
        boolean success = false;
        try
        {
            // Check if server is reachable
            if (!Api.getInstance().isServerReachableSynchronous())
            {
                ((WabApplication)getApplication()).showOfflineNotification();
                // Listeners get the unreachable event first; the throw then skips all three steps,
                // and the finally block still reports the run as failed.
                Broadcast.serverUnreachable(this);
                throw new SynchronizationFailedException("server unreachable");
            }
            ((WabApplication)getApplication()).hideOfflineNotification();

            // Increase default timeout
            Api.getInstance().setTimeout(REQUEST_TIMEOUT);

            // First send local changes to the server, when error return
            long timerSyncToServer = DebugUtils.startTimer();
            // Pushing first matters for photos: uploadFilesToServer only picks photos whose
            // tm_task_id is above 0, and the id remapping done here for newly inserted tasks can
            // change that column before the upload runs.
            synchronizationToServer();
            DebugUtils.logDuration(TAG, "synchronizationToServer", timerSyncToServer);

            // After successful send, upload local files
            long timerUploadFiles = DebugUtils.startTimer();
            // Runs only after the push succeeded, and the pull below only after every new photo
            // was uploaded; a failure anywhere leaves the stored sync version unchanged.
            uploadFilesToServer();
            DebugUtils.logDuration(TAG, "uploadFilesToServer", timerUploadFiles);

            // After successful upload, get synchronization updates for server
            long timerSyncFromServer = DebugUtils.startTimer();
            synchronizationFromServer();
            DebugUtils.logDuration(TAG, "synchronizationFromServer", timerSyncFromServer);

            // Reached only when none of the three steps threw.
            success = true;
        }
        // When exception occurs, notify wabApplication exception occured
        catch (SynchronizationFailedException e)
        {
            // Only SynchronizationFailedException is caught; any other exception skips this block
            // but still passes through the finally, so the finished event goes out with success
            // false.
            JSendResponse jSendResponse = e.getJSendResponse();
            if (jSendResponse != null)
            {
                WabApplication.captureException(jSendResponse);

                // An unauthorized server answer additionally tells listeners, so the app can react
                // to it beyond logging the failure.
                if (jSendResponse.isUnAuthorized())
                {
                    Broadcast.userUnauthorized(this);
                }
            }
            else // Exception thrown
            {
                // Send stored exception, can be Throwable or Exception
                if (e.getCause() != null) WabApplication.captureException(e.getCause());
                else WabApplication.captureException(e);
            }
        }
        finally
        {
            // Cancel notification
            cancelNotification();

            // Broadcast the result for all listeners
            Broadcast.synchronizationFinished(this, synchronizationId, success);
            // The finally runs on both paths, so the notification posted at the start is always
            // cancelled and the finished event always follows the started one.
            Log.d(TAG, success ? "synchronization finished - success" : "synchronization finished - failed");
        }
    }


    //---------------------------------------------------
    // - Helper methods
    //---------------------------------------------------

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected void uploadFilesToServer() throws SynchronizationFailedException
    {
        // Memory usage is logged at the start and end because every selected photo is read fully
        // into memory before it is sent.
        Log.d(TAG, String.format("uploadFilesToServer: %1$s", DebugUtils.getMemoryUsage(this)));

        // Get all new photos which where not uploaded yet
        WhereConstraints where = new WhereConstraints();
        where.add("is_new", 1);
        where.add("TmPhoto.tm_task_id > 0");
        // Selects photos flagged new that are already tied to a task id above 0; photos still
        // waiting for a task id are left for a later run.
        Cursor cursorToSend = getApplicationContext().getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_PHOTO, null, where.build(), null, null);
        ArrayList<TmPhoto> newPhotos = TmPhoto.createMany(cursorToSend);

        // Loop through all the photo's we want to upload
        for (TmPhoto tmPhoto : newPhotos)
        {
            // Each photo has its own try: any failure ends the whole method and leaves the
            // remaining photos for a later run, while the finally still calls cleanupPhoto on the
            // photo being handled.
            try
            {
                // Only local files (not downloaded files) can be uploaded
                if (!tmPhoto.isLocal())
                {
                    // A plain Exception thrown here is caught below and becomes the cause of a
                    // SynchronizationFailedException, so this message is what onHandleIntent
                    // reports.
                    throw new Exception(String.format("TmPhoto[%1$d] is marked new but does not have local file set [%2$s]", tmPhoto.getTmPhotoId(), tmPhoto.getUrl()));
                }

                // Photo must exists on local filesystem
                File photoFile = new File(tmPhoto.getUrl());
                // The stored url is used directly as a file path, since isLocal has just confirmed
                // that the photo refers to a local file.
                if (!photoFile.exists())
                {
                    throw new Exception(String.format("TmPhoto[%1$d] is marked new but local file [%2$s] does not exists anymore", tmPhoto.getTmPhotoId(), tmPhoto.getUrl()));
                }

                // Read file from file stream
                ContentResolver contentResolver = getContentResolver();
                // The file is opened through the content resolver with a file Uri and cast to
                // FileInputStream; a null result is handled by the check that follows.
                FileInputStream fileInputStream = (FileInputStream) contentResolver.openInputStream(Uri.fromFile(photoFile));
                if (fileInputStream == null)
                {
                    throw new Exception(String.format("TmPhoto[%1$d] is marked new but local file cannot be read [%2$s]", tmPhoto.getTmPhotoId(), tmPhoto.getUrl()));
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                // Reads in 16384-byte chunks until read returns -1; for example, a 40000-byte file
                // takes reads of 16384, 16384 and 7232 bytes before the end is reached.
                byte[] data = new byte[16384];

                try
                {
                    while ((nRead = fileInputStream.read(data, 0, data.length)) != -1)
                    {
                        buffer.write(data, 0, nRead);
                    }
                }
                finally
                {
                    // Closing in a finally releases the file even when a read throws partway
                    // through.
                    fileInputStream.close();
                }
                buffer.flush();
                // The whole file now sits in one byte array, which is the form uploadPhotoForTask
                // takes.
                byte[] buf = buffer.toByteArray();

                Log.d(TAG, String.format("uploadFilesToServer: file \"%1$s\" size: %2$d", photoFile.getName(), buf.length));

                // Upload photo to server
                JSendResponse response = Api.getInstance().uploadPhotoForTask(tmPhoto.getTmTaskId(), buf);
                // The photo is sent under its task id, so that id must already be the server id at
                // this point.
                if (!response.isSuccess())
                {
                    // Passed on as it is by the catch below, so the caller sees the response
                    // through getJSendResponse().
                    throw new SynchronizationFailedException(response);
                }
            }
            catch (Exception e)
            {
                // Logged before rethrowing, so the failure line appears even though the exception
                // ends the method.
                Log.d(TAG, String.format("uploadFilesToServer: %1$s - finished - failed", DebugUtils.getMemoryUsage(this)));
                // Every other exception from one photo becomes the cause of a new
                // SynchronizationFailedException; a failed upload response is passed on as it is.
                throw e instanceof SynchronizationFailedException ? (SynchronizationFailedException) e : new SynchronizationFailedException(e);
            }
            finally
            {
                // Cleanup photo
                tmPhoto.cleanupPhoto();

            }
        }

        // Reached only when every selected photo was uploaded, including when nothing was
        // selected.
        Log.d(TAG, String.format("uploadFilesToServer: %1$s - finished - success", DebugUtils.getMemoryUsage(this)));
    }


    protected void synchronizationToServer() throws SynchronizationFailedException
    {
        // Pushes local changes in one request and then applies the server's answers to the local
        // rows; when nothing is flagged, no request is sent and nothing is changed.
        Log.d(TAG, String.format("synchronizationToServer: %1$s", DebugUtils.getMemoryUsage(this)));

        // Initialize request object
        SynchronizationDataRequest synchronizationDataRequest = new SynchronizationDataRequest();
        SynchronizationEntityCollection insertEntityCollection = new SynchronizationEntityCollection();
        // All three collections are attached up front, so the request always carries insert,
        // update and delete sections even if some stay empty.
        synchronizationDataRequest.setInsert(insertEntityCollection);
        SynchronizationEntityCollection updateEntityCollection = new SynchronizationEntityCollection();
        synchronizationDataRequest.setUpdate(updateEntityCollection);
        SynchronizationEntityCollectionDelete deleteEntityCollection = new SynchronizationEntityCollectionDelete();
        synchronizationDataRequest.setDelete(deleteEntityCollection);

        // Get new TimeRegistrations
        Cursor cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, null,
                String.format("%1$s.is_new=1", TmTaskTimeRegistrationContract.TABLE_NAME)
                + " AND TmTaskTimeRegistration.tm_task_id > 0", null, null);
        // Only new time registrations whose tm_task_id is above 0 are sent; others wait until
        // their task has a server id.
        ArrayList<TmTaskTimeRegistration> newTimeRegistrations = TmTaskTimeRegistration.createMany(cursor);

        // Get modified TimeRegistrations
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, null,
                String.format("%1$s.is_new=0 AND %1$s.is_modified=1 AND %1$s.is_deleted=0",
                        TmTaskTimeRegistrationContract.TABLE_NAME),
                null, null);
        // The modified queries exclude rows flagged new or deleted, so a changed new row is sent
        // as an insert and a changed deleted row is sent only as a delete.
        ArrayList<TmTaskTimeRegistration> modifiedTimeRegistrations = TmTaskTimeRegistration.createMany(cursor);

        // Get TimeRegistrations marked to be deleted
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, null,
                String.format("%1$s.is_deleted=1", TmTaskTimeRegistrationContract.TABLE_NAME), null, null);
        // The delete queries check only is_deleted, so a row flagged new and deleted at once is
        // picked up by both this query and the new-row query.
        ArrayList<TmTaskTimeRegistration> deletedTimeRegistrations = TmTaskTimeRegistration.createMany(cursor);

        // Get new Tasks
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK, null,
                String.format("%1$s.is_new=1", TmTaskContract.TABLE_NAME), null, null);
        ArrayList<TmTask> newTasks = TmTask.createMany(cursor);

        // Get modified Task
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK, null,
                String.format("%1$s.is_new=0 AND %1$s.is_modified=1 AND %1$s.is_deleted=0",
                        TmTaskContract.TABLE_NAME),
                null, null);
        ArrayList<TmTask> modifiedTasks = TmTask.createMany(cursor);

        // Get Tasks marked to be deleted
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK, null,
                String.format("%1$s.is_deleted=1", TmTaskContract.TABLE_NAME), null, null);
        // Only tasks whose is_deleted flag is set; their ids alone are sent, through
        // getIdsByModels.
        ArrayList<TmTask> deletedTasks = TmTask.createMany(cursor);

        // Get new TaskTaskTypes
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, null,
                String.format("%1$s.is_new=1", TmTaskTaskTypeContract.TABLE_NAME), null, null);
        ArrayList<TmTaskTaskType> newTaskTaskTypes = TmTaskTaskType.createMany(cursor);

        // Get modified TaskTaskTypes
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, null,
                String.format("%1$s.is_new=0 AND %1$s.is_modified=1 AND %1$s.is_deleted=0",
                        TmTaskTaskTypeContract.TABLE_NAME),
                null, null);
        ArrayList<TmTaskTaskType> modifiedTaskTaskTypes = TmTaskTaskType.createMany(cursor);

        // Get TaskTaskTypes marked to be deleted
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, null,
                String.format("%1$s.is_deleted=1", TmTaskTaskTypeContract.TABLE_NAME), null, null);
        // Task-type links marked deleted; like the other deletions, only their key values reach
        // the server.
        ArrayList<TmTaskTaskType> deletedTaskTaskTypes = TmTaskTaskType.createMany(cursor);

        // Get TmPhotos marked to be deleted
        cursor = getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_PHOTO, null,
                String.format("%1$s.is_deleted=1", TmPhotoContract.TABLE_NAME), null, null);
        // Photos only appear in the delete section; new photos are sent separately by
        // uploadFilesToServer.
        ArrayList<TmPhoto> deletedPhotos = TmPhoto.createMany(cursor);

        // Check if there is anything to send
        boolean somethingToSend = false;

        // Insert-arrays check
        if (newTimeRegistrations.size() > 0)
        {
            somethingToSend = true;
            // A list is attached only when it is non-empty, and each attached list turns on the
            // flag that allows the request to be sent.
            insertEntityCollection.setTmTaskTimeRegistrations(newTimeRegistrations);
        }
        if (newTasks.size() > 0)
        {
            somethingToSend = true;
            insertEntityCollection.setTmTasks(newTasks);
        }
        if (newTaskTaskTypes.size() > 0)
        {
            somethingToSend = true;
            insertEntityCollection.setTmTaskTaskTypes(newTaskTaskTypes);
        }

        // Update-arrays check
        if (modifiedTimeRegistrations.size() > 0)
        {
            somethingToSend = true;
            updateEntityCollection.setTmTaskTimeRegistrations(modifiedTimeRegistrations);
        }
        if (modifiedTasks.size() > 0)
        {
            somethingToSend = true;
            updateEntityCollection.setTmTasks(modifiedTasks);
        }
        if (modifiedTaskTaskTypes.size() > 0)
        {
            somethingToSend = true;
            updateEntityCollection.setTmTaskTaskTypes(modifiedTaskTaskTypes);
        }

        // Delete-arrays check
        if (deletedTimeRegistrations.size() > 0)
        {
            somethingToSend = true;
            // Deletions send only key values, built in list order by getIdsByModels.
            deleteEntityCollection.setTmTaskTimeRegistrations(getIdsByModels(deletedTimeRegistrations));
        }
        if (deletedTasks.size() > 0)
        {
            somethingToSend = true;
            deleteEntityCollection.setTmTasks(getIdsByModels(deletedTasks));
        }
        if (deletedPhotos.size() > 0)
        {
            somethingToSend = true;
            deleteEntityCollection.setTmPhotos(getIdsByModels(deletedPhotos));
        }
        if (deletedTaskTaskTypes.size() > 0)
        {
            somethingToSend = true;
            deleteEntityCollection.setTmTaskTaskTypes(getIdsByModels(deletedTaskTaskTypes));
        }

        // When there is anything to send, start synchronization
        if (somethingToSend)
        {
            // Execute the synchronization call
            JSendResponse response = Api.getInstance().synchronization(synchronizationDataRequest);
            // On a failed response nothing local has changed yet, since the batch is only built
            // after a successful answer.
            if (!response.isSuccess())
            {
                Log.d(TAG, String.format("synchronizationToServer: %1$s - finished - failed", DebugUtils.getMemoryUsage(this)));
                throw new SynchronizationFailedException(response);
            }

            // Get SynchronizationEntityCollectionInsertResult from server response
            SynchronizationEntityCollectionInsertResult result = response.getData(SynchronizationEntityCollectionInsertResult.class);
            // All local follow-up writes go into this one list, in order: id remapping first, then
            // clearing of modified flags, then local deletes.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Without a result the remapping is skipped, but modified flags are still cleared and
            // deleted rows still removed; the later related-row updates select by the old task id,
            // so they still match rows not touched by the first three remaps.
            if (result != null)
            {
                // Set new Ids for newly inserted time registrations
                handleNewInsertsResponseFromServer(result.getTaskTimeRegistrations(), operations, "tm_task_time_registration_id", WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION);
                // Set new Ids for newly inserted tasks
                handleNewInsertsResponseFromServer(result.getTasks(), operations, "tm_task_id", WabContentProviderInfo.CONTENT_URI_TM_TASK);
                // Set new Ids for newly inserted TaskTaskTypes
                handleNewInsertsResponseFromServer(result.getTaskTaskTypes(), operations, "tm_task_task_type_id", WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE);

                // Set new tm_task_id for new time registrations of newly inserted tmtask
                handleNewInsertsForRelatedEntityResponseFromServer(result.getTasks(), operations, "TmTaskTimeRegistration", "tm_task_id", WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION);
                // Set new tm_task_id for new TmPhotos of newly inserted tmtask
                handleNewInsertsForRelatedEntityResponseFromServer(result.getTasks(), operations, "TmPhoto", "tm_task_id", WabContentProviderInfo.CONTENT_URI_TM_PHOTO);
                // Set new tm_task_id for new TaskTaskTypes of newly inserted tmtask
                handleNewInsertsForRelatedEntityResponseFromServer(result.getTasks(), operations, "TmTaskTaskType", "tm_task_id", WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE);
            }

            // Remove update flag from updated entities:
            // Updated results from server
            handleUpdatesResponseFromServer(modifiedTimeRegistrations, operations);
            // Only entities with a non-null key value get their is_modified flag cleared; the
            // others stay flagged and are sent again next run.
            handleUpdatesResponseFromServer(modifiedTasks, operations);
            handleUpdatesResponseFromServer(modifiedTaskTaskTypes, operations);

            // Delete results from server
            handleDeletesResponseFromServer(deletedTimeRegistrations, operations);
            // Local rows marked deleted are removed only now, after the server accepted the
            // request.
            handleDeletesResponseFromServer(deletedTasks, operations);
            handleDeletesResponseFromServer(deletedPhotos, operations);
            handleDeletesResponseFromServer(deletedTaskTaskTypes, operations);

            try
            {
                // If the batch throws, the failure is wrapped and the remaining steps of the run
                // are skipped.
                getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);
            }
            catch (Exception e)
            {
                Log.d(TAG, String.format("synchronizationToServer: %1$s - finished - failed", DebugUtils.getMemoryUsage(this)));
                throw new SynchronizationFailedException(e);
            }
        }

        // Also logged when there was nothing to send.
        Log.d(TAG, String.format("synchronizationToServer: %1$s - finished - success", DebugUtils.getMemoryUsage(this)));
    }


    /**
     * Keeps the order of the model list; a model whose key value is null adds a null entry.
     */
    private <T extends AbstractModel> ArrayList<Integer> getIdsByModels(ArrayList<T> models)
    {
        ArrayList<Integer> ids = new ArrayList<>();
        for (T model : models)
        {
            ids.add(model.getPrimaryKeyValue());
        }

        return ids;
    }


    /**
     * Queues a delete on each entity's own Uri; entities whose key value is null are skipped.
     */
    private <T extends AbstractModel> void handleDeletesResponseFromServer(ArrayList<T> entities, ArrayList<ContentProviderOperation> operations)
    {
        for (AbstractModel entity : entities)
        {
            // Only handle processed items from server
            if (entity.getPrimaryKeyValue() != null)
            {
                operations.add(ContentProviderOperation.newDelete(entity.getUri()).build());
            }
        }
    }


    /**
     * Queues an update that sets only is_modified to 0, one per entity with a non-null key; the
     * is_new and is_deleted flags are left as they are.
     */
    private <T extends AbstractModel> void handleUpdatesResponseFromServer(ArrayList<T> entities, ArrayList<ContentProviderOperation> operations)
    {
        for (AbstractModel entity : entities)
        {
            // Only remove modified label from items which are processed from server
            ContentValues values = new ContentValues();
            values.put("is_modified", 0);
            if (entity.getPrimaryKeyValue() != null)
            {
                operations.add(ContentProviderOperation.newUpdate(entity.getUri()).withValues(values).build());
            }
        }
    }


    /**
     * For each old-to-new pair, queues one update on contentUri that rewrites the foreign key in
     * every row still holding the old id; for example, the entry 7 to 812 with TmPhoto and
     * tm_task_id selects TmPhoto.tm_task_id = ? with argument "7" and sets tm_task_id to 812 on
     * all matching photos.
     */
    private void handleNewInsertsForRelatedEntityResponseFromServer(HashMap<Integer, Integer> updates, ArrayList<ContentProviderOperation> operations,
                                                                    String tableName, String columnName, Uri contentUri)
    {
        // A null map means the server returned no ids of that kind, so nothing is queued.
        if (updates == null) return;

        for (Map.Entry<Integer, Integer> entry : updates.entrySet())
        {
            Integer oldId = entry.getKey();
            Integer newId = entry.getValue();

            // Update model with new ID
            ContentValues values = new ContentValues();
            values.put(columnName, newId);
            operations.add(ContentProviderOperation.newUpdate(contentUri)
                    .withSelection(tableName + "." + columnName + " = ?", new String[]{String.valueOf(oldId)}).withValues(values).build());
        }
    }


    /**
     * Queues an update on the row addressed by the old id; for example, the task entry 7 to 812
     * targets the task Uri with 7 appended and sets _id and tm_task_id to 812 and both is_modified
     * and is_new to 0.
     */
    private void handleNewInsertsResponseFromServer(HashMap<Integer, Integer> updates, ArrayList<ContentProviderOperation> operations,
                                                    String entityIdName, Uri contentUri)
    {
        if (updates == null) return;

        for (Map.Entry<Integer, Integer> entry : updates.entrySet())
        {
            Integer oldId = entry.getKey();
            Integer newId = entry.getValue();

            // Update model with new ID
            ContentValues values = new ContentValues();
            // The _id is replaced along with the entity id, so afterwards the row is addressed by
            // its server id.
            values.put("_id", newId);
            values.put(entityIdName, newId);

            // Change flags relative to old entity to relative with new entity
            values.put("is_modified", 0);
            // Clearing is_new stops the row from being sent as an insert again on the next run.
            values.put("is_new", 0);

            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(contentUri, oldId))
                    .withValues(values).build());
        }
    }


    protected void synchronizationFromServer() throws SynchronizationFailedException
    {
        long timerSyncFromServer = DebugUtils.startTimer();
        Log.d(TAG, String.format("synchronizationFromServer: %1$s", DebugUtils.getMemoryUsage(this)));

        // Get last applied db_version
        String companyTimeZone = Preferences.getCompanyTimeZone(this);
        Setting lastSyncVersionSetting = Setting.getLastSyncVersionSetting(getApplicationContext());
        // The stored setting must be a decimal integer; a NumberFormatException here is not caught
        // by onHandleIntent, though its finally still reports the run as failed.
        int lastSyncVersion = Integer.parseInt(lastSyncVersionSetting.getSetting());

        DebugUtils.logDuration(TAG, "initialize synchronizationFromServer", timerSyncFromServer);

        // Get synchronizationDataResponse
        long timerSync = DebugUtils.startTimer();
        Log.d(TAG, String.format("synchronizationFromServer: start call - %1$s", DebugUtils.getMemoryUsage(this)));
        // Sends the last applied version; the response carries the changes since then together
        // with the server's current version and timezone.
        JSendResponse response = Api.getInstance().synchronization(lastSyncVersion);
        Log.d(TAG, String.format("synchronizationFromServer: end call - %1$s", DebugUtils.getMemoryUsage(this)));
        DebugUtils.logDuration(TAG, "synchronization call", timerSync);
        if (!response.isSuccess())
        {
            Log.d(TAG, "Running on " + Thread.currentThread().getName());
            Log.d(TAG, String.format("synchronizationFromServer: %1$s - finished - failed", DebugUtils.getMemoryUsage(this)));
            // A failed response stops the run before any local data or the stored version is
            // changed.
            throw new SynchronizationFailedException(response);
        }
        long timerParseSync = DebugUtils.startTimer();
        SynchronizationDataResponse synchronizationDataResponse = response.getData(SynchronizationDataResponse.class);
        DebugUtils.logDuration(TAG, "parsed SynchronizationDataResponse", timerParseSync);

        long timerProcess = DebugUtils.startTimer();
        Log.d(TAG, "starting processing response");

        // Initialize batch
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Any of the three sections may be null; each one is applied only when present.
        SynchronizationEntityCollection insert = synchronizationDataResponse.getInsert();
        SynchronizationEntityCollection update = synchronizationDataResponse.getUpdate();
        SynchronizationEntityCollectionDelete delete = synchronizationDataResponse.getDelete();

        // Change the current db_version
        if (lastSyncVersion != synchronizationDataResponse.getVersion())
        {
            // The in-memory setting is changed first, because its content values feed the insert
            // queued below.
            lastSyncVersionSetting.setSetting(String.valueOf(synchronizationDataResponse.getVersion()));
            // The new version is queued in the same batch as the data changes, so it is written
            // only when that batch is applied.
            operations.add(ContentProviderOperation.newInsert(WabContentProviderInfo.CONTENT_URI_SETTING)
                    .withValues(lastSyncVersionSetting.getContentValues()).build());
        }

        if (insert != null)
        {
            // Inserts are queued before updates and updates before deletes, which is the order the
            // batch applies them in.
            insert.insertAllEntities(operations);
        }

        if (update != null)
        {
            update.updateAllEntities(operations);
        }

        // Delete items
        if (delete != null)
        {
            delete.deleteAllEntities(operations);
        }

        DebugUtils.logDuration(TAG, "processed response", timerProcess);
        try
        {
            // An empty batch is not applied, for instance when the version is unchanged and no
            // section holds changes.
            if (operations.size() > 0)
            {
                Log.d(TAG, "starting batch");
                long timerBatch = DebugUtils.startTimer();
                getContentResolver().applyBatch(WabApplication.getContentProviderAuthority(), operations);
                DebugUtils.logDuration(TAG, "batch applied", timerBatch);
            }

            // Is ready synchronizing?
            if (lastSyncVersion != synchronizationDataResponse.getVersion())
            {
                // Sent only after the batch was applied and only when the version actually
                // changed.
                Broadcast.newDatabaseVersion(this);
            }

            // Check if timezone changed
            if (companyTimeZone.length() == 0
                    || !companyTimeZone.equals(synchronizationDataResponse.getTimezone()))
            {
                // An empty stored timezone or any mismatch saves the server value; the change
                // event is sent only when a value was stored before, so the first sync saves it
                // silently.
                Preferences.setCompanyTimeZone(this, synchronizationDataResponse.getTimezone());

                if (companyTimeZone.length() > 0)
                { // != 0 means already previously set/synced
                    Broadcast.timezoneChanged(this);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Running on " + Thread.currentThread().getName());
            Log.d(TAG, String.format("synchronizationFromServer: %1$s - finished - failed", DebugUtils.getMemoryUsage(this)));
            // Covers both the batch and the preference write; either failure marks the whole run
            // as failed.
            throw new SynchronizationFailedException(e);
        }

        Log.d(TAG, "Running on " + Thread.currentThread().getName());
        Log.d(TAG, String.format("synchronizationFromServer: %1$s - finished - success", DebugUtils.getMemoryUsage(this)));
    }


    protected void showNotification()
    {
        // Ongoing and not auto-cancelled, so the notification stays visible until
        // cancelNotification runs in onHandleIntent's finally.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_notification_sync)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_syncing));

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            // Posting again under the same id replaces any notification already shown with that
            // id.
            manager.notify(NOTIFICATION_SYNCHRONIZATION, builder.build());
        }
    }


    public void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // Uses the same fixed id, so only the synchronization notification is removed.
            notificationManager.cancel(NOTIFICATION_SYNCHRONIZATION);
        }
    }


    @Override
    public void onDestroy()
    {
        // IntentService stops itself once its queue of intents is handled, so this is logged after
        // the last queued run.
        Log.d(TAG, "Services destroyed");

        super.onDestroy();
    }
}
