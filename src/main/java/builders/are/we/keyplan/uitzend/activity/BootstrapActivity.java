/*
 * Runs the splash screen: it shows the app version and, after a one-second delay, decides where
 * the user goes next. A non-empty stored API token is checked with the server. If the server
 * cannot be reached, the user goes straight to MainActivity; otherwise the token is verified. An
 * empty token opens LoginActivity for a result, and a RESULT_OK reply runs the same start-up
 * again. A verified or offline start then checks whether a sync has ever completed. If not, it
 * blocks behind a progress dialog until the sync service broadcasts that it has finished. The
 * receiver and dialog are kept in fields so that onDestroy can release them if the screen goes
 * first.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.BuildConfig;
import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.api.responsecallback.ApiResponseAuthorizationCheckCallbackAbstract;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.waf.activity.BootstrapActivityInterface;
import builders.are.we.waf.libraries.utils.InterfaceUtils;
import builders.are.we.waf.libraries.volley.JSendResponse;

import java.util.Locale;

public class BootstrapActivity extends AbstractActivity implements BootstrapActivityInterface {

    /**
     * Applied to the Api only after the server has answered as reachable, just before the token is
     * verified.
     */
    private static final int REQUEST_TIMEOUT = 5000;

    /* Track code */
    private static final String TRACK_SCREEN = "Bootstrap";
    private static final String TAG = "Bootstrap";
    /**
     * Milliseconds passed to Handler.postDelayed, so startUp runs one second after onCreate.
     */
    private static final int DELAY_SPLASH_SCREEN = 1000;
    /**
     * Request code for LoginActivity; onActivityResult handles only this code and ignores any
     * other.
     */
    private static final int REQUEST_CODE_AUTHENTICATION = 1;

    /**
     * Non-null only while the first sync is awaited; the receiver and onDestroy both null it after
     * unregistering, so it is never unregistered twice.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set only when a first sync starts, so onDestroy can dismiss a dialog that is still showing.
     */
    private ProgressDialog mInitialSyncProgress;

    @Override
    protected void onCreateExtended(final Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        // Debug only
        try {
            // Display metrics are only logged here; any exception is swallowed, so this block can
            // never stop the screen from opening.
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics metrics = new DisplayMetrics();

            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                Log.d(TAG, "metrics: " + metrics.toString());
            }
        } catch (final Exception ignored) {
        }

        // The layout must be set before the views below are looked up. The version label combines
        // name and code, so a name of 1.2 with code 34 reads v1.2.34.
        setContentView(R.layout.activity_bootstrap);

        ((TextView) findViewById(R.id.appVersionTextView)).setText(String.format(Locale.getDefault(), "v%s.%d", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        InterfaceUtils.changeIndeterminateColor((ProgressBar) findViewById(R.id.login_progress), ContextCompat.getColor(this, R.color.colorPrimary));

        Log.d(TAG, String.format("display metrics: %s", getResources().getDisplayMetrics().toString()));

        // The Handler is created on the main thread here, so startUp also runs on the main thread
        // once the splash delay has passed.
        new Handler().postDelayed(this::startUp, DELAY_SPLASH_SCREEN);
    }

    /**
     * Start-up is re-entered after a successful login and after an invalid token has been reset.
     * It therefore rereads the token and company name from Preferences on each call instead of
     * caching them.
     */
    private void startUp() {
        final String apiToken = Preferences.getApiToken(this);
        final String companyName = Preferences.getCompanyName(this);

        // An empty token means the user has never logged in or was logged out, so the else branch
        // asks for credentials.
        if (!apiToken.isEmpty()) {
            // The Api singleton needs the token and company before any request, including the
            // reachability check that follows.
            Api.getInstance().setApiToken(apiToken);
            Api.getInstance().setCompanyName(companyName);

            //check if server is reachable, then verify the token
            Api.getInstance().isServerReachableAsynchronous(
                    () -> runOnUiThread(() -> {
                        ((WabApplication) getApplication()).hideOfflineNotification();
                        Api.getInstance().setTimeout(REQUEST_TIMEOUT);
                        Api.getInstance().verifyToken(new VerifyTokenResponseCallback());
                    }),
                    () -> runOnUiThread(() -> {
                        // When the server is unreachable, the token is not checked at all and the
                        // user is sent to MainActivity with the offline notice showing.
                        getWabApplication().showOfflineNotification(); // TODO
                        // just
                        // launch the MainActivity
                        // and let later on the SynchronizationService should make the app work
                        // over more and indicate that sync is active etc
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    })
            );
        } else {
            // The result comes back in onActivityResult under REQUEST_CODE_AUTHENTICATION.
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_AUTHENTICATION);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_AUTHENTICATION:
                // Authentication result
                switch (resultCode) {
                    // LoginActivity has stored a new token, so startUp now takes the token branch.
                    case Activity.RESULT_OK:
                        // Success
                        startUp();
                        break;
                    // Cancelling the login closes the app's entry screen instead of leaving the
                    // user on the splash.
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, "Activity finished");
                        this.finish();
                        break;
                }
                break; // end case REQUEST_CODE_AUTHENTICATION
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that goes before the initial sync has finished stops listening and closes its
        // progress dialog.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mInitialSyncProgress != null) {
            mInitialSyncProgress.dismiss();
        }
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }

    /**
     * Handles the token check. An unauthorized reply resets the user data and restarts start-up.
     * Other failures fall into offline start. Success may register the FCM token before moving on
     * to the initial sync step.
     */
    class VerifyTokenResponseCallback extends ApiResponseAuthorizationCheckCallbackAbstract {

        @Override
        public Activity getActivity() {
            return BootstrapActivity.this;
        }

        @Override
        protected void onApiTokenInvalid(final JSendResponse response) {
            // An invalid token is handled the same way as a failure, using the response's own
            // unauthorized flag to choose between re-login and offline start.
            onFailureAndError(response, response.isUnAuthorized());
        }

        @Override
        protected void onFailureAndError(final JSendResponse response, final boolean isUnAuthorized) {
            Toast.makeText(BootstrapActivity.this, getResources().getString(R.string.bootstrap_unable_to_verify_token), Toast.LENGTH_SHORT).show();

            // Only an unauthorized reply discards local data. Other errors, such as network
            // problems, keep the stored token and data so the app can run offline.
            if (isUnAuthorized) {
                trackEvent("token_invalid");
                // go to login
                getWabApplication().resetDatabaseAndUserInfo();
                // After the reset, startUp reads the token from Preferences again and takes
                // whichever branch that value now selects.
                startUp();
            } else {
                // start in offline mode
                trackEvent("start_in_offline_mode");
                // Offline start still passes through the first-sync check, so a device that has
                // never synced waits for the sync service.
                initialSyncAndLoadMainActivityAndFinish();
            }
        }

        @Override
        public void onSuccess(final JSendResponse response) {
            trackEvent("token_valid");

            // send the FCM token to the API if it was not sent yet, then continue with the initial sync
            if (!Preferences.getIsFcmTokenSentToServer(getActivity())) {
                final String fcmToken = Preferences.getFcmToken(getActivity());
                // With no FCM token stored yet, registration is skipped. The sent flag stays
                // false, so a later start-up tries again.
                if (fcmToken.length() > 0) {
                    trackEvent("send_fcm_token");
                    // we have a token :)
                    Api.getInstance().registerFcmToken(fcmToken, new ApiResponseAuthorizationCheckCallbackAbstract() {

                        @Override
                        public Activity getActivity() {
                            return VerifyTokenResponseCallback.this.getActivity();
                        }

                        @Override
                        protected void onFailureAndError(final JSendResponse response, final boolean isUnAuthorized) {
                            // A failed registration is reported but does not block start-up. The
                            // sent flag stays false, so it is retried on the next launch.
                            WabApplication.captureException(response);
                            trackEvent("sent_fcm_token_failed");
                            // ignore nothing to do right now
                            initialSyncAndLoadMainActivityAndFinish();
                        }

                        @Override
                        public void onSuccess(final JSendResponse response) {
                            trackEvent("sent_fcm_token_success");
                            // The flag is set only after the server accepted the token, which
                            // stops start-up from sending it again.
                            Preferences.setIsFcmTokenSentToServer(getActivity(), true);
                            initialSyncAndLoadMainActivityAndFinish();
                        }
                    });
                } else {
                    initialSyncAndLoadMainActivityAndFinish();
                }
            } else {
                initialSyncAndLoadMainActivityAndFinish();
            }
        }

        /**
         * Replaces the splash with MainActivity; finishing keeps the splash out of the back stack.
         */
        private void startMainActivity() {
            final Intent i = new Intent(BootstrapActivity.this, MainActivity.class);
            BootstrapActivity.this.startActivity(i);
            BootstrapActivity.this.finish();
        }

        @SuppressLint("StaticFieldLeak")
        private void initialSyncAndLoadMainActivityAndFinish() {
            // The task loads the last sync version in the background and continues on the main
            // thread in onPostExecute, where dialogs and activity changes are allowed.
            final Setting.AsyncTaskLoadLastSyncVersion asyncTaskLoadLastSyncVersion = new Setting.AsyncTaskLoadLastSyncVersion() {

                @Override
                protected void onPostExecute(final Integer lastSyncVersion) {
                    super.onPostExecute(lastSyncVersion);
                    // A version of 0 means no sync has completed yet. The app has no data to show,
                    // so the user must wait for the first sync.
                    if (lastSyncVersion == 0) {
                        trackEvent("initial_sync");
                        final ProgressDialog progress = new ProgressDialog(BootstrapActivity.this);
                        progress.setMessage(getString(R.string.loader_initial_syncing));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setIndeterminate(true);
                        progress.show();
                        // Kept in a field so onDestroy can dismiss it if the screen closes before
                        // the sync finishes.
                        mInitialSyncProgress = progress;

                        // on broadcast result
                        mBroadcastReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(final Context context, final Intent intent) {
                                if (intent.getAction() != null) {
                                    switch (intent.getAction()) {
                                        case Constants.BROADCASTS.SYNCHRONIZATION_FINISHED: {
                                            // The receiver unregisters itself on the first finish
                                            // broadcast, so later syncs no longer drive this
                                            // screen. Nulling the field keeps onDestroy from
                                            // unregistering it again.
                                            if (mBroadcastReceiver != null) {
                                                LocalBroadcastManager.getInstance(BootstrapActivity.this).unregisterReceiver(mBroadcastReceiver);
                                                mBroadcastReceiver = null;
                                            }

                                            // Setup me column
                                            getWabApplication().setupMe();

                                            // Stop progress bar
                                            progress.dismiss();

                                            // display message if sync didn't succeed
                                            if (intent.getBooleanExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_SUCCESS, false)) {
                                                // Only an extra that is present and true counts as
                                                // success; a missing extra defaults to failure.
                                                trackEvent("initial_sync", "success");
                                                // all good
                                                startMainActivity();
                                            } else {
                                                trackEvent("initial_sync", "failure");
                                                // an error occurred display an alert
                                                new AlertDialog.Builder(BootstrapActivity.this)
                                                        .setTitle(R.string.core_error)
                                                        .setMessage(R.string.core_initial_sync_failed)
                                                        .setPositiveButton(R.string.core_ok, (dialog, which) -> BootstrapActivity.this.finish()).show();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                        };

                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);

                        // The receiver is registered before the sync service is started below, so
                        // the finish broadcast cannot be sent before anyone is listening.
                        LocalBroadcastManager.getInstance(BootstrapActivity.this).registerReceiver(mBroadcastReceiver, intentFilter);
                    } else {
                        // Once a sync has completed before, MainActivity opens at once and syncing
                        // continues in the background.
                        startMainActivity();
                    }
                    // The service starts on both paths; only the first-sync path waits for its
                    // broadcast.
                    getWabApplication().startSynchronizationService();
                }
            };
            // The activity is passed as the task's argument, presumably for the database access
            // that reads the stored version.
            asyncTaskLoadLastSyncVersion.execute(BootstrapActivity.this);
        }
    }
}
