/*
 * Stand-in for the permission-utils library, which no registry here serves: asked to show the
 * rationale after a denial; the answer says whether to ask for the permission again.
 */
package rebus.permissionutils;

public interface AskAgainCallback {

    void showRequestPermission(UserResponse response);

    interface UserResponse {
        void result(boolean askAgain);
    }
}
