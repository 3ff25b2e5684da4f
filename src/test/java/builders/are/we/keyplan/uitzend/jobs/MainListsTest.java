/*
 * Checks the app's main lists against the API server's seed data. Each test may first change rows
 * on the server, then logs in as the manager or the employee and reads the lists row by row, with
 * each row's shown texts joined. list() waits for a fragment's progress bar to go away, and
 * assertRows keeps stepping until the rows match or 10 s pass. The tall screen set by @Config lets
 * every row of a list be laid out at once, which rows() needs because it reads only laid-out
 * children.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.activity.SelectLocationsActivity;
import builders.are.we.keyplan.uitzend.fragment.AbstractMainContextFragment;
import builders.are.we.keyplan.uitzend.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J4 my tasks, J5 department tasks, J6 my objects and search, J7 location filter, J25 pull-to-refresh. */
@Config(qualifiers = "h1600dp")
public class MainListsTest extends AppTestBase {

    /** Fixed deadlines, so the groups (today ends at midnight) and the texts do not hang on the clock. */
    private static final String PAST = "2020-01-10T09:00:00+0000";
    private static final String FUTURE = "2099-06-15T10:00:00+0000";
    /**
     * The same dates in the form the list shows them, day-month-year.
     */
    private static final String PAST_TEXT = "10-01-2020";
    private static final String FUTURE_TEXT = "15-06-2099";

    /**
     * Tasks 1, 2 and 5 get the past deadline and tasks 3, 4, 6 and 8 the future one; task 7 keeps
     * its seeded value.
     */
    private void fixDeadlines() {
        for (int task : new int[]{1, 2, 5}) {
            server.updateRow(COMPANY, "Task", task, "deadline_datetime", PAST);
        }
        for (int task : new int[]{3, 4, 6, 8}) {
            server.updateRow(COMPANY, "Task", task, "deadline_datetime", FUTURE);
        }
    }

