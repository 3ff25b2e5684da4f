/*
 * Drives the app in Robolectric against the test server to check synchronization, offline
 * handling, forced sign-in after a 401, a server time-zone change, the language switch and toast
 * logging. Each test signs in with logIn, changes rows on the device or on the server, then starts
 * the synchronization service and waits on local broadcasts gathered by listen. syncAndWait is the
 * shared step: it registers for the started and finished broadcasts before starting the service,
 * so neither can be missed, and returns the stored sync version. Another user's edits reach the
 * server through serverSidePush, a plain HTTP PUT that bypasses the app. The inherited server
 * field outlives a test, so the @After hook turns acceptance back on.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static builders.are.we.keyplan.uitzend.jobs.SessionTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.activity.LoginActivity;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTaskType;
import builders.are.we.keyplan.uitzend.model.TmTaskTimeRegistration;
import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.libraries.PreferencesAbstract;
import builders.are.we.waf.libraries.volley.JSendResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.jakewharton.processphoenix.ProcessPhoenix;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** J25 synchronize, J26 offline mode, J27 forced re-login / time zone, J28 language, J29 toast logging. */
public class SyncTest extends AppTestBase {

    /**
     * The offline test makes the server refuse requests. Restoring acceptance after every test
     * keeps the next test from starting against a refusing server, even when a test fails before
     * it switches acceptance back itself.
     */
    @After
    public void acceptAgain() throws Exception {
        server.setAccepting(true);
    }

    /** J25: local new, changed and deleted rows and a new photo go up; server changes come down. */
    @Test
    public void synchronizationPushesAndPulls() throws Exception {
        MainActivity main = logIn("manager", "manager123");
        WabApplication app = (WabApplication) main.getApplication();
        User me = app.getMe();

        // Builds a task only on the device. setNewId gives it a local id, which the assertion
        // below expects to be negative until the synchronization replaces it with a server id.
        TmTask task = new TmTask();
        task.setNewId();
        task.setRmDepartmentId(1);
        task.setPmObjectId(5);
        task.setRmEmployeeId(1);
        task.setTitle("Bleed the radiators");
        task.setDetails("Air in the system");
        task.setCreatedUserId(me.getId());
        // Task type 3 is linked through insertWithRelatedTaskTypes, so the push must also carry
        // the link row. That row is checked afterwards against the server's TaskTaskType table.
        ArrayList<TmTaskType> types = new ArrayList<>();
        types.add(TmTaskType.getById(app, 3));
        task.insertWithRelatedTaskTypes(app.getContentResolver(), types);
        int localId = task.getTmTaskId();
        assertTrue(localId < 0);

        // The photo file sits in the app's private photos directory and its row points at the
        // still-local task id. After the run the file must be gone and the local row must carry
        // the server's url.
        File photo = new File(app.getDir("photos", Context.MODE_PRIVATE), "local.jpg");
        Files.copy(Paths.get("stubs/files/photo.jpg"), photo.toPath());
        TmPhoto tmPhoto = new TmPhoto();
        tmPhoto.setTmTaskId(localId);
        tmPhoto.setIsDeployed("1");
        tmPhoto.setName(photo.getName());
        tmPhoto.setUrl(photo.getPath());
        tmPhoto.insert();

        // Task 2 is changed and gets a running timer, and task 4 is deleted, all on the device.
        // Together with the new task, these cover the insert, update and delete parts of the push.
        TmTask changed = TmTask.getById(app, 2);
        changed.setTitle("Exit sign replaced");
        changed.update();
        TmTaskTimeRegistration.startTimerForCurrentUserByTask(me, changed);
        TmTask.getById(app, 4).delete();
        // These two edits are made on the server as another user, so the pull must bring task 1's
        // new title and remove task 8.
        serverSideChange(1, "Boiler pressure checked on site");
        serverSidePush("{\"insert\":{},\"update\":{},\"delete\":{\"Task\":[8]}}");

        // true requires a successful run that shows its ongoing notification. The returned version
        // is compared with the server's version at the end.
        int version = syncAndWait(true);

        // The server picks the pushed task's id, so the task is found by its title instead.
        int serverId = server.rows(COMPANY, "Task").stream().filter(row -> row.get("title").getAsString().equals("Bleed the radiators"))
                .findFirst().get().get("tm_task_id").getAsInt();
        // The negative local id must be gone rather than kept beside the server copy, or the task
        // would exist twice on the device.
        assertNull(TmTask.getById(app, localId));
        TmTask pushed = TmTask.getById(app, serverId);
        assertFalse(pushed.getIsNew());
        List<TmTaskTaskType> links = TmTaskTaskType.createMany(app.getContentResolver().query(
                WabContentProviderInfo.CONTENT_URI_TM_TASK_TASK_TYPE, null, "TmTaskTaskType.tm_task_id = ?", new String[] {String.valueOf(serverId)}, null));
        assertEquals(1, links.size());
        JsonObject serverLink = server.findRow(COMPANY, "TaskTaskType", links.get(0).getTmTaskTaskTypeId());
        assertEquals(serverId, serverLink.get("tm_task_id").getAsInt());
        assertEquals(3, serverLink.get("tm_task_type_id").getAsInt());

        assertEquals("Exit sign replaced", server.findRow(COMPANY, "Task", 2).get("title").getAsString());
        assertTrue(server.rows(COMPANY, "TaskTimeRegistration").stream().anyMatch(row -> row.get("tm_task_id").getAsInt() == 2
                && row.get("user_id").getAsInt() == 1));
        // No time registration may keep a negative, device-only id once the push is done.
        assertEquals(0, count(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, "TmTaskTimeRegistration._id < 0"));
        assertNull(server.findRow(COMPANY, "Task", 4));
        assertNull(TmTask.getById(app, 4));

        JsonObject serverPhoto = server.rows(COMPANY, "Photo").stream().filter(row -> row.get("tm_task_id").getAsInt() == serverId)
                .findFirst().get();
        assertFalse(photo.exists());
        List<TmPhoto> photos = TmPhoto.createMany(app.getContentResolver().query(
                WabContentProviderInfo.CONTENT_URI_TM_PHOTO, null, "TmPhoto.tm_task_id = ?", new String[] {String.valueOf(serverId)}, null));
        assertEquals(1, photos.size());
        assertEquals(serverPhoto.get("url").getAsString(), photos.get(0).getUrl());

        // The pull side: task 1 carries the other user's title and task 8 is gone.
        assertEquals("Boiler pressure checked on site", TmTask.getById(app, 1).getTitle());
        assertNull(TmTask.getById(app, 8));
        // The pulled changes bring the stored sync version up to the server's current one.
        assertEquals(server.getVersion(COMPANY), version);
        assertEquals("Europe/Amsterdam", Preferences.getCompanyTimeZone(app));
    }

