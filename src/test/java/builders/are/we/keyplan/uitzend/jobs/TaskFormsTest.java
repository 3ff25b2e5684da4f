/*
 * Checks the task forms end to end: creating a task from the drawer, from an object and from the
 * main button, editing task 4, picking task types and deadlines, and assigning tasks in bulk.
 * Tests drive the screens through small helpers that type into fields, tap views, pick menu items
 * and select spinner rows, most followed by a platform step. They then wait until the server's
 * rows show the saved result. openForm waits until a form holds its mFormHash snapshot before
 * anything is typed, since leaving the form compares against it. Deadlines move between three
 * fixed formats: the Amsterdam zone, the on-screen pattern and the server's wire pattern, with
 * atMinute, instant and onScreen converting between them.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.AbstractSelectEntitiesActivity;
import builders.are.we.keyplan.uitzend.activity.AssignBulkTasksActivity;
import builders.are.we.keyplan.uitzend.activity.EditTaskActivity;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.activity.NewTaskActivity;
import builders.are.we.keyplan.uitzend.activity.ObjectActivity;
import builders.are.we.keyplan.uitzend.activity.SelectTaskTypesActivity;
import builders.are.we.keyplan.uitzend.activity.SelectTasksActivity;
import builders.are.we.keyplan.uitzend.activity.TaskActivity;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J16 create a task, J17 edit a task, J18 pick task types, J19 pick a deadline, J20 assign tasks in bulk. */
public class TaskFormsTest extends AppTestBase {

    /**
     * Deadlines are shown and compared in this zone, so a date a test picks is an Amsterdam date.
     */
    private static final ZoneId AMSTERDAM = ZoneId.of("Europe/Amsterdam");
    /**
     * Day, month, four-digit year, then 24-hour time. For example, half past nine in the evening
     * shows as 21:30 after the date.
     */
    private static final DateTimeFormatter SCREEN = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    /**
     * The server's format, with the offset written without a colon, such as +0100. Parsing with it
     * keeps the offset, so instants compare correctly across zones.
     */
    private static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    @Test
    public void newTaskFromTheDrawerReachesTheServerWithItsTaskTypes() {
        MainActivity main = logIn("manager", "manager123");
        // Calls the drawer handler directly with the menu item, instead of opening the drawer and
        // tapping it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_new_task));
        NewTaskActivity form = openForm(NewTaskActivity.class);
        // Before anything is typed, the form must show these four preset names.
        assertTrue(Platform.visibleTexts(form).containsAll(List.of("Head office", "Climate control", "Heating", "Central heating boiler")));

        type(form, R.id.titleEditText, "Replace thermostat");
        type(form, R.id.detailsEditText, "Display stays blank.");
        // Repair and Cleaning are expected back on the server as task type ids 2 and 4.
        pickTaskTypes(form, "Repair", "Cleaning");
        menu(form, R.id.action_save_task);

        assertTrue(form.isFinishing());
        // The task is looked up by its title because the server picks its id.
        JsonObject task = waitForServerTask("Replace thermostat");
        assertEquals("Display stays blank.", task.get("details").getAsString());
        assertEquals(1, task.get("pm_object_id").getAsInt());
        assertEquals(1, task.get("created_user_id").getAsInt());
        // No employee was chosen, so the field may be absent or JSON null on the server. Both are
        // accepted.
        assertTrue(task.get("rm_employee_id") == null || task.get("rm_employee_id").isJsonNull());
        // serverTaskTypes sorts the ids, so the order in which the types were picked does not
        // matter.
        assertEquals(List.of(2, 4), serverTaskTypes(task.get("tm_task_id").getAsInt()));
    }

