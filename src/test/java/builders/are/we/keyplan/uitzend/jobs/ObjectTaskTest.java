/*
 * Robolectric tests that drive the app from logging in through an object screen to a task screen.
 * They check what the screen shows, which menu actions are visible, and which rows exist on the
 * test server and in the local content provider. openObject and openTask tap a row in an
 * expandable list, wait for the next activity and wait for its list to fill. openObject also
 * records the group the object came from in mOpenedFrom, and tests read that field afterwards.
 * synchronizedAfter runs a user action and then waits on the broadcast counters that
 * countSynchronizations registers before each test.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.activity.ObjectActivity;
import builders.are.we.keyplan.uitzend.activity.TaskActivity;
import builders.are.we.keyplan.uitzend.fragment.dialog.SingleButtonDialogFragment;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.TmTaskTimeRegistration;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J9 open an object, J10 call its number, J11 open a task, J12-J15 time, complete, cancel, delete. */
@Config(qualifiers = "h2000dp")
public class ObjectTaskTest extends AppTestBase {

    @Test
    public void openObjectShowsItsInfoDetailsTasksAndHistory() {
        // The object is opened from the main list, so mOpenedFrom holds that list group's title
        // from here on.
        ObjectActivity object = openObject(logIn("manager", "manager123"), "Emergency lighting panel");
        List<String> texts = Platform.visibleTexts(object);
        // The first two texts on the object screen are the title of the main-list group the object
        // was tapped in and the header of the first section.
        assertEquals(List.of(mOpenedFrom, "My tasks"), texts.subList(0, 2));
        assertTrue(texts.toString(), texts.containsAll(List.of("Object", "Name", "Emergency lighting panel",
                "Location", "Warehouse North", "Place", "Hall B, next to the loading dock", "Group", "Electrical", "Subgroup", "Lighting",
                "Emergency number", "+31 50 555 0201", "Notes", "Monthly function test.")));
        // Other texts may sit between these; only their relative order is checked.
        assertInOrder(texts, "Object", "Details", "My tasks", "Emergency light out at loading dock", "History", "Monthly emergency lighting test");
        assertFalse(texts.contains("Philips"));

        // Tapping the Details header row expands it, and only then do the manufacturer, model and
        // supplier data become visible.
        tapRow(object.findViewById(R.id.list), "Details");
        assertTrue(Platform.visibleTexts(object).containsAll(List.of("Philips", "Emergency Central 24V", "PH-EC-30981", "2014", "Elektro Noord", "EN-1042")));
    }

    @Test
    public void openTaskShowsItsDataAndTheActionsOfTheEmployee() {
        TaskActivity task = openTask(openObject(logIn("employee", "employee123"), "Central heating boiler"), "Check boiler pressure");
        List<String> texts = Platform.visibleTexts(task);
        // The first text is a breadcrumb built from the object's group title and the section the
        // task was listed under.
        assertInOrder(texts, mOpenedFrom + " - My tasks", "Title", "Check boiler pressure", "Pressure dropped below 1 bar this morning; top up and check for leaks.",
                "Photos", "Details", "Task types", "Inspection", "Department", "Technical service", "Location", "Head office",
                "Object", "Central heating boiler", "Employee", "Jeroen Bakker", "Deadline", "Created by", "Marieke de Vries");
        // Only the time of the deadline is compared, because the date part shown depends on the
        // day the test runs.
        assertTrue(texts.stream().anyMatch(t -> t.endsWith("17:00")));
        assertFalse("time registration is for managers", texts.contains(task.getString(R.string.task_details_time_registration)));
        // The task has exactly one photo tile in the photo strip.
        assertEquals(1, photoTiles(task).getChildCount());
        // The list follows menu order. An employee gets no edit or delete actions.
        assertEquals(List.of(R.id.action_task_start, R.id.action_task_complete, R.id.action_task_cancel, R.id.action_add_photo), visibleActions(task));
    }