    /** J26: offline, the synchronization shows the offline notification and keeps the local change; Retry sends it. */
    @Test
    public void offlineNotificationRetriesTheSynchronization() throws Exception {
        logIn("manager", "manager123");
        server.setAccepting(false);
        TmTask changed = TmTask.getById(app(), 2);
        changed.setTitle("Exit sign replaced");
        changed.update();
        // Registered before the run, so the single unreachable broadcast is caught.
        List<Intent> unreachable = listen(Constants.BROADCASTS.SERVER_UNREACHABLE);
        // false also skips waiting for the ongoing notification, which a run that cannot reach the
        // server is not expected to show.
        syncAndWait(false);
        assertEquals(1, unreachable.size());
        Notification offline = notification(Constants.NOTIFICATIONS.OFFLINE_MODE);
        assertNotNull(offline);
        assertEquals(app().getString(R.string.notification_offline_mode_title), shadowOf(offline).getContentTitle().toString());

        server.setAccepting(true);
        List<Intent> finished = listen(Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);
        // Sending the first action's pending intent does what tapping Retry does. The finished
        // listener was registered just before, so its broadcast is not missed.
        offline.actions[0].actionIntent.send();
        // Only a finished broadcast with the success extra set ends this wait. A failed retry's
        // broadcast does not.
        platform.waitFor("the retried synchronization", () -> finished.stream()
                .anyMatch(intent -> intent.getBooleanExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_SUCCESS, false)));
        // After a successful retry, the offline notification is removed, the title is on the
        // server and the local row is no longer marked modified.
        assertNull(notification(Constants.NOTIFICATIONS.OFFLINE_MODE));
        assertEquals("Exit sign replaced", server.findRow(COMPANY, "Task", 2).get("title").getAsString());
        assertFalse(TmTask.getById(app(), 2).getIsModified());
    }

    /** J27: a 401 during a synchronization asks to sign in again and wipes the data. */
    @Test
    public void unauthorizedSynchronizationLeadsToLogin() throws Exception {
        MainActivity main = logIn("manager", "manager123");
        // server.reset is what makes the synchronization's request come back unauthorized in this
        // test.
        server.reset();
        ((WabApplication) app()).startSynchronizationService();
        // The session-expired dialog must be confirmed before the app moves on to the login
        // screen.
        Dialog dialog = waitForDialog(app().getString(R.string.core_session_expired_message));
        SessionTest.pressOk(dialog);

        platform.waitForActivity(LoginActivity.class);
        // The old main activity must be destroyed, not left under the login screen.
        assertTrue(main.isDestroyed());
        SessionTest.assertSessionWiped();
    }

    /** J27: a 401 whose body has no code still counts as unauthorized, and reporting it masks even a short token. */
    @Test
    public void aRefusalWithoutACodeInItsBodyIsUnauthorizedAndReported() {
        // A 401 response whose JSend body has null data, so there is no code to read.
        // isUnAuthorized must treat it as unauthorized by its status.
        NetworkResponse refusal = new NetworkResponse(401, "{\"status\":\"fail\",\"data\":null}".getBytes(StandardCharsets.UTF_8), Collections.emptyMap(), false);
        // The Authorization value is only a few characters long. captureException has no assertion
        // after it: the test passes as long as reporting the response does not throw.
        JSendResponse response = new JSendResponse(new VolleyError(refusal), Request.Method.GET, server.getBaseUrl() + "verifyToken",
                Collections.singletonMap("Authorization", "Token abc"));
        assertTrue(response.isUnAuthorized());
        WabApplication.captureException(response);
    }

    /** J27: a new time zone on the stand-in starts over with a fresh database. */
    @Test
    public void newTimeZoneStartsAFreshDatabase() throws Exception {
        MainActivity main = logIn("manager", "manager123");
        // Changing the company's zone on the server is what the next synchronization must notice.
        server.setTimeZone(COMPANY, "America/New_York");
        ((WabApplication) app()).startSynchronizationService();
        Dialog dialog = waitForDialog(app().getString(R.string.core_server_timezone_changed));
        SessionTest.pressOk(dialog);

        // After OK, the initial-syncing loader shows before a new main activity appears, so the
        // data is loaded anew.
        waitForDialog(app().getString(R.string.loader_initial_syncing));
        MainActivity fresh = platform.waitForActivity(MainActivity.class);
        // The new screen must be a different instance, and the old one must be destroyed.
        assertTrue(fresh != main && main.isDestroyed());
        assertEquals("America/New_York", Preferences.getCompanyTimeZone(app()));
        // The fresh database has caught up with the server's current version, and the drawer shows
        // the new zone.
        assertEquals(server.getVersion(COMPANY), Setting.getLastSyncVersion(app()));
        assertEquals("America/New_York", ((TextView) fresh.findViewById(R.id.timeZoneTextView)).getText().toString());
    }

    /** J28: nine taps on the user name switch to Dutch and restart; nine more switch back. */
    @Test
    @Config(shadows = ShadowProcessPhoenix.class)
    public void nineTapsOnTheNameSwitchTheLanguage() {
        // Under the shadow, triggerRebirth only records its intents. switchLanguageAndRestart then
        // relaunches from them on a new Platform.
        Platform dutch = switchLanguageAndRestart(platform, logIn("manager", "manager123"));
        MainActivity main = dutch.waitForActivity(MainActivity.class);
        assertEquals("nl", Preferences.getLanguage(app()));
        assertTrue(Platform.visibleTexts(main).contains("Mijn taken"));

        // The second switch runs on the reborn platform and its main activity, because the first
        // platform's screens were ended.
        main = switchLanguageAndRestart(dutch, main).waitForActivity(MainActivity.class);
        assertEquals("default", Preferences.getLanguage(app()));
        assertTrue(Platform.visibleTexts(main).contains("My tasks"));
    }

    /** J29: nine taps on the app name switch toast logging; while on, the log shows as toasts. */
    @Test
    public void nineTapsOnTheAppNameToggleToastLogging() throws Exception {
        MainActivity main = logIn("manager", "manager123");
        // The app name is in the navigation drawer's first header view, not in the activity's own
        // layout.
        View appName = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.appName);
        tap(platform, appName, 9);
        assertEquals("Toast logging is now ENABLED", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesAbstract.getToastLoggingEnabled(app()));

        serverSideChange(1, "Boiler pressure checked on site");
        syncAndWait(true);
        // With logging on, a synchronization that changes the database shows its log line as a
        // toast.
        platform.waitFor("the log toast", () -> ShadowToast.showedToast("Database updated"));

        tap(platform, appName, 9);
        assertEquals("Toast logging is now DISABLED", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesAbstract.getToastLoggingEnabled(app()));
        // The count is taken after the disabled message, so any further toast would come from
        // logging.
        int toasts = ShadowToast.shownToastCount();
        serverSideChange(1, "Boiler pressure checked again");
        syncAndWait(true);
        // Lets the platform run on for a while, so a late toast would have time to show before the
        // count is compared.
        platform.runFor(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ---------------------------------------------------------------- helpers

    /** Records the restart intents instead of starting the phoenix activity, which ends the process (and here the JVM). */
    @Implements(ProcessPhoenix.class)
    public static class ShadowProcessPhoenix {
        /**
         * triggerRebirth sets this, and switchLanguageAndRestart clears it before each switch. A
         * non-null value therefore means a new rebirth request.
         */
        static Intent[] restartIntents;

        @Implementation
        protected static void triggerRebirth(Context context, Intent... nextIntents) {
            restartIntents = nextIntents;
        }
    }

    /**
     * Taps the user name nine times; once the app asked for its rebirth, the phoenix activity must
     * resolve from the manifest, and the app starts anew from the restart intent, as a new process.
     */
    private static Platform switchLanguageAndRestart(Platform on, MainActivity main) {
        ShadowProcessPhoenix.restartIntents = null;
        tap(on, main.findViewById(R.id.nav_view).findViewById(R.id.navigationUserTextView), 9);
        // The taps may need several steps before the rebirth call happens, so the test waits for
        // it.
        on.waitFor("the rebirth", () -> ShadowProcessPhoenix.restartIntents != null);
        // Resolving the phoenix activity through the package manager checks that the manifest
        // declares it in its own ':phoenix' process.
        ResolveInfo phoenix = app().getPackageManager().resolveActivity(new Intent(app(), ProcessPhoenix.class), 0);
        assertNotNull("the phoenix activity in the manifest", phoenix);
        assertEquals(app().getPackageName() + ":phoenix", phoenix.activityInfo.processName);
        assertEquals(1, ShadowProcessPhoenix.restartIntents.length);
        // The old screens are ended and forgetProcessStatics is called before a new Platform
        // launches the single restart intent. This way the reborn app does not reuse the previous
        // run's screens.
        SessionTest.endScreens(on);
        forgetProcessStatics();
        Platform reborn = new Platform();
        reborn.launch(ShadowProcessPhoenix.restartIntents[0]);
        return reborn;
    }

    /**
     * performClick runs each tap at once. The single step afterwards runs whatever the taps posted
     * to the main looper.
     */
    private static void tap(Platform on, View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
        on.step();
    }

    private Dialog waitForDialog(String message) {
        return SessionTest.waitForDialog(platform, message);
    }

    /**
     * Starts the synchronization as the app does and waits for its finished broadcast; a run that
     * reaches the stand-in shows its ongoing notification until then (it waits for its answers,
     * which Volley hands over on the main looper). Answers the stored version.
     */
    private int syncAndWait(boolean expectSuccess) throws Exception {
        // Registered before the service starts, so the started broadcast cannot be missed. It must
        // be the first of exactly two.
        List<Intent> broadcasts = listen(Constants.BROADCASTS.SYNCHRONIZATION_STARTED, Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);
        ((WabApplication) app()).startSynchronizationService();
        platform.step();
        // A run expected to succeed must show notification id 1, which the assertion message names
        // as the ongoing synchronization notification, within ten seconds of real time. The loop
        // only sleeps and never steps the main looper, so the run cannot get its answers and
        // remove that notification before it is seen.
        long end = System.currentTimeMillis() + 10000;
        while (expectSuccess && notification(1) == null) {
            assertTrue("the ongoing synchronization notification", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        platform.waitFor("the finished broadcast", () -> broadcasts.size() == 2);
        assertEquals(Constants.BROADCASTS.SYNCHRONIZATION_STARTED, broadcasts.get(0).getAction());
        Intent finished = broadcasts.get(1);
        // Both broadcasts must carry the same synchronization id. The defaults differ, 0 and 1, so
        // a missing extra on either side fails the check.
        assertEquals(broadcasts.get(0).getLongExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, 0),
                finished.getLongExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, 1));
        // The default is the opposite of the expected value, so a missing success extra fails as
        // well.
        assertEquals(expectSuccess, finished.getBooleanExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_SUCCESS, !expectSuccess));
        // Once the run has finished, the ongoing notification must be gone, whether the run
        // succeeded or not.
        assertNull(notification(1));
        return Setting.getLastSyncVersion(app());
    }

    private static List<Intent> listen(String... actions) {
        // Synchronized, because the receiver fills the list while the waits read it.
        List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Package-visible so other tests can read a posted notification by id. The Robolectric shadow
     * gives null when nothing is posted under that id.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Counts the provider rows that match a raw where clause. The cursor is closed by
     * try-with-resources.
     */
    private static int count(Uri uri, String where) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    /** Another user changes the task's title on the stand-in. */
    private static void serverSideChange(int taskId, String title) throws Exception {
        // Builds a push with one updated Task row and empty insert and delete sections. The title
        // is spliced in as is, so it must not contain a double quote or a backslash.
        serverSidePush("{\"insert\":{},\"update\":{\"Task\":[{\"tm_task_id\":" + taskId + ",\"title\":\"" + title + "\"}]},\"delete\":{}}");
    }

    /** Another user's push to the stand-in. */
    private static void serverSidePush(String body) throws Exception {
        // PUTs the body to the synchronization endpoint with a token the server creates for the
        // employee user, so the change comes from a different user than the signed-in manager. The
        // server must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "synchronization").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Token " + server.createToken(COMPANY, "employee", "employee123"));
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
