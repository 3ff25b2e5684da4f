/*
 * Exercises the session's lifetime against the test server: the first login with its initial
 * synchronization, and later starts that reuse the token, find it refused or find the server down.
 * It also covers login field errors, push-token registration, the drawer's account info, logout
 * and leaving with back. relaunch ends a Platform's screens and starts a new one to model a
 * restart. Package-static helpers such as pressOk and logIn are shared with other job tests.
 * Dialogs are found as ShadowDialog's latest one and matched by a shown text in their views.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.BootstrapActivity;
import builders.are.we.keyplan.uitzend.activity.LoginActivity;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start / restore, J2 log in, J3 push token, J8 account info, J30 log out, J31 leave. */
public class SessionTest extends AppTestBase {

    /**
     * Tests that stop the server leave it refusing connections, so acceptance is restored after
     * each one.
     */
    @After
    public void acceptAgain() throws Exception {
        server.setAccepting(true);
    }

    @Test
    public void startWithoutTokenShowsTheLoginForm() {
        platform.launch();
        assertEquals("v1.3.20", ((TextView) platform.top().findViewById(R.id.appVersionTextView)).getText().toString());

        LoginActivity login = platform.waitForActivity(LoginActivity.class);
        assertTrue(login.findViewById(R.id.companyNameEditText) instanceof EditText);
        assertTrue(login.findViewById(R.id.username).isShown());
        assertTrue(login.findViewById(R.id.password).isShown());
        assertTrue(Platform.visibleTexts(login).contains(login.getString(R.string.action_sign_in)));
    }