    @Test
    public void startAndPauseRegisterTimeOnTheServer() {
        TaskActivity task = openTask(openObject(logIn("manager", "manager123"), "Emergency lighting panel"), "Emergency light out at loading dock");
        // A manager sees the employee's actions plus edit and delete.
        assertEquals(List.of(R.id.action_task_start, R.id.action_task_complete, R.id.action_task_cancel, R.id.action_add_photo,
                R.id.action_task_edit, R.id.action_task_delete), visibleActions(task));

        // Starting a timer triggers a synchronization, and the server checks below are only
        // meaningful after it has finished.
        synchronizedAfter(() -> select(task, R.id.action_task_start));
        assertTrue(visibleActions(task).contains(R.id.action_task_pause));
        assertFalse(visibleActions(task).contains(R.id.action_task_start));
        // A running timer shows its hours marked with a leading asterisk.
        assertTrue(Platform.visibleTexts(task).contains("*0.00 hours"));
        // While the timer runs, the server row for task 2 has no end time yet.
        JsonObject running = registrationOnServer(2);
        assertFalse(has(running, "end_datetime"));
        // Exactly one local registration exists for task 2, and its local id equals the server's
        // id, so the row was not duplicated by the round trip.
        assertEquals(List.of(running.get("tm_task_time_registration_id").getAsInt()), localIds("TmTaskTimeRegistration", 2));

        // Pausing closes the same registration rather than creating a new one: the start time is
        // unchanged and an end time appears.
        synchronizedAfter(() -> select(task, R.id.action_task_pause));
        assertTrue(visibleActions(task).contains(R.id.action_task_start));
        JsonObject stopped = registrationOnServer(2);
        assertTrue(has(stopped, "end_datetime"));
        assertEquals(1, stopped.get("user_id").getAsInt());
        assertEquals(running.get("start_datetime"), stopped.get("start_datetime"));
    }

    @Test
    public void aRecreatedTaskScreenShowsTheTimeItStarts() {
        openTask(openObject(logIn("manager", "manager123"), "Emergency lighting panel"), "Emergency light out at loading dock");
        // The task screen is recreated, and the test waits for the new instance to reload the
        // description before using its menu.
        TaskActivity task = (TaskActivity) platform.recreateTop();
        platform.waitFor("the task", () -> Platform.visibleTexts(task).contains("Exit sign above the loading dock door is dark."));
        // The menu of the recreated instance must still start the timer and show it as running.
        synchronizedAfter(() -> select(task, R.id.action_task_start));
        assertTrue(Platform.visibleTexts(task).contains("*0.00 hours"));
    }

    /** The single-button message dialog comes back after a rotation with its texts, and back does not close it when not cancelable. */
    @Test
    public void messageDialogSurvivesARecreationAndStaysWhenNotCancelable() {
        TaskActivity task = openTask(openObject(logIn("employee", "employee123"), "Central heating boiler"), "Check boiler pressure");
        // The fourth argument is false, which the test relies on to make the dialog not
        // cancelable. The step lets the fragment transaction run before recreation.
        new SingleButtonDialogFragment(R.string.core_ok, "The message", "The title", false).show(task.getSupportFragmentManager(), "message");
        platform.step();
        TaskActivity again = (TaskActivity) platform.recreateTop();
        platform.step();
        // The dialog is looked up through the recreated activity's fragment manager by its tag. A
        // restored fragment is found there under the same tag.
        Dialog dialog = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("message")).getDialog();
        assertEquals("The message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Back is sent to the dialog itself, and the dialog must still be showing after the next
        // step.
        dialog.onBackPressed();
        platform.step();
        assertTrue(dialog.isShowing());
    }

    /** A related model not saved yet (no key) stays cached instead of failing the lookup. */
    @Test
    public void relatedModelsNotSavedYetAreKept() {
        TmTask task = new TmTask();
        TmTaskTimeRegistration registration = new TmTaskTimeRegistration();
        registration.setTmTask(task);
        // The getter must return the very instance that was set, not null or a copy looked up by
        // key.
        assertSame(task, registration.getTmTask());
    }