    @Test
    public void myTasksShowTodayLaterAndToAssignWithDeadlinesAndHaste() {
        fixDeadlines();
        MainActivity main = logIn("manager", "manager123");

        ExpandableListView list = list(main.getMyTasksFragment());
        // A past deadline lands under Today and a future one under Later; unassigned tasks follow
        // the Assign tasks row under To assign.
        assertRows(list, "Today",
                "Emergency lighting panel | Warehouse North | Emergency light out at loading dock | Urgent | " + PAST_TEXT,
                "Later",
                "Fire extinguisher set | Service centre South | Annual extinguisher inspection | " + FUTURE_TEXT,
                "To assign",
                "Assign tasks",
                "Warehouse boiler | Warehouse North | Leaking valve on warehouse boiler | " + PAST_TEXT,
                "Air handling unit | Head office | Noise from ventilation unit | " + FUTURE_TEXT);
        assertEquals("My tasks", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // The past deadline is drawn in the deadlineBeyond colour and the future one in
        // deadlineDefault.
        assertEquals(color(main, R.color.deadlineBeyond), deadlineColor(list, PAST_TEXT));
        assertEquals(color(main, R.color.deadlineDefault), deadlineColor(list, FUTURE_TEXT));
    }

    @Test
    public void myTasksOfAnEmployeeOrderAnObjectsTasksAndShowTheNextDeadline() {
        fixDeadlines();
        // A task without a deadline is listed under Today with the text No deadline.
        server.updateRow(COMPANY, "Task", 1, "deadline_datetime", null);
        // The air handling unit gets a second task of the employee; the urgent one comes first.
        server.updateRow(COMPANY, "Task", 6, "rm_employee_id", 2);
        // Task 6 gets a deadline one day before FUTURE.
        server.updateRow(COMPANY, "Task", 6, "deadline_datetime", "2099-06-14T10:00:00+0000");
        // The haste flag adds the Urgent text to the object's row.
        server.updateRow(COMPANY, "Task", 3, "is_haste", true);
        MainActivity main = logIn("employee", "employee123");

        // No To assign group for someone who manages nothing; the completed task 7 is left out.
        ExpandableListView list = list(main.getMyTasksFragment());
        assertRows(list, "Today",
                "Central heating boiler | Head office | Check boiler pressure | No deadline",
                "Later",
                "Air handling unit | Head office | Replace air filters, Noise from ventilation unit | Urgent | " + FUTURE_TEXT,
                "Fire extinguisher set | Service centre South | Clear path to extinguishers | " + FUTURE_TEXT);
        assertEquals(color(main, R.color.deadlineNone), deadlineColor(list, "No deadline"));
    }

    @Test
    public void departmentTasksShowTheObjectsWithTheEmployeesHoldingTheirTasks() {
        fixDeadlines();
        // With task 6 moved to employee 2, the Air handling unit row counts two tasks for that
        // employee.
        server.updateRow(COMPANY, "Task", 6, "rm_employee_id", 2);
        MainActivity main = logIn("manager", "manager123");

        navigate(main, R.id.nav_department_tasks);
        // Unassigned tasks and those of the Facilities department (task 8) are not counted.
        assertRows(list(main.getDepartmentTasksFragment()), "Today",
                "Emergency lighting panel | Warehouse North | Marieke de Vries (1)",
                "Central heating boiler | Head office | Jeroen Bakker (1)",
                "Later",
                "Air handling unit | Head office | Jeroen Bakker (2)",
                "Fire extinguisher set | Service centre South | Marieke de Vries (1)");
        assertEquals("Department tasks", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void myObjectsAreFilteredByNameOrIdAsTheQueryIsTyped() {
        MainActivity main = logIn("manager", "manager123");
        // The search item is absent while My tasks is shown.
        assertNull(toolbarItem(main, R.id.search));

        navigate(main, R.id.nav_my_objects_overview);
        ExpandableListView list = list(main.getMyObjectsOverviewFragment());
        assertRows(list,
                "Air handling unit | Head office | 1 task for Technical service | 1 unassigned task",
                "Central heating boiler | Head office | 1 task for Technical service",
                "Emergency lighting panel | Warehouse North | 1 task for Technical service",
                "Fire extinguisher set | Service centre South | 2 tasks for Facilities, Technical service",
                "Warehouse boiler | Warehouse North | 1 unassigned task");

        MenuItem search = toolbarItem(main, R.id.search);
        search.expandActionView();
        // The step lets the expanded search view be laid out before its text field is looked up.
        platform.step();
        TextView query = search.getActionView().findViewById(R.id.search_src_text);
        query.setText("Boiler");
        assertRows(list,
                "Central heating boiler | Head office | 1 task for Technical service",
                "Warehouse boiler | Warehouse North | 1 unassigned task");
        // A leading # matches by object id.
        query.setText("#3");
        assertRows(list, "Emergency lighting panel | Warehouse North | 1 task for Technical service");
        // A query with an apostrophe that matches no object empties the list and shows the
        // no-results text.
        query.setText("it's");
        platform.waitFor("the no-results text", () -> Platform.visibleTexts(main).contains("No objects found."));
        assertRows(list);
        query.setText("");
        // Clearing the query brings all five objects back.
        platform.waitFor("all objects again", () -> rows(list).size() == 5);
    }

    @Test
    public void pickedLocationsAreStoredCountedAndFilterTheLists() {
        fixDeadlines();
        MainActivity main = logIn("employee", "employee123");
        assertRows(list(main.getMyTasksFragment()), "Today",
                "Central heating boiler | Head office | Check boiler pressure | " + PAST_TEXT, "Later",
                "Air handling unit | Head office | Replace air filters | " + FUTURE_TEXT,
                "Fire extinguisher set | Service centre South | Clear path to extinguishers | " + FUTURE_TEXT);
        // All three locations count as picked before any choice is saved.
        assertEquals("Locations (3 of 3)", locationFilterTitle(main));

        navigate(main, R.id.nav_location_filter);
        SelectLocationsActivity select = platform.waitForActivity(SelectLocationsActivity.class);
        ListView locations = select.findViewById(R.id.listView);
        platform.waitFor("the locations", () -> locations.getChildCount() == 3);
        assertEquals(Arrays.asList("Head office", "Warehouse North", "Service centre South"), Platform.visibleTexts(locations));
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) locations.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
        // Unticking the first and third rows leaves only Warehouse North ticked.
        locations.performItemClick(locations.getChildAt(0), 0, 0);
        locations.performItemClick(locations.getChildAt(2), 2, 2);
        MenuItem save = toolbarItem(select, R.id.action_save);
        assertTrue(save.isVisible());
        // Saving closes the picker, and the wait below confirms that MainActivity is back on top.
        select.onOptionsItemSelected(save);

        platform.waitForActivity(MainActivity.class);
        // Setting row 2 stores the choice as the string 2.
        assertEquals("2", Setting.getById(main, 2).getSetting());
        assertEquals("Locations (1 of 3)", locationFilterTitle(main));
        // The employee has no task at the Warehouse North.
        platform.waitFor("the no-results text", () -> Platform.visibleTexts(main).contains("You have no tasks."));
        // The list then ends up with no rows at all.
        assertRows(list(main.getMyTasksFragment()));

        navigate(main, R.id.nav_my_objects_overview);
        assertRows(list(main.getMyObjectsOverviewFragment()),
                "Emergency lighting panel | Warehouse North | 1 task for Technical service",
                "Warehouse boiler | Warehouse North | 1 task for Technical service");
    }

    @Test
    public void closingTheLocationPickAfterAskingKeepsTheFilter() {
        MainActivity main = logIn("manager", "manager123");
        navigate(main, R.id.nav_location_filter);
        SelectLocationsActivity select = platform.waitForActivity(SelectLocationsActivity.class);
        ListView locations = select.findViewById(R.id.listView);
        platform.waitFor("the locations", () -> locations.getChildCount() == 3);
        locations.performItemClick(locations.getChildAt(1), 1, 1);

        // Pressing Home after a change asks before closing, and the picker stays open while the
        // dialog shows.
        select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(select.isFinishing());
        // Confirming closes without saving: setting 2 stays absent and the title still counts 3 of
        // 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        platform.waitForActivity(MainActivity.class);
        assertNull(Setting.getById(main, 2));
        assertEquals("Locations (3 of 3)", locationFilterTitle(main));
        // Head office tasks are still listed, so no filter was applied.
        assertTrue(rows(list(main.getMyTasksFragment())).toString().contains("Head office"));
    }

    @Test
    public void pullToRefreshSynchronizesAndTheListShowsTheServersChanges() {
        fixDeadlines();
        MainActivity main = logIn("manager", "manager123");
        ExpandableListView list = list(main.getMyTasksFragment());
        // Eight rows: Today with one task, Later with one task, To assign, Assign tasks and two
        // unassigned tasks.
        assertEquals(8, rows(list).size());

        server.updateRow(COMPANY, "Task", 4, "title", "Inspect extinguishers and labels");
        // Task 2, the one listed under Today, is marked completed on the server.
        server.updateRow(COMPANY, "Task", 2, "completed_datetime", "now");
        // What the layout does when the list is pulled down: show the spinner, tell its listener.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.getMyTasksFragment().getView();
        swipe.setRefreshing(true);
        // The listener is read from the layout's private field, which is how a real pull reaches
        // it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

        // After the sync, the completed task and its now empty Today group are gone, and task 4's
        // new title shows.
        assertRows(list, "Later",
                "Fire extinguisher set | Service centre South | Inspect extinguishers and labels | " + FUTURE_TEXT,
                "To assign",
                "Assign tasks",
                "Warehouse boiler | Warehouse North | Leaking valve on warehouse boiler | " + PAST_TEXT,
                "Air handling unit | Head office | Noise from ventilation unit | " + FUTURE_TEXT);
        // Waiting for the spinner to stop lets the sync finish before its version is checked.
        platform.waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        // The stored version must equal the server's, so the sync took in every change.
        assertEquals(server.getVersion(COMPANY), Setting.getLastSyncVersion(main));
    }

    // ---------------------------------------------------------------- helpers

    private void navigate(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Lets the main looper handle what the menu action posted.
        platform.step();
    }

    private static MenuItem toolbarItem(android.app.Activity activity, int itemId) {
        // Returns null when the toolbar's menu has no such item.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    private static String locationFilterTitle(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_location_filter).getTitle().toString();
    }

    /** The fragment's list once every group has loaded. */
    private ExpandableListView list(AbstractMainContextFragment<?> fragment) {
        // Uses waitFor's default limit of 20 s.
        platform.waitFor("the list of " + fragment.getClass().getSimpleName(), () -> fragment.getView() != null
                && fragment.getView().findViewById(R.id.loadingDataProgressBar).getVisibility() == View.GONE);
        return fragment.getView().findViewById(R.id.list);
    }

    /** Each row of the list as its shown texts joined by " | ". */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        // Only children that are laid out are counted, which is why the class asks for a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Platform.visibleTexts(list.getChildAt(i));
            // Children that show no text are skipped.
            if (!texts.isEmpty()) {
                rows.add(String.join(" | ", texts));
            }
        }
        return rows;
    }

    /** Waits until the list shows these rows (texts fill in as the loaders finish), then asserts them. */
    private void assertRows(ExpandableListView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // Polls for up to 10 s; a timeout falls through to the comparison below.
            platform.waitFor("rows " + want, () -> rows(list).equals(want), 10000);
        } catch (AssertionError timedOut) {
            // The assertion below shows the difference.
        }
        assertEquals(want, rows(list));
    }

    private static int deadlineColor(ExpandableListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView deadline = list.getChildAt(i).findViewById(R.id.deadlineTextView);
            // The first row whose deadline text matches wins; if no row matches, the test fails.
            if (deadline != null && deadline.getText().toString().equals(text)) {
                return deadline.getCurrentTextColor();
            }
        }
        throw new AssertionError("no deadline " + text);
    }

    private static int color(MainActivity main, int colorId) {
        return ContextCompat.getColor(main, colorId);
    }
}
