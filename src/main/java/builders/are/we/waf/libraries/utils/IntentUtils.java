/*
 * Builds and launches one chooser that offers gallery apps for picking an image and camera apps
 * for taking one. Each resolved app gets its own copy of the base intent, pinned to its package,
 * and the chooser shows all copies together. The result comes back to the activity's
 * onActivityResult under requestCode.
 */
package builders.are.we.waf.libraries.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    private static final String TAG = "IntentUtils";

    public static void pickImage(Activity activity, String chooserTitle, Uri cameraOutput, int requestCode) {
        Intent intent = getPickImageIntent(activity, chooserTitle, cameraOutput);
        // With no app to pick or capture an image there is nothing to start.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static Intent getPickImageIntent(Context context, String chooserTitle, Uri cameraOutput) {
        Intent choosePictureIntent = null;
        List<Intent> chooserIntents = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        chooserIntents = addIntentsToList(context, chooserIntents, pickIntent);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // EXTRA_OUTPUT tells the camera app to write its photo to cameraOutput.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);

        chooserIntents = addIntentsToList(context, chooserIntents, takePhotoIntent);

        if (!chooserIntents.isEmpty()) {
            // Camera intents are appended last, so the chooser's main target is the last camera
            // app when there is one; the other intents go in EXTRA_INITIAL_INTENTS so they appear
            // beside it.
            choosePictureIntent = Intent.createChooser(chooserIntents.remove(chooserIntents.size() - 1), chooserTitle);

            choosePictureIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    chooserIntents.toArray(new Parcelable[chooserIntents.size()]));
        }

        return choosePictureIntent;
    }

    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        Log.d(TAG, "Adding intents of type: " + intent.getAction());
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetIntent = new Intent(intent);
            // Pinning the package makes each copy target only that app, so each one appears as its
            // own chooser entry.
            targetIntent.setPackage(packageName);
            list.add(targetIntent);
            Log.d(TAG, "App package: " + packageName);
        }
        return list;
    }
}
