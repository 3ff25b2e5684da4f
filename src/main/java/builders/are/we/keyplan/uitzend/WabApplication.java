/*
 * Application class that connects the app's startup and login state. onCreate sets up Stetho and
 * vector support and builds a receiver for the new-database-version broadcast. On entering the
 * foreground, the app registers that receiver, copies the API token and company name from
 * Preferences into the Api singleton, reloads the current user and starts synchronization when
 * logged in. Going to the background or being destroyed unregisters the receiver. The current user
 * is loaded by the stored user ID, and a ME_UPDATED local broadcast goes out whenever it changes.
 */
package builders.are.we.keyplan.uitzend;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProvider;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.service.SynchronizationService;
import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.libraries.utils.LocaleUtils;

import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class WabApplication extends AbstractWabApplication<User> {

    /**
     * Created once in onCreate and registered only while the app is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Stetho.initializeWithDefaults(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Reusing one instance lets each unregister call match the object that was registered.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null) {
                        // A replaced database can make the cached user stale, so setupMe reloads
                        // it from the new data.
                        if (intent.getAction().equals(Constants.BROADCASTS.NEW_DATABASE_VERSION)) {
                            AbstractWabApplication.logToast("Database updated");
                            setupMe();
                        }
                    }
                }
            };
        }

        Log.d(TAG, "Application created");
    }

    @Override
    protected Class<?> getBuildConfig() {
        return BuildConfig.class;
    }

    @Override
    protected Tracker createGoogleAnalyticsTracker() {
        GoogleAnalytics.getInstance(this);
        return null;
    }

    /**
     * A value is copied into Api only when Api lacks it and the stored value is non-empty. The
     * message lists what was copied, so copying both gives "API token set - Company set"; the log
     * line also holds a stack trace showing who called.
     */
    public void loadApiTokenAndCompanyNameWhenNotSet() {
        StringBuilder written = new StringBuilder();

        if (!Api.getInstance().isApiTokenSet()) {
            String apiToken = Preferences.getApiToken(this);
            if (!apiToken.isEmpty()) {
                Api.getInstance().setApiToken(apiToken);
                written.append("API token set");
            }
        }

        if (!Api.getInstance().isCompanyNameSet()) {
            String companyName = Preferences.getCompanyName(this);
            if (!companyName.isEmpty()) {
                Api.getInstance().setCompanyName(companyName);
                // The separator is added only when the token part was already written.
                if (written.length() > 0) {
                    written.append(" - ");
                }

                written.append("Company set");
            }
        }

        if (written.length() > 0) {
            logToast(written.toString());
            Log.d(TAG, String.format("%1$s - %2$s", written.toString(), Log.getStackTraceString(new Throwable())));
        }
    }

    /**
     * Synchronized so that concurrent callers, such as the receiver and getMe, cannot interleave
     * the compare and the set. An update happens when the user appears, disappears or differs by
     * equals. When both are null, nothing is set and no broadcast is sent.
     */
    public synchronized void setupMe() {
        User me = super.getMe();
        User newMe = User.getById(this, Preferences.getUserId(this));
        boolean needUpdate = false;

        if (me == null && newMe != null
                || me != null && newMe == null
                || me != null && !me.equals(newMe)) {
            needUpdate = true;
        }

        if (needUpdate) {
            setMe(newMe);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.BROADCASTS.ME_UPDATED));
        }
    }

    /**
     * With force false, the service is skipped when a running service has its class name; with
     * force true, it is started regardless.
     */
    public void startSynchronizationService(boolean force) {
        boolean start = true;

        if (!force && isServiceRunning(SynchronizationService.class.getName())) {
            start = false;
            Log.d(TAG, "Not starting synchronizationService, it's already running");
        }

        if (start) {
            Log.d(TAG, "Starting synchronizationService");
            SynchronizationService.start(this);
        }
    }

    public void startSynchronizationService() {
        startSynchronizationService(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs before the superclass handles the resume, so the token and company are already in
        // Api.
        loadApiTokenAndCompanyNameWhenNotSet();

        super.onActivityResumed(activity);
    }

    @Override
    protected void applicationWillEnterForeground() {
        super.applicationWillEnterForeground();

        // Pairs with the unregister calls in applicationDidEnterBackground and
        // applicationDidDestroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.BROADCASTS.NEW_DATABASE_VERSION));

        // The token is loaded before setupMe and before the check below, so both steps see the
        // restored login.
        loadApiTokenAndCompanyNameWhenNotSet();
        setupMe();

        // getMe calls setupMe again if the user is still null, so synchronization starts only once
        // both a token and a user exist.
        if (Api.getInstance().isApiTokenSet() && getMe() != null) {
            logToast("applicationWillEnterForeground: and api token set and me not null");
            startSynchronizationService(false);
        }
    }

    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();

        // registered in applicationWillEnterForeground
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void applicationDidDestroyed() {
        super.applicationDidDestroyed();

        // registered in applicationWillEnterForeground
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public void resetDatabase() {
        // The reset is triggered by querying the reset URI on the content provider; the cursor is
        // never read, only closed.
        Cursor cursor = getContentResolver().query(WabContentProvider.CONTENT_URI_RESET, null, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The in-memory token is cleared as well, and because the stored token is now empty,
     * loadApiTokenAndCompanyNameWhenNotSet has nothing to restore.
     */
    public void resetDatabaseAndUserInfo() {
        resetDatabase();
        Preferences.resetUserInfo(this);
        Api.getInstance().setApiToken(null);
    }

    /**
     * Returns the current user; when it has not been set yet, setupMe() is called first.
     *
     * @return User
     */
    @Override
    public User getMe() {
        if (super.getMe() == null) {
            setupMe();
        }

        return super.getMe();
    }

    /**
     * Tapping the notification opens MainActivity, and the retry action starts
     * SynchronizationService. FLAG_CANCEL_CURRENT replaces older pending intents. Because the ID
     * is fixed, a repeat call updates the one notification instead of adding another.
     */
    public void showOfflineNotification() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        PendingIntent pOpenApp = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pSynchronizeService = PendingIntent.getService(this, 12345, new Intent(this, SynchronizationService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // setOnlyAlertOnce keeps updates to an already shown notification silent, and the action
        // icon is chosen by whether the SDK level is at least LOLLIPOP.
        builder.setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_offline_mode_message)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.error))
                .setContentTitle(getString(R.string.notification_offline_mode_title))
                .setContentText(getString(R.string.notification_offline_mode_message_short))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setOnlyAlertOnce(true)
                .setContentIntent(pOpenApp)
                .addAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_refresh_white_24dp : R.drawable.ic_notification_sync, getString(R.string.notification_offline_mode_action_retry), pSynchronizeService);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case nothing is shown.
        if (notificationManager != null) {
            notificationManager.notify(Constants.NOTIFICATIONS.OFFLINE_MODE, builder.build());
        }
    }

    public void hideOfflineNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(Constants.NOTIFICATIONS.OFFLINE_MODE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The stored language is applied before super.attachBaseContext, so resources resolve in
        // that language; it is read from base because the application's own context is not
        // attached yet.
        base = LocaleUtils.adjustLanguageToBaseContext(base, Preferences.getLanguage(base));
        super.attachBaseContext(base);
    }

    public static String getContentProviderAuthority() {
        // Gives "builders.are.we.keyplan.uitzend.contentprovider" for this build's application ID.
        return BuildConfig.APPLICATION_ID + ".contentprovider";
    }
}
