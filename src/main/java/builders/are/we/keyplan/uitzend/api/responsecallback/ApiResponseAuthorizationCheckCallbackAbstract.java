/*
 * Fills in two of the framework's authorization-check callback hooks. One clears the local
 * database and user info through WabApplication. The other reopens BootstrapActivity, clearing the
 * activities above it, and finishes the current activity.
 */
package builders.are.we.keyplan.uitzend.api.responsecallback;

import android.content.Intent;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.activity.BootstrapActivity;
import builders.are.we.waf.activity.AbstractActivity;

public abstract class ApiResponseAuthorizationCheckCallbackAbstract extends builders.are.we.waf.api.responsecallback.ApiResponseAuthorizationCheckCallbackAbstract {
    @Override
    protected void resetDatabaseAndUserInfo() {
        ((WabApplication) ((AbstractActivity) getActivity()).getWabApplication()).resetDatabaseAndUserInfo();
    }

    @Override
    protected void startBootstrap() {
        Intent intent = new Intent(getActivity(), BootstrapActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing BootstrapActivity in
        // the task, and finish() also closes the caller.
        getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        getActivity().finish();
    }
}
