/*
 * Stand-in for the permission-utils library, which no registry here serves: asks the platform for
 * one runtime permission and reports the answer, showing the rationale first when asked to ask
 * again after a denial.
 */
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionManager {

    private static final int REQUEST_CODE = 7001;

    /** The request that waits for the platform's answer. */
    private static PermissionManager sPending;

    public interface Callback {
        void result(boolean granted, boolean neverAsk);
    }

    private PermissionEnum mPermission;
    private boolean mAskAgain;
    private AskAgainCallback mAskAgainCallback;
    private Callback mCallback;

    public static PermissionManager Builder() {
        return new PermissionManager();
    }

    /**
     * Only one permission is held per request in this stub, while the library's builder also takes
     * several at once.
     */
    public PermissionManager permission(PermissionEnum permission) {
        mPermission = permission;
        return this;
    }

    public PermissionManager askAgain(boolean askAgain) {
        mAskAgain = askAgain;
        return this;
    }

    public PermissionManager askAgainCallback(AskAgainCallback askAgainCallback) {
        mAskAgainCallback = askAgainCallback;
        return this;
    }

    public PermissionManager callback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public void ask(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, mPermission.getPermission()) == PackageManager.PERMISSION_GRANTED) {
            mCallback.result(true, false);
        } else {
            sPending = this;
            ActivityCompat.requestPermissions(activity, new String[]{mPermission.getPermission()}, REQUEST_CODE);
        }
    }

    public static void handleResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        handleResult(fragment.getActivity(), requestCode, permissions, grantResults);
    }

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager request = sPending;
        if (requestCode != REQUEST_CODE || request == null || activity == null) {
            return;
        }
        sPending = null;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            request.mCallback.result(true, false);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, request.mPermission.getPermission())) {
            if (request.mAskAgain && request.mAskAgainCallback != null) {
                request.mAskAgainCallback.showRequestPermission(askAgain -> {
                    if (askAgain) {
                        request.ask(activity);
                    } else {
                        request.mCallback.result(false, false);
                    }
                });
            } else {
                request.mCallback.result(false, false);
            }
        } else {
            // Denied with no rationale to show: the user chose never to be asked again.
            request.mCallback.result(false, true);
        }
    }
}