    @Test
    public void newTaskFromAnObjectChecksTheTitleAndAsksBeforeLeaving() {
        MainActivity main = logIn("manager", "manager123");
        // A null group means the first group that has a row containing this text.
        clickChild(main, null, "Fire extinguisher set");
        platform.waitForActivity(ObjectActivity.class).findViewById(R.id.fab).performClick();
        NewTaskActivity form = openForm(NewTaskActivity.class);
        assertTrue(Platform.visibleTexts(form).containsAll(List.of("Service centre South", "Safety", "Fire safety", "Fire extinguisher set")));
        // Counting the server's tasks first lets the end check that exactly one was added, despite
        // the failed save.
        int tasks = server.rows(COMPANY, "Task").size();

        type(form, R.id.detailsEditText, "Two labels are missing.");
        // Saving without a title puts the required-field error on the title's TextInputLayout and
        // keeps the form open.
        menu(form, R.id.action_save_task);
        assertEquals(form.getString(R.string.error_field_required), error(form, R.id.titleEditTextInputLayout));
        assertFalse(form.isFinishing());

        // Back with unsaved input asks first. The negative button keeps the user on the form.
        platform.pressBack();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.task_details_close_edit), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        platform.step();
        assertFalse(form.isFinishing());

        type(form, R.id.titleEditText, "Relabel extinguishers");
        menu(form, R.id.action_save_task);
        JsonObject task = waitForServerTask("Relabel extinguishers");
        // The task takes object 4 from the object screen it was started on.
        assertEquals(4, task.get("pm_object_id").getAsInt());
        assertEquals(tasks + 1, server.rows(COMPANY, "Task").size());
    }

    @Test
    public void newTaskWithoutAnObjectShowsItsErrorAndSavesNothing() {
        MainActivity main = logIn("manager", "manager123");
        main.findViewById(R.id.fab).performClick();
        NewTaskActivity form = openForm(NewTaskActivity.class);
        int tasks = server.rows(COMPANY, "Task").size();
        // Safety has only an archived object at the head office, so no object can be chosen.
        select(form, R.id.groupSpinner, "Safety");
        // The object spinner refills after the group change, so the test waits until it is empty.
        platform.waitFor("the empty object list", () -> ((Spinner) form.findViewById(R.id.objectSpinner)).getCount() == 0);
        type(form, R.id.titleEditText, "Check hose reel");
        type(form, R.id.detailsEditText, "Was it removed?");
        menu(form, R.id.action_save_task);
        // The missing object is reported in a separate TextView rather than a TextInputLayout, so
        // its text is read and it must be visible.
        assertEquals(form.getString(R.string.error_field_required), text(form, R.id.objectErrorTextView));
        assertTrue(form.findViewById(R.id.objectErrorTextView).isShown());

        // Back and then OK leave the form without saving.
        platform.pressBack();
        SessionTest.pressOk(ShadowDialog.getLatestDialog());
        platform.waitForActivity(MainActivity.class);
        // The service is stopped before counting, so the check is not made while a synchronization
        // is still running.
        platform.stopSynchronizationService();
        assertEquals(tasks, server.rows(COMPANY, "Task").size());
    }

    @Test
    public void editTaskOpensFilledInAndSendsTheChanges() {
        EditTaskActivity form = editTask4();
        JsonObject before = server.findRow(COMPANY, "Task", 4);
        List<String> texts = Platform.visibleTexts(form);
        // The deadline is expected as the server's value converted to Amsterdam time in the screen
        // format, so the check holds whatever offset the server stored.
        assertTrue(texts.toString(), texts.containsAll(List.of("Annual extinguisher inspection", "Inspect all extinguishers and update the labels.",
                "Inspection", "Fire extinguisher set", "Technical service", "Marieke de Vries", onScreen(before.get("deadline_datetime").getAsString()))));
        assertFalse(((CompoundButton) form.findViewById(R.id.isHasteSwitch)).isChecked());

        type(form, R.id.titleEditText, "Annual extinguisher inspection, all floors");
        // Task 4 starts without haste, so this click turns haste on.
        form.findViewById(R.id.isHasteSwitch).performClick();
        // Cleared values must reach the server too.
        form.findViewById(R.id.employeeSpinnerCheckbox).performClick();
        form.findViewById(R.id.deadlineCheckbox).performClick();
        menu(form, R.id.action_save_task);

        // The test waits on is_haste because it flips from false, so true marks the saved change.
        // The other fields are read after that.
        platform.waitFor("the change on the server", () -> server.findRow(COMPANY, "Task", 4).get("is_haste").getAsBoolean());
        JsonObject after = server.findRow(COMPANY, "Task", 4);
        assertEquals("Annual extinguisher inspection, all floors", after.get("title").getAsString());
        assertTrue(after.get("rm_employee_id").isJsonNull());
        assertTrue(after.get("deadline_datetime").isJsonNull());
        // After saving, the task screen is on top and must come to show the new title.
        TaskActivity task = platform.waitForActivity(TaskActivity.class);
        platform.waitFor("the new title on the task screen", () -> Platform.visibleTexts(task).contains("Annual extinguisher inspection, all floors"));
    }

    /** Opened without a task, the edit screen builds a new one and saves it as the new-task screen does. */
    @Test
    public void editTaskWithoutATaskSavesANewOne() {
        MainActivity main = logIn("manager", "manager123");
        // Starts the edit form with an intent that carries no task.
        main.startActivity(new Intent(main, EditTaskActivity.class));
        EditTaskActivity form = openForm(EditTaskActivity.class);
        type(form, R.id.titleEditText, "Descale the boiler");
        type(form, R.id.detailsEditText, "Once a year.");
        menu(form, R.id.action_save_task);
        // The new task gets object 1, the same one the drawer's new-task form used.
        assertEquals(1, waitForServerTask("Descale the boiler").get("pm_object_id").getAsInt());
    }

    @Test
    public void taskTypesPickedComeBackCommaSeparatedAndReplaceTheOldOnes() {
        EditTaskActivity form = editTask4();
        form.findViewById(R.id.taskTypesTableRow).performClick();
        ListView list = typeList();
        // Task 4 already has Inspection, so the list opens with it checked.
        assertTrue(checkbox(list, "Inspection").isChecked());
        assertFalse(checkbox(list, "Repair").isChecked());
        // Each tap toggles its row. Inspection goes off while Repair and Cleaning go on, leaving
        // two names joined by a comma and a space.
        saveTypes(list, form, "Inspection", "Repair", "Cleaning");
        assertEquals("Repair, Cleaning", text(form, R.id.taskTypesEditText));

        menu(form, R.id.action_save_task);
        // On the server the old link is replaced, so only ids 2 and 4 remain.
        platform.waitFor("the task types on the server", () -> serverTaskTypes(4).equals(List.of(2, 4)));
    }

    @Test
    public void deadlinePickedShowsGoesWithTheTaskAndMustBeInTheFuture() {
        MainActivity main = logIn("manager", "manager123");
        main.findViewById(R.id.fab).performClick();
        NewTaskActivity form = openForm(NewTaskActivity.class);
        type(form, R.id.titleEditText, "Bleed the radiators");
        type(form, R.id.detailsEditText, "Before the cold week.");
        // The deadline text stays hidden until its checkbox is ticked.
        assertFalse(form.findViewById(R.id.deadlineTextView).isShown());
        form.findViewById(R.id.deadlineCheckbox).performClick();
        assertTrue(form.findViewById(R.id.deadlineTextView).isShown());

        // Midnight today in Amsterdam is not in the future, so saving it must show the
        // future-deadline error.
        ZonedDateTime today = ZonedDateTime.now(AMSTERDAM);
        pickDeadline(form, today.toLocalDate(), 0, 0);
        // Midnight shows as the date followed by 00:00.
        assertEquals(today.toLocalDate().atStartOfDay().format(SCREEN), text(form, R.id.deadlineTextView));
        menu(form, R.id.action_save_task);
        assertEquals(form.getString(R.string.task_details_deadline_should_be_in_the_future_error), text(form, R.id.deadlineErrorTextView));
        assertFalse(form.isFinishing());

        // Two days ahead at 09:30 is always in the future. The time dialog sets only the hour and
        // minute, so the comparison drops seconds and nanos.
        ZonedDateTime deadline = today.plusDays(2).withHour(9).withMinute(30);
        pickDeadline(form, deadline.toLocalDate(), 9, 30);
        assertEquals(deadline.format(SCREEN), text(form, R.id.deadlineTextView));
        menu(form, R.id.action_save_task);
        JsonObject task = waitForServerTask("Bleed the radiators");
        // atMinute moves the server's offset time to Amsterdam and zeroes the seconds, so both
        // sides match to the minute.
        assertEquals(deadline.withSecond(0).withNano(0), atMinute(task.get("deadline_datetime").getAsString()));
    }

    @Test
    public void assignTasksInBulkWithHasteAndDeadline() {
        AssignBulkTasksActivity assign = openBulkAssignment();
        assertTrue(Platform.visibleTexts(assign).containsAll(List.of("Head office", "Technical service", "Jeroen Bakker")));
        // The form opens with a deadline already filled in. With the override on, that same value
        // must reach the server.
        String deadline = text(assign, R.id.deadlineTextView);
        assign.findViewById(R.id.tasksTableRow).performClick();
        pickTasks(assign, "Noise from ventilation unit");
        assertEquals("Noise from ventilation unit", text(assign, R.id.tasksTextView));
        // The override switch must be on for the form's haste and deadline to apply to the chosen
        // tasks.
        assign.findViewById(R.id.overrideHasteAndDeadlineSwitch).performClick();
        assign.findViewById(R.id.isHasteSwitch).performClick();
        menu(assign, R.id.action_assign_tasks);

        assertTrue(assign.isFinishing());
        // Waits until task 6 has an employee on the server, then checks employee 2, haste on and
        // the deadline shown on screen.
        platform.waitFor("the assignment on the server", () -> !server.findRow(COMPANY, "Task", 6).get("rm_employee_id").isJsonNull());
        JsonObject task = server.findRow(COMPANY, "Task", 6);
        assertEquals(2, task.get("rm_employee_id").getAsInt());
        assertTrue(task.get("is_haste").getAsBoolean());
        assertEquals(deadline, onScreen(task.get("deadline_datetime").getAsString()));
    }

    /** The departments offered are those with unassigned tasks at the chosen location. */
    @Test
    public void bulkAssignmentOffersTheDepartmentsOfTheChosenLocation() {
        // The manager also manages Facilities, which has an unassigned task at Service centre South only.
        server.updateRow(COMPANY, "EmployeeDepartment", 3, "rm_employee_id", 1);
        server.updateRow(COMPANY, "EmployeeDepartment", 3, "is_manager", true);
        server.updateRow(COMPANY, "Task", 8, "rm_employee_id", null);
        // The server rows are changed before signing in, so the app's first synchronization
        // already brings them.
        AssignBulkTasksActivity assign = openBulkAssignment();
        select(assign, R.id.locationSpinner, "Service centre South");
        // The department spinner refills after each location change, so each check waits for its
        // single expected department.
        platform.waitFor("the departments there", () -> spinnerTexts(assign, R.id.departmentSpinner).equals(List.of("Facilities")));
        select(assign, R.id.locationSpinner, "Head office");
        platform.waitFor("the departments there", () -> spinnerTexts(assign, R.id.departmentSpinner).equals(List.of("Technical service")));
    }

    /** The tasks are required; without the override a task keeps its haste and deadline, so a past date counts only with it. */
    @Test
    public void bulkAssignmentRules() {
        AssignBulkTasksActivity assign = openBulkAssignment();
        // Saving with no tasks chosen shows the required error under the task row and keeps the
        // form open.
        menu(assign, R.id.action_assign_tasks);
        assertEquals(assign.getString(R.string.error_field_required), text(assign, R.id.tasksErrorTextView));
        assertFalse(assign.isFinishing());

        assign.findViewById(R.id.tasksTableRow).performClick();
        pickTasks(assign, "Noise from ventilation unit");
        // Changing the location clears the tasks already chosen.
        select(assign, R.id.locationSpinner, "Warehouse North");
        platform.waitFor("the chosen tasks cleared", () -> text(assign, R.id.tasksTextView).isEmpty());
        select(assign, R.id.employeeSpinner, "Marieke de Vries");
        assign.findViewById(R.id.tasksTableRow).performClick();
        pickTasks(assign, "Leaking valve on warehouse boiler");
        // Midnight today counts only when the override is on, so this save must fail with the
        // future-deadline error.
        pickDeadline(assign, ZonedDateTime.now(AMSTERDAM).toLocalDate(), 0, 0);
        assign.findViewById(R.id.overrideHasteAndDeadlineSwitch).performClick();
        menu(assign, R.id.action_assign_tasks);
        assertEquals(assign.getString(R.string.task_details_deadline_should_be_in_the_future_error), text(assign, R.id.deadlineErrorTextView));

        // The deadline is read before the override is turned off, to show later that task 5 keeps
        // it.
        JsonObject before = server.findRow(COMPANY, "Task", 5);
        assign.findViewById(R.id.overrideHasteAndDeadlineSwitch).performClick();
        // Haste is switched on here, but without the override task 5 must keep haste off.
        assign.findViewById(R.id.isHasteSwitch).performClick();
        menu(assign, R.id.action_assign_tasks);
        platform.waitFor("the assignment on the server", () -> !server.findRow(COMPANY, "Task", 5).get("rm_employee_id").isJsonNull());
        JsonObject task = server.findRow(COMPANY, "Task", 5);
        assertEquals(1, task.get("rm_employee_id").getAsInt());
        assertFalse(task.get("is_haste").getAsBoolean());
        // Compared as instants, so the same moment written with different offsets still counts as
        // equal.
        assertEquals(instant(before), instant(task));
        // Task 6, picked before the location change, stays unassigned.
        assertTrue(server.findRow(COMPANY, "Task", 6).get("rm_employee_id").isJsonNull());
    }

    // ---------------------------------------------------------------- steps

    private EditTaskActivity editTask4() {
        // Reaches the edit form as a user would: the object in the list, then the task, then the
        // edit menu item once it is visible.
        MainActivity main = logIn("manager", "manager123");
        clickChild(main, null, "Fire extinguisher set");
        clickChild(platform.waitForActivity(ObjectActivity.class), null, "Annual extinguisher inspection");
        TaskActivity task = platform.waitForActivity(TaskActivity.class);
        // The menu shows its items by the user's rights once the task has loaded.
        platform.waitFor("the edit action", () -> Platform.visibleTexts(task).contains("Inspect all extinguishers and update the labels.")
                && shadowOf(task).getOptionsMenu().findItem(R.id.action_task_edit).isVisible());
        menu(task, R.id.action_task_edit);
        return openForm(EditTaskActivity.class);
    }

    /**
     * Opens bulk assignment from the first row of the main list's to-assign group. It returns once
     * the employee spinner has a selected row, since the tests rely on the employees being loaded.
     */
    private AssignBulkTasksActivity openBulkAssignment() {
        MainActivity main = logIn("manager", "manager123");
        clickChild(main, main.getString(R.string.my_tasks_to_assign), null);
        AssignBulkTasksActivity assign = platform.waitForActivity(AssignBulkTasksActivity.class);
        platform.waitFor("the employees", () -> ((Spinner) assign.findViewById(R.id.employeeSpinner)).getSelectedItemId() != Spinner.INVALID_ROW_ID);
        return assign;
    }

    /**
     * Waits for the activity, then for its mFormHash field, read by reflection, to be set.
     */
    private <T extends Activity> T openForm(Class<T> formClass) {
        T form = platform.waitForActivity(formClass);
        // The form is ready once it has taken the snapshot it compares with on leaving.
        platform.waitFor("the filled-in form", () -> ReflectionHelpers.getField(form, "mFormHash") != null);
        return form;
    }

    private void pickTaskTypes(Activity form, String... names) {
        form.findViewById(R.id.taskTypesTableRow).performClick();
        saveTypes(typeList(), form, names);
    }

    /**
     * Waits for the selection screen and for at least one drawn row, because rows are reached by
     * index among the list's children.
     */
    private ListView typeList() {
        ListView list = platform.waitForActivity(SelectTaskTypesActivity.class).findViewById(R.id.listView);
        platform.waitFor("the task types", () -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Saving closes the selection screen. The wait ends when the form is the top activity again.
     */
    private void saveTypes(ListView list, Activity form, String... names) {
        tapRows(list, names);
        platform.waitFor("the form back", () -> platform.top() == form);
    }

    private void pickTasks(Activity form, String... titles) {
        ListView list = platform.waitForActivity(SelectTasksActivity.class).findViewById(R.id.listView);
        platform.waitFor("the tasks", () -> list.getChildCount() > 0);
        tapRows(list, titles);
        platform.waitFor("the form back", () -> platform.top() == form);
    }

    /** Taps the rows of a selection list and saves it. */
    private void tapRows(ListView list, String... texts) {
        // position returns an adapter position, while getChildAt takes an index among the drawn
        // rows. The two agree only while the list shows its first row at the top.
        for (String text : texts) {
            int i = position(list, text);
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        // The save item belongs to the selection screen that is now on top.
        menu((AbstractSelectEntitiesActivity<?>) platform.top(), R.id.action_save);
    }

    /**
     * Matches each item's toString exactly. A missing row fails the test and names the text.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                return i;
            }
        }
        throw new AssertionError("No row " + text);
    }

    private static CheckBox checkbox(ListView list, String text) {
        return list.getChildAt(position(list, text)).findViewById(R.id.checkbox);
    }

    /** Picks a date and then a time in the deadline dialogs, as a user would. */
    private void pickDeadline(Activity form, LocalDate date, int hour, int minute) {
        // Tapping the deadline text opens the date dialog. Confirming it opens the time dialog, so
        // each confirm is followed by a step.
        form.findViewById(R.id.deadlineTextView).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so a month value of 3 is passed as 2.
        datePicker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        platform.step();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        platform.step();
    }

    /**
     * Reads column 1 of each row's cursor, the same column select matches against.
     */
    private static List<String> spinnerTexts(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        return IntStream.range(0, spinner.getCount()).mapToObj(i -> ((Cursor) spinner.getItemAtPosition(i)).getString(1)).collect(Collectors.toList());
    }

    /** Chooses the spinner row with the text, as picking it from the spinner's dialog does. */
    private void select(Activity activity, int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The search runs inside waitFor, so a spinner still loading is retried instead of failing
        // at once. The step afterwards runs what the selection posted.
        platform.waitFor(text, () -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (text.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        platform.step();
    }

    /** Taps the row of a list screen's group (any group when null) whose text holds childText (the group's first row when null). */
    private void clickChild(Activity activity, String groupTitle, String childText) {
        // The list must be shown before its adapter is read.
        ExpandableListView list = activity.findViewById(R.id.list);
        platform.waitFor("the list", list::isShown);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                // With childText null, only a group's first row, c == 0, matches.
                if ((groupTitle == null || groupTitle.equals(adapter.getGroup(g).toString()))
                        && (childText == null ? c == 0 : child != null && child.toString().contains(childText))) {
                    // The group is expanded first so the child has a flat position. The click is
                    // then made at that position with the child's id.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), adapter.getChildId(g, c));
                    platform.step();
                    return;
                }
            }
        }
        throw new AssertionError("No row " + childText + " in " + groupTitle);
    }

    /**
     * Calls the activity's handler with the item from the shadow's options menu, as tapping that
     * item would, then steps.
     */
    private void menu(Activity activity, int itemId) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        platform.step();
    }

    private JsonObject waitForServerTask(String title) {
        // Waits on the server's rows, then looks the task up again to return it.
        platform.waitFor("task " + title + " on the server", () -> serverTask(title) != null);
        return serverTask(title);
    }

    private static JsonObject serverTask(String title) {
        // First task whose title matches exactly, or null when there is none.
        return server.rows(COMPANY, "Task").stream().filter(r -> title.equals(r.get("title").getAsString())).findFirst().orElse(null);
    }

    private static List<Integer> serverTaskTypes(int taskId) {
        // Sorted, so callers can compare with an ordered list such as [2, 4].
        return server.rows(COMPANY, "TaskTaskType").stream().filter(r -> r.get("tm_task_id").getAsInt() == taskId)
                .map(r -> r.get("tm_task_type_id").getAsInt()).sorted().collect(Collectors.toList());
    }

    /**
     * Moves a wire time to Amsterdam and zeroes the seconds. For example, 08:30:15+0000 in winter
     * becomes 09:30:00.
     */
    private static ZonedDateTime atMinute(String wire) {
        return OffsetDateTime.parse(wire, WIRE).atZoneSameInstant(AMSTERDAM).withSecond(0);
    }

    private static Instant instant(JsonObject task) {
        return OffsetDateTime.parse(task.get("deadline_datetime").getAsString(), WIRE).toInstant();
    }

    private static String onScreen(String wire) {
        return atMinute(wire).format(SCREEN);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when the layout shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
