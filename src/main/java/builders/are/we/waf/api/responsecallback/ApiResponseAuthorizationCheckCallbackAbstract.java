package builders.are.we.waf.api.responsecallback;

import android.app.Activity;
import android.widget.Toast;

import builders.are.we.waf.R;
import builders.are.we.waf.activity.AbstractActivity;
import builders.are.we.waf.libraries.volley.JSendResponse;

/**
 * Abstract for {@link builders.are.we.waf.api.responsecallback.ApiResponseCallback} implementations,
 * except that this one checks to see if the token hasn't expired yet.
 */
public abstract class ApiResponseAuthorizationCheckCallbackAbstract implements ApiResponseCallback {

    /**
     * Failure and error share one path, so an expired token is caught whichever JSend status the
     * response carries.
     */
    @Override
    public void onFailure(JSendResponse result) {
        onApiTokenInvalid(result);
    }

    @Override
    public void onError(JSendResponse result) {
        onApiTokenInvalid(result);
    }

    /**
     * removes the data when a token is invalid.
     * Prompts with a toast to login again and then starts bootstrapping again.
     *
     * @param result
     */
    protected void onApiTokenInvalid(JSendResponse result) {
        // Tells subclasses whether the unauthorized branch ran, so they can skip their own failure
        // handling.
        boolean handled = false;
        final Activity activity = getActivity();

        if (result.isUnAuthorized()) {
            handled = true;

            // Stored data is reset only when attached to an AbstractActivity; the toast and the
            // bootstrap run whenever an activity is attached.
            if (getActivity() != null && getActivity() instanceof AbstractActivity) {
                resetDatabaseAndUserInfo();
            }

            // Without an attached activity there is no screen to tell or to leave.
            if (activity != null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.bootstrap_token_expired), Toast.LENGTH_SHORT).show();

                startBootstrap();
            }
        }

        // Always called, after any bootstrap has been started, whether or not the token was
        // invalid.
        onFailureAndError(result, handled);
    }

    protected abstract void onFailureAndError(JSendResponse result, boolean undoneDueToInvalidToken);

    /**
     * Resets the database and user info.
     */
    protected abstract void resetDatabaseAndUserInfo();

    /**
     * Starts the bootstrap activity
     */
    protected abstract void startBootstrap();

    /**
     * The activity this {@link ApiResponseCallback} is attached to
     *
     * @return this {@link ApiResponseCallback}'s attached activity
     */
    public abstract Activity getActivity();

}
