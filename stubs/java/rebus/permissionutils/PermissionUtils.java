/*
 * Stand-in for the permission-utils library, which no registry here serves: opens the system page
 * of the app's settings, where a permission denied for good can still be granted.
 */
package rebus.permissionutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtils {

    public static void openApplicationSettings(Activity activity, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }
}
