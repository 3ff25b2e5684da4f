/*
 * Manages task photos whose image files live in the app's private photos directory, alongside
 * their rows in the content provider. handleAddPhoto reads a picked image, either from the
 * intent's data URI or from the temporary camera file, and writes a resized copy into the photos
 * directory. It then inserts a row whose URL is that copy's path. cleanupPhoto deletes the local
 * file and the row; deleteWhenNewOrMarkForDeletion calls it for undeployed photos and otherwise
 * only flags the row, and cleanupUnusedPhotos applies cleanupPhoto to photos whose task no longer
 * exists.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.base.BaseTmPhoto;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class TmPhoto extends BaseTmPhoto {
    /**
     * Both getTemporalFile and handleAddPhoto build the path from this name, so a file written
     * there is the one handleAddPhoto falls back to reading.
     */
    static private final String TEMP_IMAGE_NAME = "tempImage";

    public TmPhoto() {
        super();
    }

    public TmPhoto(Cursor cursor) {
        super(cursor);
    }

    public static void cleanupUnusedPhotos() {
        WhereConstraints whereConstraints = new WhereConstraints();
        // Under SQL NOT IN rules, a photo with a null tm_task_id is not matched, so it is never
        // cleaned up here.
        whereConstraints.add("TmPhoto.tm_task_id NOT IN (SELECT TmTask._id FROM TmTask)");

        Cursor cursor = WabApplication.getContext().getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_PHOTO, null, whereConstraints.build(), null, null);
        for (TmPhoto tmPhoto : createMany(cursor)) {
            tmPhoto.cleanupPhoto();
        }
    }

    @Override
    public void insert() throws RemoteException, OperationApplicationException {
        // Stamps the creation time on every insert, overwriting any value set before.
        setCreatedDatetime(new Date());

        super.insert();
    }

    public boolean isLocal() {
        File dir = WabApplication.getContext().getDir(Constants.DIRECTORY.PHOTOS, Context.MODE_PRIVATE);

        // This is a case-insensitive substring test. Any URL containing the private photos
        // directory path counts as local, so a remote URL never matches.
        return getUrl().toLowerCase().contains(dir.toString().toLowerCase());
    }

    private File getLocalFile() {
        // Returns null for non-local photos, so cleanupPhoto only removes the row and leaves
        // remote images alone.
        return isLocal() ? new File(getUrl()) : null;
    }

    /**
     * Delete only the local file (if it is indeed local) and the record in the database
     */
    public void cleanupPhoto() {
        File localFile = getLocalFile();
        if (localFile != null) {
            //noinspection ResultOfMethodCallIgnored
            localFile.delete();
        }
        // The row is removed even if the file delete above failed, because that result is ignored.
        WabApplication.getContext().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * when the current TmPhoto is new or has not been deployed yet, then just delete the local file(s) and remove it from
     * the content provider (with e.g. the content resolver). Otherwise mark the TmPhoto as deleted, so the sync will handle that.
     */
    public void deleteWhenNewOrMarkForDeletion() {
        // clean up if it is a new record or when it has not been deployed yet
        if (getIsNew() || getPrimaryKeyValue() < 0) {
            cleanupPhoto();
        } else {
            // when not new, then set the 'is_deleted' flag so the sync does it
            ContentValues contentValues = new ContentValues();
            // Only the flag is written here; the local image file stays on disk.
            contentValues.put("is_deleted", 1);
            WabApplication.getContext().getContentResolver().update(getUri(), contentValues, null, null);
        }
    }

    public String getDisplayCreatedDatetime(boolean withTime) {
        return formatDateToServerTimeZone(getCreatedDatetime(), withTime);
    }

    public static File getTemporalFile(Context context) {
        // Returns the same path on each call, so the file survives between the camera step and the
        // later read.
        return new File(context.getExternalCacheDir(), TEMP_IMAGE_NAME);
    }

    public static void handleAddPhoto(Intent data, Context context, Integer tmTaskId) {
        FileInputStream inputStream = null;
        File temporalFile = getTemporalFile(context);
        try {
            // The data URI wins when present; the temp file is read only when the intent carries
            // no data.
            if ((data != null) && (data.getData() != null) && (data.getData() instanceof Uri)) {
                inputStream = (FileInputStream) context.getContentResolver().openInputStream(data.getData());
            } else if (temporalFile.exists()) {
                inputStream = (FileInputStream) context.getContentResolver().openInputStream(Uri.fromFile(temporalFile));
            }
        } catch (IOException e) {
            // After a failure inputStream stays null, so the copy step below is skipped and only
            // the dialog is shown.
            WabApplication.captureException(e);

            new AlertDialog.Builder(context)
                    .setMessage(R.string.task_details_add_photo_failed)
                    .setPositiveButton(R.string.core_ok, null)
                    .show();
        }

        // Null also when neither source exists; in that case nothing happens and no message is
        // shown.
        if (inputStream != null) {
            try {
                // 'Move' the photo taken from the camera into our photos folder
                File outputFile = new File(context.getDir(Constants.DIRECTORY.PHOTOS, Context.MODE_PRIVATE), System.currentTimeMillis() + ".jpg");
                BitmapUtils.copyResizeAndRotate(inputStream,
                        outputFile,
                        1024,
                        786,
                        80);

                // delete the temp photo, when needed
                if ((temporalFile.exists()) && (!temporalFile.delete())) {
                    WabApplication.captureException(new Exception("unable to delete temp photo file"));
                }

                // Without a task id the resized copy is deleted again, and no row is created.
                if (tmTaskId != null) {
                    TmPhoto tmPhoto = new TmPhoto();
                    tmPhoto.setTmTaskId(tmTaskId);
                    tmPhoto.setIsDeployed("1");
                    tmPhoto.setName(outputFile.getName());
                    // outputFile lies inside the private photos directory, so its path makes
                    // isLocal true for this record.
                    tmPhoto.setUrl(outputFile.getPath());
                    tmPhoto.insert();
                } else {
                    if (!outputFile.delete()) {
                        WabApplication.captureException(new Exception("unable to delete destination file"));
                    }
                }

            } catch (Throwable e) {
                // Throwable also catches the RemoteException or OperationApplicationException from
                // insert, and shows the same failure dialog.
                WabApplication.captureException(e);

                new AlertDialog.Builder(context)
                        .setMessage(R.string.task_details_add_photo_failed)
                        .setPositiveButton(R.string.core_ok, null)
                        .show();
            }
        }
    }
}