    /** J1, J2: the first start syncs behind the dialog; a later start opens the lists at once. */
    @Test
    public void loginSyncsFirstAndALaterStartOpensMainAtOnce() throws Exception {
        typeLogin(COMPANY, "manager", "manager123").findViewById(R.id.sign_in_button).performClick();
        // The first login syncs behind a ProgressDialog, which must be closed when main shows; the
        // stored sync version must then match the server's.
        assertTrue(waitForDialog(platform, app().getString(R.string.loader_initial_syncing)) instanceof ProgressDialog);
        MainActivity main = platform.waitForActivity(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, Preferences.getUserId(app()));
        assertTrue(serverAccepts(Preferences.getApiToken(app())));
        assertEquals(server.getVersion(COMPANY), Setting.getLastSyncVersion(app()));
        platform.waitFor("the lists", () -> Platform.visibleTexts(main).contains("Emergency light out at loading dock"));

        // Equal dialog counts before and after the relaunch show that the later start opened no
        // sync dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Platform later = relaunch(platform);
        MainActivity again = later.waitForActivity(MainActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        later.waitFor("the lists", () -> Platform.visibleTexts(again).contains("Emergency light out at loading dock"));
    }

    /** J1: a token the stand-in refuses wipes the user and shows the login screen. */
    @Test
    public void refusedTokenAtStartLeadsToLogin() throws Exception {
        logIn("manager", "manager123");
        // After the reset the server no longer takes the stored token, so the next start must wipe
        // the session.
        server.reset();

        Platform later = relaunch(platform);
        later.waitForActivity(LoginActivity.class);
        assertSessionWiped();
    }

    /** J1, J26: a stand-in that is not running gives the offline notification and the lists. */
    @Test
    public void unreachableServerAtStartOpensMainOffline() throws Exception {
        logIn("manager", "manager123");
        // With the server refusing connections, the restart must still open the lists from local
        // data and post the offline notification.
        server.setAccepting(false);

        Platform later = relaunch(platform);
        MainActivity main = later.waitForActivity(MainActivity.class);
        later.waitFor("the offline notification", () -> SyncTest.notification(Constants.NOTIFICATIONS.OFFLINE_MODE) != null);
        later.waitFor("the lists", () -> Platform.visibleTexts(main).contains("Emergency light out at loading dock"));
    }

    /** J1: a first synchronization that fails shows the error, and its OK closes the app. */
    @Test
    public void failedInitialSyncShowsTheError() throws Exception {
        typeLogin(COMPANY, "manager", "manager123").findViewById(R.id.sign_in_button).performClick();
        platform.waitFor("the login to finish", () -> platform.top() instanceof BootstrapActivity);
        // Only Platform.step hands the started synchronization over; it waits until the stand-in stops.
        String syncing = app().getString(R.string.loader_initial_syncing);
        // Idles the main looper in 50 ms steps, for at most 20 s of real time, until the sync
        // dialog shows; the server stops only then, so the failure lands in the initial
        // synchronization rather than the login.
        for (long end = System.currentTimeMillis() + 20000; !latestDialogShows(syncing); Thread.sleep(5)) {
            assertTrue("the initial-sync dialog", System.currentTimeMillis() < end);
            shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
        server.setAccepting(false);

        Dialog error = waitForDialog(platform, app().getString(R.string.core_initial_sync_failed));
        pressOk(error);
        // OK on the error closes every screen, which leaves no top activity.
        platform.waitFor("the app to close", () -> platform.top() == null);
    }

    /** J1: a bootstrap screen that goes during the first synchronization lets go of its dialog and opens no lists. */
    @Test
    public void bootstrapGoneDuringTheInitialSyncLetsGoOfItsDialog() throws Exception {
        typeLogin(COMPANY, "manager", "manager123").findViewById(R.id.sign_in_button).performClick();
        platform.waitFor("the login to finish", () -> platform.top() instanceof BootstrapActivity);
        Activity bootstrap = platform.top();
        String syncing = app().getString(R.string.loader_initial_syncing);
        for (long end = System.currentTimeMillis() + 20000; !latestDialogShows(syncing); Thread.sleep(5)) {
            assertTrue("the initial-sync dialog", System.currentTimeMillis() < end);
            shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
        Dialog progress = ShadowDialog.getLatestDialog();

        // Finishing the bootstrap screen must dismiss its progress dialog. Stopping the service
        // and running 200 ms then checks that MainActivity was never reached.
        bootstrap.finish();
        platform.step();
        assertFalse(progress.isShowing());
        platform.stopSynchronizationService();
        platform.runFor(200);
        assertFalse(platform.reached.stream().anyMatch(MainActivity.class::isInstance));
    }

    /** J2: the field checks, the stand-in's 401 answers on their fields and the unable-to-connect dialog. */
    @Test
    public void loginErrorsShowOnTheirFields() throws Exception {
        // "ma" fails the local username check and the empty password the required check, each
        // shown on its own field.
        LoginActivity login = typeLogin(COMPANY, "ma", "");
        login.findViewById(R.id.sign_in_button).performClick();
        TextInputLayout username = login.findViewById(R.id.usernameTextInputLayout);
        TextInputLayout password = login.findViewById(R.id.passwordTextInputLayout);
        TextInputLayout company = login.findViewById(R.id.companyNameTextInputLayout);
        assertEquals(login.getString(R.string.error_invalid_username), username.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // A wrong password gets its error on the password field and clears the earlier username
        // error.
        fillLogin(login, COMPANY, "manager", "wrong-password").findViewById(R.id.sign_in_button).performClick();
        assertNull(username.getError());
        platform.waitFor("the password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());

        // An unknown company moves the error to the company field and clears the password error.
        fillLogin(login, "nosuchcompany", "manager", "manager123").findViewById(R.id.sign_in_button).performClick();
        platform.waitFor("the company error", () -> company.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_company_name), company.getError().toString());
        assertNull(password.getError());

        // With the server down, the unable-to-connect dialog shows, no token is stored and sign-in
        // stays enabled for a retry.
        server.setAccepting(false);
        fillLogin(login, COMPANY, "manager", "manager123").findViewById(R.id.sign_in_button).performClick();
        waitForDialog(platform, login.getString(R.string.message_unable_to_connect));
        assertEquals("", Preferences.getApiToken(app()));
        assertTrue(platform.top() == login && login.findViewById(R.id.sign_in_button).isEnabled());
    }

    /** J3: a stored push token goes to the stand-in at startup and is marked sent. */
    @Test
    public void storedPushTokenIsRegistered() {
        // Stored before login so that the startup registration finds it.
        Preferences.setFcmToken(app(), "push-token-1");
        logIn("manager", "manager123");

        JsonObject registration = server.getPushToken(COMPANY, 1);
        assertNotNull(registration);
        assertEquals("push-token-1", registration.get("token").getAsString());
        assertEquals("google_firebase_cloud_messaging_provider", registration.get("provider").getAsString());
        assertTrue(Preferences.getIsFcmTokenSentToServer(app()));
    }

    /** J8: the drawer shows the account of the synchronized user. */
    @Test
    public void drawerShowsAccountInfo() {
        MainActivity main = logIn("manager", "manager123");
        NavigationView navigation = main.findViewById(R.id.nav_view);
        View header = navigation.getHeaderView(0);
        // The database version text fills in only after sync, so it is polled.
        platform.waitFor("the database version", () -> text(main, R.id.databaseVersionTextView).equals("v" + server.getVersion(COMPANY)));
        assertEquals("Marieke de Vries", text(header, R.id.navigationUserTextView));
        assertEquals(View.VISIBLE, header.findViewById(R.id.navigationIsManagerImageView).getVisibility());
        assertEquals("Technical service", text(header, R.id.navigationDepartmentTextView));
        assertEquals("Europe/Amsterdam", text(main, R.id.timeZoneTextView));
        assertEquals("v1.3.20", text(main, R.id.appVersionTextView));
    }

    /** J30: logging out ends the session on the stand-in, wipes the data and shows the login screen. */
    @Test
    public void logoutWipesTheSession() throws Exception {
        MainActivity main = logIn("manager", "manager123");
        String token = Preferences.getApiToken(app());
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's handler without opening the drawer.
        navigation.getMenu().performIdentifierAction(R.id.nav_logout, 0);

        platform.waitForActivity(LoginActivity.class);
        // Refusing the old token shows the logout ended it on the server, not only locally.
        assertFalse(serverAccepts(token));
        assertSessionWiped();

        // The next user sees their own account, not the one logged out.
        MainActivity next = logIn(platform, "employee", "employee123");
        View header = ((NavigationView) next.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Jeroen Bakker", text(header, R.id.navigationUserTextView));
        assertEquals(View.GONE, header.findViewById(R.id.navigationIsManagerImageView).getVisibility());
        assertEquals("Facilities, Technical service", text(header, R.id.navigationDepartmentTextView));
    }

    /** J31: back twice on the login or main screen warns, then closes the app. */
    @Test
    public void backTwiceLeavesTheApp() {
        platform.launch();
        platform.waitForActivity(LoginActivity.class);
        // The first back only shows the notice toast, and the second closes the app.
        platform.pressBack();
        assertEquals(app().getString(R.string.close_application_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(platform.top() instanceof LoginActivity);
        platform.pressBack();
        platform.waitFor("the app to close", () -> platform.top() == null);

        Platform again = new Platform();
        MainActivity main = logIn(again, "manager", "manager123");
        // Clearing toasts stops the earlier notice from satisfying the next check.
        ShadowToast.reset();
        again.pressBack();
        assertEquals(app().getString(R.string.close_application_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        again.pressBack();
        again.waitFor("the app to close", () -> again.top() == null);
    }

    // ---------------------------------------------------------------- helpers

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks the positive button of an AppCompat AlertDialog; any other dialog type fails the
     * cast.
     */
    static void pressOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs in on the login screen that shows, or that a launch shows. */
    static MainActivity logIn(Platform on, String username, String password) {
        // Launches only when no login screen is on top, so this also works right after a logout.
        if (!(on.top() instanceof LoginActivity)) {
            on.launch();
        }
        LoginActivity login = fillLogin(on.waitForActivity(LoginActivity.class), COMPANY, username, password);
        login.findViewById(R.id.sign_in_button).performClick();
        return on.waitForActivity(MainActivity.class);
    }

    /** Ends the running app's screens and starts it again from the launcher, with what it stored. */
    static Platform relaunch(Platform platform) {
        // The old platform's screens are ended before the new one launches.
        endScreens(platform);
        Platform later = new Platform();
        later.launch();
        return later;
    }

    /** The stored token and user are gone, and so are the synchronized data. */
    static void assertSessionWiped() {
        // A wiped session shows an empty token, user id -1, no user or task row 1, and sync
        // version 0.
        assertEquals("", Preferences.getApiToken(app()));
        assertEquals(-1, Preferences.getUserId(app()));
        assertNull(User.getById(app(), 1));
        assertNull(TmTask.getById(app(), 1));
        assertEquals(0, Setting.getLastSyncVersion(app()));
    }

    /** Ends the running app's screens. */
    static void endScreens(Platform platform) {
        // Each finish plus step uncovers the activity below, until none is left.
        while (platform.top() != null) {
            platform.top().finish();
            platform.step();
        }
    }

    /** Waits for the latest dialog to show the message. */
    static Dialog waitForDialog(Platform platform, String message) {
        // Only the latest dialog is checked, so an older dialog with the message does not count.
        platform.waitFor("the dialog: " + message, () -> latestDialogShows(message));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean latestDialogShows(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing and contain a shown TextView whose text matches exactly.
        return dialog != null && dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), message);
    }

    /**
     * Depth-first search in which a matching TextView counts only while shown; otherwise its
     * siblings are still searched.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the stand-in takes the token, as the app's verifyToken call asks it. */
    private static boolean serverAccepts(String token) throws Exception {
        // Calls the server's verifyToken endpoint directly; any status other than 200 counts as
        // refused.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "verifyToken").openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        connection.setRequestProperty("X-Company-Name", COMPANY);
        try {
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