    @Test
    public void fromToAssignAManagerSeesTheUnassignedTasksAndMayManageButNotWorkOnThem() {
        ObjectActivity object = openObject(logIn("manager", "manager123"), "Air handling unit");
        List<String> texts = Platform.visibleTexts(object);
        // Unassigned tasks of this object appear under a "To assign" group title instead of a
        // Today/Later group.
        assertEquals(List.of("To assign", "My tasks"), texts.subList(0, 2));
        // The unassigned task is listed directly under the Department header that follows Details.
        assertEquals(List.of("Details", "Department", "Noise from ventilation unit"), texts.subList(texts.indexOf("Details"), texts.indexOf("Details") + 3));

        TaskActivity task = openTask(object, "Noise from ventilation unit");
        // A manager may add photos, edit and delete an unassigned task, but gets no start,
        // complete or cancel.
        assertEquals(List.of(R.id.action_add_photo, R.id.action_task_edit, R.id.action_task_delete), visibleActions(task));
    }

    @Test
    public void tappingTheEmergencyNumberCallsItOnceThePermissionIsGranted() {
        ObjectActivity object = openObject(logIn("employee", "employee123"), "Central heating boiler");
        tapRow(object.findViewById(R.id.list), "+31 20 555 0101");
        // Tapping the emergency number first asks for the CALL_PHONE permission instead of calling
        // straight away.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(object).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(object, true);
        // The most recent intent that left the app must be the call.
        Intent call = platform.externalIntents.get(platform.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI exactly as shown, spaces included.
        assertEquals("tel:+31 20 555 0101", call.getData().toString());
    }

    @Test
    public void refusingTheCallShowsTheRationaleAndRefusingForGoodTheSettings() {
        ObjectActivity object = openObject(logIn("employee", "employee123"), "Central heating boiler");
        // With the rationale flag on, a denial must lead to the explanation text rather than the
        // settings prompt.
        shadowOf(object.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        tapRow(object.findViewById(R.id.list), "+31 20 555 0101");
        answerPermission(object, false);
        platform.waitFor("the rationale", () -> Platform.visibleTexts(object).contains(object.getString(R.string.permission_call_phone_rationale)));

        // The flag is cleared before Retry, so the second denial looks like a permanent refusal
        // and must lead to the settings prompt.
        shadowOf(object.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        viewWithText(object.getWindow().getDecorView(), object.getString(R.string.core_retry)).performClick();
        platform.step();
        answerPermission(object, false);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(object.getString(R.string.permission_needed_settings), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Confirming the prompt must open the app's details page in system settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        platform.step();

        Intent settings = platform.externalIntents.get(platform.externalIntents.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:builders.are.we.keyplan.uitzend", settings.getData().toString());
        // Across both denials, no call intent was ever sent.
        assertTrue(platform.externalIntents.stream().noneMatch(intent -> Intent.ACTION_CALL.equals(intent.getAction())));
    }

    @Test
    public void aCompletedTaskShowsItsCompletionAndTotalTimeAndOffersNoActions() throws Exception {
        // Another device of the manager registered an hour on the task two days ago.
        pushFromAnotherDevice("manager", "manager123", "{\"insert\":{\"TaskTimeRegistration\":[{\"tm_task_time_registration_id\":-1,"
                + "\"tm_task_id\":7,\"user_id\":1,\"start_datetime\":\"" + wireDate(Duration.ofHours(49)) + "\",\"end_datetime\":\""
                + wireDate(Duration.ofHours(48)) + "\"}]},\"update\":{},\"delete\":{}}");
        // The pushed hour, from 49 to 48 hours ago, belongs to this completed task, and the 3.00
        // hours shown below include it.
        TaskActivity task = openTask(openObject(logIn("manager", "manager123"), "Emergency lighting panel"), "Monthly emergency lighting test");
        List<String> texts = Platform.visibleTexts(task);
        // The breadcrumb starts with History because a completed task is listed in the object's
        // History section.
        assertInOrder(texts, "History - " + mOpenedFrom + " - My tasks", "Monthly emergency lighting test", "Completion notes", "All lights passed; replaced one fuse.",
                "Completed", "Task types", "Inspection, Repair", "Employee", "Jeroen Bakker", "Registered time", "3.00 hours");
        // A completed task offers no menu actions at all.
        assertEquals(List.of(), visibleActions(task));
    }

    @Test
    public void startingATimerStopsTheOneThatRuns() {
        MainActivity main = logIn("manager", "manager123");
        TaskActivity first = openTask(openObject(main, "Emergency lighting panel"), "Emergency light out at loading dock");
        synchronizedAfter(() -> select(first, R.id.action_task_start));
        // Two presses of back leave the task screen and then the object screen, returning to the
        // main list.
        platform.pressBack();
        platform.pressBack();
        TaskActivity second = openTask(openObject(platform.waitForActivity(MainActivity.class), "Fire extinguisher set"), "Annual extinguisher inspection");
        synchronizedAfter(() -> select(second, R.id.action_task_start));

        // Starting the second timer closed the registration of task 2 and left the new one for
        // task 4 open.
        assertTrue(has(registrationOnServer(2), "end_datetime"));
        assertFalse(has(registrationOnServer(4), "end_datetime"));
        // The second task's first visible action is now pause.
        assertEquals(List.of(R.id.action_task_pause), visibleActions(second).subList(0, 1));
    }

    @Test
    public void completeStoresTheNotesOnTheServerAndClosesTheTask() {
        ObjectActivity object = openObject(logIn("employee", "employee123"), "Central heating boiler");
        TaskActivity task = openTask(object, "Check boiler pressure");
        // Complete opens a dialog that holds a notes field; its positive button commits.
        select(task, R.id.action_task_complete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.taskNotesTextView)).setText("Topped up to 1.8 bar");
        synchronizedAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // After the synchronization the task screen has finished, returning to the object screen.
        assertTrue(task.isDestroyed());
        JsonObject row = server.findRow(COMPANY, "Task", 1);
        assertEquals("Topped up to 1.8 bar", row.get("completed_notes").getAsString());
        assertTrue(has(row, "completed_datetime"));
        List<String> texts = Platform.visibleTexts(platform.waitForActivity(ObjectActivity.class));
        // The completed task now appears under History with its deadline time, and nothing follows
        // it in the list.
        assertEquals(List.of("Details", "History", "Check boiler pressure", "17:00"), texts.subList(texts.indexOf("Details"), texts.size()));
    }

    @Test
    public void cancelUnassignsTheTaskOnTheServer() {
        TaskActivity task = openTask(openObject(logIn("employee", "employee123"), "Central heating boiler"), "Check boiler pressure");
        select(task, R.id.action_task_cancel);
        // The cancel confirmation is accepted, and the wait covers the synchronization it starts.
        synchronizedAfter(() -> SessionTest.pressOk(ShadowDialog.getLatestDialog()));
        assertTrue(task.isDestroyed());
        // The server row keeps no employee: the field is absent or JSON null.
        assertFalse(has(server.findRow(COMPANY, "Task", 1), "rm_employee_id"));
        // Unassigned, the task leaves My tasks and shows with the department's tasks.
        List<String> texts = Platform.visibleTexts(platform.waitForActivity(ObjectActivity.class));
        // The task now sits directly under the Department header.
        assertEquals(List.of("Department", "Check boiler pressure"), texts.subList(texts.indexOf("Department"), texts.indexOf("Department") + 2));
        // The title appears only once, so it is no longer listed under My tasks as well.
        assertEquals(1, texts.stream().filter("Check boiler pressure"::equals).count());
    }

    @Test
    public void deleteRemovesTheTaskAndItsRowsOnBothSides() {
        // Task 4 is deleted, and it has photo 2 and task-type row 4 on the server.
        TaskActivity task = openTask(openObject(logIn("manager", "manager123"), "Fire extinguisher set"), "Annual extinguisher inspection");
        select(task, R.id.action_task_delete);
        synchronizedAfter(() -> SessionTest.pressOk(ShadowDialog.getLatestDialog()));
        assertTrue(task.isDestroyed());
        // The delete must cascade on the server to the task's photo and task-type rows.
        assertNull(server.findRow(COMPANY, "Task", 4));
        assertNull(server.findRow(COMPANY, "Photo", 2));
        assertNull(server.findRow(COMPANY, "TaskTaskType", 4));
        // Locally, no rows referring to task 4 remain in the task, photo or task-type tables.
        assertEquals(List.of(), localIds("TmTask", 4));
        assertEquals(List.of(), localIds("TmPhoto", 4));
        assertEquals(List.of(), localIds("TmTaskTaskType", 4));
        assertFalse(Platform.visibleTexts(platform.waitForActivity(ObjectActivity.class)).contains("Annual extinguisher inspection"));
    }

    // ------------------------------------------------------------------ helpers

    /** Answers the platform's permission dialog for the permission the activity asked for last. */
    private void answerPermission(Activity activity, boolean grant) {
        // The permission and request code come from the activity's most recent request, so this
        // must follow the tap that asked.
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (grant) {
            // Granting on the application's shadow before delivering the result makes later
            // permission checks agree with the answer.
            shadowOf(platform.application()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The step lets whatever the result triggers, such as a call, a rationale or a prompt, run
        // before the caller inspects it.
        platform.step();
    }

    /**
     * Searches depth first and returns the first shown TextView whose text equals the given text
     * exactly. It returns null when there is none.
     */
    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // The instanceof check in the condition makes the loop skip views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String wireDate(Duration ago) {
        // The pattern Z writes the offset as a sign and four digits, for example +0200, with no
        // colon.
        return OffsetDateTime.now().minus(ago).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }

    /** Pushes a synchronization request to the stand-in as another device of the user would. */
    private static void pushFromAnotherDevice(String username, String password, String body) throws Exception {
        // This sends a PUT to the synchronization endpoint with its own token, so the server
        // receives the change as coming from another session of the same user.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "synchronization").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Token " + server.createToken(COMPANY, username, password));
        connection.setRequestProperty("X-Company-Name", COMPANY);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for it to complete. Any status
        // other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    /** Taps the list row that shows the text and answers the title of its group. */
    private String tapRow(ExpandableListView list, String text) {
        // Only rows currently attached to the list can be found, so the row must be visible on
        // screen.
        View row = rowWith(list, text);
        int position = list.getPositionForView(row);
        // The flat position is converted to a packed expandable position to get its group index.
        // For example, a row under the second group yields group 1.
        int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(position));
        // The group title is read before the click, because the click may open another activity.
        String groupTitle = list.getExpandableListAdapter().getGroup(group).toString();
        list.performItemClick(row, position, 0);
        platform.step();
        return groupTitle;
    }

    /** Counts the started and finished synchronizations. */
    private final int[] mSynchronizations = new int[2];

    @Before
    public void countSynchronizations() {
        // Both actions share one receiver; the action decides which counter to increment.
        IntentFilter filter = new IntentFilter(Constants.BROADCASTS.SYNCHRONIZATION_STARTED);
        filter.addAction(Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);
        LocalBroadcastManager.getInstance(platform.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Index 0 counts started broadcasts and index 1 counts finished ones. Any action
                // other than started counts as finished.
                mSynchronizations[Constants.BROADCASTS.SYNCHRONIZATION_STARTED.equals(intent.getAction()) ? 0 : 1]++;
            }
        }, filter);
    }

    /** Does what the user does, then waits until the synchronizations it started have finished. */
    private void synchronizedAfter(Runnable userAction) {
        // Only synchronizations started after this point are awaited. With before = 3, the wait
        // ends once at least 4 have started and the finished count equals the started count.
        int before = mSynchronizations[0];
        userAction.run();
        platform.waitFor("the synchronization", () -> mSynchronizations[0] > before && mSynchronizations[1] == mSynchronizations[0]);
        // The extra step lets the UI apply the synchronized data before assertions run.
        platform.step();
    }

    /** The title of the list group the last object was opened from (Today or Later depends on the time of day). */
    private String mOpenedFrom;

    private ObjectActivity openObject(MainActivity main, String objectName) {
        // The returned group title is kept for the breadcrumb and header checks that follow.
        mOpenedFrom = tapRow(loadedList(main), objectName);
        ObjectActivity object = platform.waitForActivity(ObjectActivity.class);
        // The object screen is waited on until its list has loaded, so callers can tap rows right
        // away.
        loadedList(object);
        return object;
    }

    private TaskActivity openTask(ObjectActivity object, String title) {
        // The returned group title is ignored here, so mOpenedFrom keeps the object's group title.
        tapRow(object.findViewById(R.id.list), title);
        TaskActivity task = platform.waitForActivity(TaskActivity.class);
        loadedList(task);
        return task;
    }

    private ExpandableListView loadedList(Activity activity) {
        platform.waitFor("the list of " + activity.getClass().getSimpleName(), () -> {
            View list = activity.findViewById(R.id.list);
            // More than one child means the list shows more than a lone row, which the tests treat
            // as loaded.
            return list != null && list.isShown() && ((ExpandableListView) list).getChildCount() > 1;
        });
        platform.step();
        // The list is looked up again after the step and returned to the caller.
        return activity.findViewById(R.id.list);
    }

    /** The list row that shows the text. */
    private static View rowWith(ExpandableListView list, String text) {
        // Only attached rows are searched. The very tall screen qualifier on the class keeps every
        // row of these screens attached.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            // Matching is on whole text values, including texts of views nested inside the row.
            if (texts.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /**
     * Returns the first shown photo strip found inside any list row.
     */
    private static RecyclerView photoTiles(Activity activity) {
        ExpandableListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View photos = list.getChildAt(i).findViewById(R.id.photosRecyclerView);
            if (photos != null && photos.isShown()) {
                return (RecyclerView) photos;
            }
        }
        throw new AssertionError("No photos are shown");
    }

    /**
     * Unlike viewWithText, this collects texts from hidden views too, in depth-first order.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        int from = 0;
        for (String text : expected) {
            // Each expected text is searched only after the previous match. For texts [A, B, A, C]
            // and expected A, C: A matches at 0, so the search continues from 1; C is at index 2
            // of the remaining [B, A, C], so from becomes 4.
            int index = texts.subList(from, texts.size()).indexOf(text);
            assertTrue(text + " after position " + from + " in " + texts, index >= 0);
            from += index + 1;
        }
    }

    private static List<Integer> visibleActions(Activity activity) {
        // Reads the options menu the activity created, keeping menu order, and only items
        // currently visible.
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    private void select(Activity activity, int itemId) {
        // The item is delivered straight to the activity's handler, and the step lets any dialog
        // or activity it opens appear.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        platform.step();
    }

    /** The ids of the local rows of the table that belong to the task. */
    private List<Integer> localIds(String table, int taskId) {
        List<Integer> ids = new ArrayList<>();
        // Queries the app's content provider for the table by name, selects the qualified _id
        // column and filters on tm_task_id. It returns an empty list when no rows match.
        try (Cursor cursor = platform.application().getContentResolver().query(
                Uri.parse("content://" + WabApplication.getContentProviderAuthority() + "/" + table),
                new String[] {table + "._id"}, table + ".tm_task_id = ?", new String[] {String.valueOf(taskId)}, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    private static boolean has(JsonObject row, String key) {
        // A key holding JSON null counts as absent, the same as a missing key.
        return row.has(key) && !row.get(key).isJsonNull();
    }

    private JsonObject registrationOnServer(int taskId) {
        // Returns the first registration row on the server for the task, or null when there is
        // none.
        return server.rows(COMPANY, "TaskTimeRegistration").stream()
                .filter(row -> row.get("tm_task_id").getAsInt() == taskId).findFirst().orElse(null);
    }
}
