/*
 * Stand-in for the permission-utils library, which no registry here serves: the runtime
 * permissions the app asks for.
 */
package rebus.permissionutils;

import android.Manifest;

public enum PermissionEnum {
    CAMERA(Manifest.permission.CAMERA),
    CALL_PHONE(Manifest.permission.CALL_PHONE);

    private final String mPermission;

    PermissionEnum(String permission) {
        mPermission = permission;
    }

    public String getPermission() {
        return mPermission;
    }
}
