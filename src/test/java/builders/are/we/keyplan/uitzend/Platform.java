/*
 * Imitates the Android platform for the app under Robolectric by keeping a stack of activity
 * controllers. launch() registers the app's content provider once and starts the first activity.
 * Each step() runs the main looper for 50 ms, hands started SynchronizationService intents to one
 * service object, starts new activities, and removes finished ones, delivering results and
 * resuming the activity below. Tests drive it through waitFor, waitForActivity and runFor, which
 * repeat step() on the wall clock, and call stopSynchronizationService at the end.
 */
package builders.are.we.keyplan.uitzend;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.support.design.widget.TextInputLayout;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.activity.BootstrapActivity;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProvider;
import builders.are.we.keyplan.uitzend.service.SynchronizationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the platform's part for the app under Robolectric: it keeps the activity stack (starting,
 * pausing, resuming and finishing activities and handing back results), hands started intents to
 * SynchronizationService, and lets time pass on the main looper while the app's threads work.
 */
public class Platform {

    /**
     * One activity on the stack, with the activity that started it and its request code, so a
     * result can be delivered when it finishes.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final int requestCode;
        /**
         * True once stop() has been called on the controller, so it is neither paused nor stopped
         * twice.
         */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Activity parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Ordered bottom to top; finished activities stay here until handleFinishedActivities removes
     * them.
     */
    private final List<Entry> mStack = new ArrayList<>();
    /** Intents for other apps (call, viewer, settings, picker), as the platform would resolve them. */
    public final List<Intent> externalIntents = new ArrayList<>();
    /** Every activity reached, in order, for a run to report. */
    public final List<Activity> reached = new ArrayList<>();
    /**
     * The activity most recently started or recreated; only the intents it started are picked up.
     */
    private Activity mLast;
    private IntentServiceController<SynchronizationService> mSynchronizationService;
    private int mStartId;
    private boolean mProviderCreated;

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher activity. */
    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), BootstrapActivity.class.getName()));
    }

    /** Starts the app from an intent for one of its activities; like the platform, it creates the app's provider first. */
    public Activity launch(Intent intent) {
        if (!mProviderCreated) {
            // Registered so that it exists before the first activity is built, as on a device.
            Robolectric.setupContentProvider(WabContentProvider.class, WabApplication.getContentProviderAuthority());
            mProviderCreated = true;
        }
        start(activityClass(intent.getComponent().getClassName()), intent, null, -1);
        return top();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** Lets about 50 ms pass: the main looper runs what is due, then started services and activities are handled. */
    public void step() {
        // Advances the looper's clock by 50 ms and runs every task due by then.
        shadowMainLooper().idleFor(Duration.ofMillis(50));
        handleStartedServices();
        handleStartedActivities();
        handleFinishedActivities();
        try {
            // The short real sleep gives the app's background threads time to post their results.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Steps until the condition holds, or fails after the timeout. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        // The timeout is wall-clock time; each step takes at least 5 ms, so the default 20000 ms
        // allows at most 4000 steps, about 200 s of looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; top activity: " + top());
            }
            step();
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> activityClass) {
        // A finishing activity that is still on top does not count.
        waitFor(activityClass.getSimpleName(), () -> activityClass.isInstance(top()) && !top().isFinishing());
        return (T) top();
    }

    /** Steps for the given time, for work whose end shows no sign. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Recreates the top activity, as a configuration change such as a rotation does. */
    public Activity recreateTop() {
        // The controller stays in its stack entry and now returns the new instance; the new
        // instance is not added to reached.
        mLast = mStack.get(mStack.size() - 1).controller.recreate().get();
        return mLast;
    }

    public void pressBack() {
        top().onBackPressed();
        step();
    }

    private void handleStartedServices() {
        Intent intent;
        // Drains every queued service intent; intents for other services are dropped.
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !SynchronizationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // One service object is built on first use, and every later intent reaches it through
            // onStartCommand with a rising start id.
            if (mSynchronizationService == null) {
                mSynchronizationService = Robolectric.buildIntentService(SynchronizationService.class, intent).create();
            }
            mSynchronizationService.get().onStartCommand(intent, 0, ++mStartId);
        }
    }

    private void handleStartedActivities() {
        if (mLast == null) {
            return;
        }
        ShadowActivity.IntentForResult started;
        // Plain startActivity calls show up here too, with request code -1.
        while ((started = shadowOf(mLast).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            String className = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            Class<? extends Activity> activityClass = null;
            // Implicit intents, and classes outside the application's package, go to
            // externalIntents and are not started.
            if (className != null && className.startsWith(application().getPackageName())) {
                activityClass = activityClass(className);
            }
            if (activityClass == null) {
                externalIntents.add(intent);
                continue;
            }
            if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
                // clearFor only calls finish(); the cleared activities leave the stack later in
                // this step, after the new activity has been pushed above them.
                clearFor(activityClass, (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
            // Read after clearFor, so with CLEAR_TOP the parent can be an activity that is already
            // finishing, and it then gets no result.
            Activity parent = top();
            start(activityClass, intent, parent, started.requestCode);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(String className) {
        try {
            return (Class<? extends Activity>) Class.forName(className, true, application().getClassLoader());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test.
            throw new AssertionError(e);
        }
    }

    /** CLEAR_TASK ends every activity; CLEAR_TOP ends those from the last instance of the class up. */
    private void clearFor(Class<? extends Activity> activityClass, boolean clearTask) {
        // Example: with stack [A, B, C, B2], where B2 is a second B, CLEAR_TOP for B stops the
        // loop at index 3, so only B2 finishes. CLEAR_TASK sets from to 0 and finishes all four.
        // With no instance of the class and no CLEAR_TASK, from stays -1 and nothing finishes.
        int from = clearTask ? 0 : -1;
        for (int i = mStack.size() - 1; i >= 0 && from < 0; i--) {
            if (activityClass.isInstance(mStack.get(i).controller.get())) {
                from = i;
            }
        }
        if (from >= 0) {
            for (int i = from; i < mStack.size(); i++) {
                mStack.get(i).controller.get().finish();
            }
        }
    }

    private void start(Class<? extends Activity> activityClass, Intent intent, Activity parent, int requestCode) {
        Entry previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        // The old top is paused before the new activity is created and stopped only after the new
        // one has resumed, the order the platform uses.
        if (previous != null && !previous.stopped) {
            previous.controller.pause();
        }
        // setup() takes the new activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mStack.add(new Entry(controller, parent, requestCode));
        mLast = controller.get();
        reached.add(mLast);
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    private void handleFinishedActivities() {
        // Walks from the top, so an activity above is handled before the one below it.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            if (!entry.stopped) {
                entry.controller.pause();
            }
            // A result goes only to a parent still on the stack and only for a non-negative
            // request code; onActivityResult is protected, hence the reflective call.
            if (entry.parent != null && entry.requestCode >= 0 && mStack.stream().anyMatch(e -> e.controller.get() == entry.parent)) {
                ShadowActivity shadow = shadowOf(activity);
                ReflectionHelpers.callInstanceMethod(entry.parent, "onActivityResult",
                        ClassParameter.from(int.class, entry.requestCode),
                        ClassParameter.from(int.class, shadow.getResultCode()),
                        ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
            // The activity below comes back only when the removed one was on top, and only if that
            // activity is not finishing itself.
            if (wasTop && !mStack.isEmpty()) {
                Entry below = mStack.get(mStack.size() - 1);
                if (below.stopped && !below.controller.get().isFinishing()) {
                    below.controller.restart().resume();
                    below.stopped = false;
                }
            }
            // Stopped after the activity below has resumed, as on a device.
            if (!entry.stopped) {
                entry.controller.stop();
            }
            entry.controller.destroy();
            // Removing an entry and running callbacks can change the stack, so the scan restarts
            // from the new top after the loop's i--.
            i = mStack.size();
        }
    }

    /** The texts that show on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts that show in the view and its children, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false if the view or any of its ancestors is not visible, so the whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // The hint comes before the texts of the field inside, because the group is visited before
        // its children.
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            texts.add(((TextInputLayout) view).getHint().toString());
        }
        // EditText is a TextView, so typed text is included; empty texts are not.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Lets the synchronization the app started run to its end and stops the service, so none runs on into the next test. */
    public void stopSynchronizationService() {
        if (mSynchronizationService == null) {
            return;
        }
        Looper looper = ReflectionHelpers.getField(mSynchronizationService.get(), "mServiceLooper");
        AtomicBoolean reached = new AtomicBoolean();
        // This runnable runs only after the intents already queued to the service's worker looper
        // are handled, so its flag marks the end of that work. Stepping in the meantime keeps the
        // main looper serving whatever the service posts there.
        new Handler(looper).post(() -> reached.set(true));
        waitFor("the synchronization to end", reached::get, 60000);
        // Dropping the controller lets the next started intent build a fresh service.
        mSynchronizationService.destroy();
        mSynchronizationService = null;
    }
}
