/*
 * Drives the app's photo features end to end through Robolectric against the test server from
 * AppTestBase: picking or capturing an image, the photo grid on a task, the swiping
 * PhotoViewActivity, deleting, and opening an attached document. Each test logs in and reaches a
 * TaskActivity or a task form through openTask, which clicks rows in the expandable lists. It then
 * acts on screens through clickMenu and pickImage. Work the app hands to the looper or to the
 * synchronization is awaited with platform.waitFor, which polls a condition. Checks read the local
 * content provider through photosOfTask and the server's rows and files through server, so each
 * test sees both sides of a synchronization.
 */
package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.EditTaskActivity;
import builders.are.we.keyplan.uitzend.activity.NewTaskActivity;
import builders.are.we.keyplan.uitzend.activity.ObjectActivity;
import builders.are.we.keyplan.uitzend.activity.PhotoViewActivity;
import builders.are.we.keyplan.uitzend.activity.TaskActivity;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J21 add a photo, J22 view photos, J23 delete a photo, J24 open an attached document. Legacy
 * graphics: native BitmapFactory.decodeFile needs java.io opened to Robolectric, which the
 * harness's JVM does not do.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PhotosTest extends AppTestBase {

    /**
     * Server-side path of the seed photo; tests reuse its bytes as a picked or captured image, or
     * upload them as a further photo.
     */
    private static final String SEED_PHOTO = "files/photo.jpg";

    /** A new app process starts with an empty image cache and file roots of its own; here both are static. */
    @Before
    public void forgetCaches() {
        // FileProvider caches its path roots per authority in this static map, so without a fresh
        // map a test would resolve Uris against roots built for an earlier test's context.
        ReflectionHelpers.setField(Api.getInstance(), "mImageLoader", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The server starts with two photo rows, one of them on task 1, so the grid shows one tile
     * first and the upload becomes server photo 3.
     */
    @Test
    public void addedPhotoIsResizedUploadedAndComesBack() throws Exception {
        // Registering a gallery for ACTION_PICK gives the add-photo item an app to offer; with
        // none, nothing starts, as the next test shows.
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "gallery");
        logIn("employee", "employee123");
        TaskActivity task = openTask(1, 1);
        assertEquals(1, photoGrid(task).getAdapter().getItemCount());

        // The app wraps its pick intent in a chooser; the inner EXTRA_INTENT is what the gallery
        // would receive.
        Intent chooser = pickImage(task);
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves the seed JPEG for the picked Uri, so the app's read of the
        // gallery result gets real image bytes.
        shadowOf(task.getContentResolver()).registerInputStream(picked, new FileInputStream(seedPhotoCopy(task)));
        // receiveResult runs onActivityResult synchronously, so the local photo row already exists
        // when the next line queries it.
        shadowOf(task).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // Before the synchronization runs: a new local photo, resized into the photo folder.
        TmPhoto local = photosOfTask(1).get(0);
        assertTrue(local.getIsNew());
        assertTrue(local.isLocal());
        // The stored file is the resized copy, so its decoded height is checked rather than the
        // seed's size.
        assertEquals(786, decode(Files.readAllBytes(new File(local.getUrl()).toPath())).getHeight());

        // The upload runs in the synchronization; row 3 appears on the server only once it has
        // posted.
        platform.waitFor("the upload", () -> server.findRow(COMPANY, "Photo", 3) != null);
        JsonObject uploaded = server.findRow(COMPANY, "Photo", 3);
        assertEquals(1, uploaded.get("tm_task_id").getAsInt());
        // The server holds the same resized image, so the local file is what was sent.
        Bitmap onServer = decode(server.getFile(COMPANY, uploaded.get("url").getAsString()));
        assertEquals(786, onServer.getHeight());

        // The next pull hands it back; the local copy is gone and the grid loads it from the server.
        platform.waitFor("the pulled photo", () -> photosOfTask(1).size() == 2 && photosOfTask(1).get(1).getTmPhotoId() == 3);
        // The local file is removed once the server copy takes over.
        assertFalse(new File(local.getUrl()).exists());
        RecyclerView grid = photoGrid(task);
        // The tile may show the local copy until the grid binds the pulled photo, loaded from the stand-in.
        platform.waitFor("the tile of the pulled photo", () -> {
            Bitmap shown = grid.getChildCount() == 2 ? loadedBitmap(grid.getChildAt(1).findViewById(R.id.image)) : null;
            return shown != null && shown.getHeight() == onServer.getHeight();
        });
    }

    /**
     * With no app registered for pick or capture, the add-photo item starts no intent and the task
     * screen stays open.
     */
    @Test
    public void addPhotoWithoutAnAppToPickOrCaptureStartsNothing() {
        logIn("employee", "employee123");
        TaskActivity task = openTask(1, 1);
        int before = platform.externalIntents.size();
        clickMenu(task, R.id.action_add_photo);
        assertEquals(before, platform.externalIntents.size());
        assertFalse(task.isFinishing());
    }

    /**
     * Started with no extras, the viewer gets an empty pager and does not fail.
     */
    @Test
    public void viewerOpenedWithoutPhotosShowsNone() {
        Activity main = logIn("employee", "employee123");
        main.startActivity(new Intent(main, PhotoViewActivity.class));
        PhotoViewActivity viewer = platform.waitForActivity(PhotoViewActivity.class);
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void photosLoadWithTheTokenAndSwipeWithTheirCaptions() throws Exception {
        // Adds photo 3 to task 1 before login, so the first sync brings two photos whose images
        // load with the auth token.
        uploadAsManager(1, server.getFile(COMPANY, SEED_PHOTO));
        logIn("employee", "employee123");
        TaskActivity task = openTask(1, 1);
        RecyclerView grid = photoGrid(task);
        // loadedBitmap is null for a placeholder or error resource, so non-null tiles hold decoded
        // photos.
        platform.waitFor("two loaded tiles", () -> grid.getChildCount() == 2
                && loadedBitmap(grid.getChildAt(0).findViewById(R.id.image)) != null
                && loadedBitmap(grid.getChildAt(1).findViewById(R.id.image)) != null);
        assertEquals(64, loadedBitmap(grid.getChildAt(0).findViewById(R.id.image)).getWidth());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.progressBar).getVisibility());

        // The viewer opens on the tapped photo; a swipe to the right shows the one before it.
        grid.getChildAt(1).performClick();
        PhotoViewActivity viewer = platform.waitForActivity(PhotoViewActivity.class);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        platform.waitFor("the second photo", () -> shownPhoto(pager) != null);
        // caption(3) formats photo 3's server creation time in the company time zone, so this
        // checks the viewer's conversion.
        assertEquals(caption(3), ((TextView) currentPage(pager).findViewById(R.id.photoCaptionTextView)).getText().toString());

        // Dragging from 10% to 90% of the width moves the content rightwards, which ViewPager
        // takes as going back to the previous page.
        swipe(pager, 0.1f, 0.9f);
        platform.waitFor("the first page", () -> pager.getCurrentItem() == 0);
        platform.waitFor("the first photo", () -> shownPhoto(pager) != null);
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.progressBar).getVisibility());
        assertEquals(caption(1), ((TextView) currentPage(pager).findViewById(R.id.photoCaptionTextView)).getText().toString());
    }

    /**
     * The viewer first only flags the photo and closes. The synchronization then removes the
     * server row and file, and after that the local row. With no photos left, the task hides its
     * photos group.
     */
    @Test
    public void deletedPhotoIsMarkedThenDeletedOnTheServerAndTheViewerCloses() {
        logIn("employee", "employee123");
        TaskActivity task = openTask(1, 1);
        photoGrid(task).getChildAt(0).performClick();
        PhotoViewActivity viewer = platform.waitForActivity(PhotoViewActivity.class);

        confirmDelete(viewer);
        // Deployed: only marked; the synchronization deletes it.
        assertTrue(viewer.isFinishing());
        assertTrue(TmPhoto.getById(task, 1).getIsDeleted());

        platform.waitFor("the deletion on the server", () -> server.findRow(COMPANY, "Photo", 1) == null);
        // The server drops the stored file together with the row.
        assertNull(server.getFile(COMPANY, SEED_PHOTO));
        platform.waitFor("the local deletion", () -> TmPhoto.getById(task, 1) == null);
        assertEquals(task, platform.top());
        platform.waitFor("the empty photo group", () -> !Platform.visibleTexts(task).contains(task.getString(R.string.task_details_group_photos)));
    }

    /**
     * Task 4 carries a PDF instead of an image. Tapping it downloads the file into the external
     * cache and fires ACTION_VIEW with a FileProvider Uri and a read grant.
     */
    @Test
    public void attachedDocumentIsDownloadedWithTheTokenAndOpenedInAViewer() throws Exception {
        logIn("manager", "manager123");
        TaskActivity task = openTask(4, 4);
        View tile = photoGrid(task).getChildAt(0);
        assertEquals("manual.pdf", ((TextView) tile.findViewById(R.id.fileName)).getText().toString());

        tile.performClick();
        platform.waitFor("the viewer intent", () -> !platform.externalIntents.isEmpty());
        Intent view = platform.externalIntents.get(0);
        File saved = new File(task.getExternalCacheDir(), "manual.pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Comparing with getUriForFile ties the intent to the saved file under the app's provider
        // authority.
        assertEquals(FileProvider.getUriForFile(task, task.getString(R.string.file_provider_authority), saved), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Byte equality with the server file shows the download was authorized and written whole.
        assertArrayEquals(server.getFile(COMPANY, "files/manual.pdf"), Files.readAllBytes(saved.toPath()));

        // No app on the device views PDFs.
        shadowOf(platform.application()).checkActivities(true);
        tile.performClick();
        platform.waitFor("the toast", () -> task.getString(R.string.no_application_to_view_file).equals(ShadowToast.getTextOfLatestToast()));
        // The count stays at one because the failed attempt recorded no further external intent.
        assertEquals(1, platform.externalIntents.size());
    }

    /** The task form keeps a camera photo local until saved; a new photo is deleted at once; a cancelled pick adds none. */
    @Test
    public void formPhotoFromTheCameraStaysLocalAndIsDeletedAtOnce() throws Exception {
        // A registered camera makes the chooser carry an ACTION_IMAGE_CAPTURE intent with an
        // output Uri.
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        logIn("manager", "manager123");
        TaskActivity task = openTask(3, 2);
        clickMenu(task, R.id.action_task_edit);
        EditTaskActivity form = platform.waitForActivity(EditTaskActivity.class);
        platform.waitFor("the form", () -> form.findViewById(R.id.scrollView).isShown());

        // A cancelled result with null data must add no photo and must not fail on the missing
        // intent.
        shadowOf(form).receiveResult(pickImage(form), Activity.RESULT_CANCELED, null);
        assertTrue(photosOfTask(2).isEmpty());

        Intent chooser = pickImage(form);
        // The camera writes the shared file that the output Uri stands for.
        File temp = TmPhoto.getTemporalFile(form);
        assertEquals(FileProvider.getUriForFile(form, form.getString(R.string.file_provider_authority), temp),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(temp.toPath(), server.getFile(COMPANY, SEED_PHOTO));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        // After a successful capture the app consumes the temporary file.
        assertFalse(TmPhoto.getTemporalFile(form).exists());
        TmPhoto local = photosOfTask(2).get(0);

        RecyclerView grid = form.findViewById(R.id.photosRecyclerView);
        platform.waitFor("the local tile", () -> grid.isShown() && grid.getChildCount() == 1);
        View tile = grid.getChildAt(0);
        // The dirty marker shows the photo is unsaved local data.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.isDirtyImageView).getVisibility());
        assertEquals(786, loadedBitmap(tile.findViewById(R.id.image)).getHeight());

        tile.performClick();
        PhotoViewActivity viewer = platform.waitForActivity(PhotoViewActivity.class);
        confirmDelete(viewer);
        assertTrue(viewer.isFinishing());
        // A photo that was never synchronized loses its row and file at once, while the server
        // keeps its two photos.
        assertTrue(photosOfTask(2).isEmpty());
        assertFalse(new File(local.getUrl()).exists());
        platform.waitFor("the form without photos", () -> platform.top() == form && !form.findViewById(R.id.photosGroup).isShown());
        assertEquals(2, server.rows(COMPANY, "Photo").size());
    }

    /** A new task's form recreated after a rotation keeps its task id, so its photo stays and goes with the task. */
    @Test
    public void newTaskFormKeepsItsPhotoWhenRecreated() throws Exception {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        logIn("manager", "manager123").findViewById(R.id.fab).performClick();
        NewTaskActivity form = platform.waitForActivity(NewTaskActivity.class);
        platform.waitFor("the form", () -> form.findViewById(R.id.scrollView).isShown());
        Intent chooser = pickImage(form);
        Files.write(TmPhoto.getTemporalFile(form).toPath(), server.getFile(COMPANY, SEED_PHOTO));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);

        // recreateTop rebuilds the form as a configuration change would; the recreated form must
        // still show the photo.
        NewTaskActivity again = (NewTaskActivity) platform.recreateTop();
        RecyclerView grid = again.findViewById(R.id.photosRecyclerView);
        platform.waitFor("the photo after recreation", () -> grid.isShown() && grid.getChildCount() == 1);
        ((TextView) again.findViewById(R.id.titleEditText)).setText("Photo of the leak");
        ((TextView) again.findViewById(R.id.detailsEditText)).setText("See the photo.");
        clickMenu(again, R.id.action_save_task);
        platform.waitFor("the photo on the server", () -> server.rows(COMPANY, "Photo").size() == 3);
        // The new task's server id is only known through its title, so the task rows are filtered
        // by it.
        JsonObject task = server.rows(COMPANY, "Task").stream().filter(t -> t.get("title").getAsString().equals("Photo of the leak")).findFirst().get();
        assertEquals(task.get("tm_task_id").getAsInt(), server.findRow(COMPANY, "Photo", 3).get("tm_task_id").getAsInt());
    }

    /** A photo another user deleted on the server fails to load: the tile and the viewer show the error image. */
    @Test
    public void failedLoadShowsTheErrorImage() throws Exception {
        logIn("employee", "employee123");
        // The manager's sync call deletes server photo 1 while this device still holds its row, so
        // loading its image fails.
        callAsManager("PUT", "synchronization", "application/json",
                "{\"insert\":{},\"update\":{},\"delete\":{\"Photo\":[1]}}".getBytes(StandardCharsets.UTF_8));
        TaskActivity task = openTask(1, 1);
        View tile = photoGrid(task).getChildAt(0);
        // The grid uses ic_image_empty_24dp as its error image, and the viewer uses the light
        // variant.
        platform.waitFor("the tile's error image", () -> resourceOf(tile.findViewById(R.id.image)) == R.drawable.ic_image_empty_24dp);
        assertEquals(View.GONE, tile.findViewById(R.id.progressBar).getVisibility());

        tile.performClick();
        PhotoViewActivity viewer = platform.waitForActivity(PhotoViewActivity.class);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        platform.waitFor("the viewer's error image", () -> currentPage(pager) != null
                && resourceOf(currentPage(pager).findViewById(R.id.photoImageView)) == R.drawable.ic_image_empty_light_24dp);
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.progressBar).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** From the My tasks list's object row to the task row on the object screen. */
    private TaskActivity openTask(int objectId, int taskId) {
        // Object rows are PmObject children in the main list, and task rows are TmTask children on
        // ObjectActivity.
        clickListChild(platform.top(), child -> child instanceof PmObject && ((PmObject) child).getPmObjectId() == objectId);
        clickListChild(platform.waitForActivity(ObjectActivity.class), child -> child instanceof TmTask && ((TmTask) child).getTmTaskId() == taskId);
        return platform.waitForActivity(TaskActivity.class);
    }

    /**
     * Polls until a child matches and the list is shown. It then expands the group, turns the
     * packed child position into a flat position and clicks that row.
     */
    private void clickListChild(Activity activity, Predicate<Object> match) {
        ExpandableListView list = activity.findViewById(R.id.list);
        // found[0] holds the group index and found[1] the child index; an array is used because
        // the lambda cannot assign locals, and the loops stop on the match.
        int[] found = new int[2];
        platform.waitFor("a list row", () -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (found[0] = 0; found[0] < adapter.getGroupCount(); found[0]++) {
                for (found[1] = 0; found[1] < adapter.getChildrenCount(found[0]); found[1]++) {
                    if (match.test(adapter.getChild(found[0], found[1]))) {
                        return list.isShown();
                    }
                }
            }
            return false;
        });
        list.expandGroup(found[0]);
        // The child rows are laid out only after a step, so the flat position is computed
        // afterwards.
        platform.step();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(found[0], found[1]));
        // getChildAt counts only laid-out rows, hence the offset: for example, flat position 5
        // with first visible 2 is child 3.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getExpandableListAdapter().getChildId(found[0], found[1]));
        platform.step();
    }

    /**
     * Some items become visible only once data loads, so this waits for that, then calls
     * onOptionsItemSelected directly instead of tapping the toolbar.
     */
    private void clickMenu(Activity activity, int itemId) {
        platform.waitFor("the menu item", () -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(itemId).isVisible());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
        platform.step();
    }

    /** Taps add photo and answers the picker intent the platform gets. */
    private Intent pickImage(Activity activity) {
        int before = platform.externalIntents.size();
        clickMenu(activity, R.id.action_add_photo);
        // Exactly one new external intent must be started, and it must be a chooser; the caller
        // answers it with receiveResult.
        assertEquals(before + 1, platform.externalIntents.size());
        Intent chooser = platform.externalIntents.get(before);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** Deletes the photo on screen; the synchronization it starts has not run yet on return. */
    private void confirmDelete(PhotoViewActivity viewer) {
        clickMenu(viewer, R.id.action_delete_photo);
        SessionTest.pressOk(ShadowDialog.getLatestDialog());
        // Idling runs the dialog's click handler, so the photo is flagged and the viewer is
        // finishing before this returns.
        shadowMainLooper().idle();
    }

    /** An app on the device that handles the intent. */
    private void installApp(Intent intent, String name) {
        // PackageManager queries need a ResolveInfo with a package and activity name to report the
        // intent as handled; both are built from name.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example." + name;
        app.activityInfo.name = app.activityInfo.packageName + ".Main";
        shadowOf(platform.application().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private static File seedPhotoCopy(Activity activity) throws IOException {
        // The copy sits in the app's cache dir so a FileInputStream can feed the shadow resolver.
        File file = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), server.getFile(COMPANY, SEED_PHOTO));
        return file;
    }

    private List<TmPhoto> photosOfTask(int taskId) {
        ContentResolver resolver = platform.application().getContentResolver();
        // Queries the app's content provider directly, filtered by task and in ascending photo id.
        return TmPhoto.createMany(resolver.query(WabContentProviderInfo.CONTENT_URI_TM_PHOTO, null,
                "TmPhoto.tm_task_id=?", new String[]{String.valueOf(taskId)}, "TmPhoto.tm_photo_id ASC"));
    }

    private static Bitmap decode(byte[] jpeg) {
        // Checks for the JPEG start-of-image marker, so a body that is not an image fails here
        // rather than as a null bitmap.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        return android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static Bitmap loadedBitmap(ImageView image) {
        Drawable drawable = image.getDrawable();
        // Only a BitmapDrawable not created from a resource counts; a resource id above 0 means a
        // placeholder or error image, and no drawable gives -1.
        return drawable instanceof BitmapDrawable && resourceOf(image) <= 0 ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static int resourceOf(ImageView image) {
        // Gives -1 when no drawable is set, which never equals a real resource id.
        return image.getDrawable() == null ? -1 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private RecyclerView photoGrid(Activity activity) {
        RecyclerView[] grid = new RecyclerView[1];
        // Waits until every adapter item is bound to a child, so callers can index tiles by
        // position.
        platform.waitFor("the photo grid", () -> (grid[0] = shownGrid(activity.getWindow().getDecorView())) != null
                && grid[0].getChildCount() == grid[0].getAdapter().getItemCount());
        return grid[0];
    }

    /**
     * Depth-first search in which the first shown view with that id wins, so hidden copies are
     * skipped.
     */
    private static RecyclerView shownGrid(View view) {
        if (view.getId() == R.id.photosRecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = shownGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page of the pager's current item, or null while it has none. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children in no fixed order; each page's
            // LayoutParams has a private position field, read by reflection, holding its adapter
            // index.
            if ((int) ReflectionHelpers.getField(page.getLayoutParams(), "position") == pager.getCurrentItem()) {
                return page;
            }
        }
        return null;
    }

    private static Bitmap shownPhoto(ViewPager pager) {
        View page = currentPage(pager);
        return page == null ? null : loadedBitmap(page.findViewById(R.id.photoImageView));
    }

    /** A finger swipe across the pager, between fractions of its width. */
    private void swipe(ViewPager pager, float from, float to) {
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float width = pager.getWidth();
        // Sends a down, eight moves 10 ms apart and an up at 90 ms along the middle line. For
        // example, from 0.1 to 0.9 on a 1000 px pager, the moves fall at 200, 300 and so on up to
        // 900 px, which gives the pager a drag distance and speed.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, width * (from + (to - from) * i / 8), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, width * to, y, 0));
        // Runs the queued work so the pager starts settling.
        platform.step();
    }

    /** The viewer's caption of a server photo: its creation time in the company's time zone. */
    private String caption(int photoId) throws Exception {
        // Parses the server timestamp with its numeric offset, then formats it in Amsterdam time
        // into photo_created_info.
        SimpleDateFormat wire = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        shown.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        String created = server.findRow(COMPANY, "Photo", photoId).get("created_datetime").getAsString();
        return platform.application().getString(R.string.photo_created_info, shown.format(wire.parse(created)));
    }

    /** Another user (the manager) adds a photo to the task, as the app uploads one. */
    private static void uploadAsManager(int taskId, byte[] jpeg) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single-part multipart body built by hand: the header lines in ISO-8859-1, the JPEG
        // bytes raw, then the closing boundary.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"file.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(jpeg);
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        callAsManager("POST", "tasks/" + taskId + "/photo", "multipart/form-data; boundary=b0undary", body.toByteArray());
    }

    /**
     * Sends a request with a fresh manager token and the company header, and fails the test unless
     * the response is 200.
     */
    private static void callAsManager(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Token " + server.createToken(COMPANY, "manager", "manager123"));
        connection.setRequestProperty("X-Company-Name", COMPANY);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
