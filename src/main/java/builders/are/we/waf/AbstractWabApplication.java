/*
 * Base Application that works out when the whole app enters the foreground or background and gives
 * subclasses hooks for both. It also holds shared Volley request queues, an image loader,
 * analytics trackers and Sentry error reporting. onCreate reads the toast-logging preference and
 * the BuildConfig constants, then initialises Sentry if a Sentry URL is defined. The static
 * capture and logging helpers read that state. Activity lifecycle callbacks record the latest
 * activity state in one field. onTrimMemory combines that state with the trim level to decide when
 * the app has gone to the background.
 */
package builders.are.we.waf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import builders.are.we.waf.libraries.PreferencesAbstract;
import builders.are.we.waf.libraries.volley.BitmapLruCache;
import builders.are.we.waf.libraries.volley.JSendResponse;
import builders.are.we.waf.libraries.volley.NoSSLv3SocketFactory;
import builders.are.we.waf.model.MeInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.UserBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public abstract class AbstractWabApplication<M extends MeInterface> extends Application implements Application.ActivityLifecycleCallbacks {

  public static final String TAG = AbstractWabApplication.class.getSimpleName();

  /**
   * Values recorded by the activity lifecycle callbacks in mCurrentState; the SparseArrays below
   * only map them to names for log output.
   */
  public static final int STATE_UNKNOWN = 0x00;
  public static final int STATE_CREATED = 0x01;
  public static final int STATE_STARTED = 0x02;
  public static final int STATE_RESUMED = 0x03;
  public static final int STATE_PAUSED = 0x04;
  public static final int STATE_STOPPED = 0x05;
  public static final int STATE_DESTROYED = 0x06;

  private static final SparseArray<String> TRIM_MEMORY_LEVELS = new SparseArray<>();

  static {
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_COMPLETE, "TRIM_MEMORY_COMPLETE");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_MODERATE, "TRIM_MEMORY_MODERATE");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, "TRIM_MEMORY_BACKGROUND");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, "TRIM_MEMORY_UI_HIDDEN");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, "TRIM_MEMORY_RUNNING_CRITICAL");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, "TRIM_MEMORY_RUNNING_LOW");
    TRIM_MEMORY_LEVELS.append(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, "TRIM_MEMORY_RUNNING_MODERATE");
  }

  private static final SparseArray<String> APP_STATES = new SparseArray<>();

  static {
    APP_STATES.append(STATE_UNKNOWN, "STATE_UNKNOWN");
    APP_STATES.append(STATE_CREATED, "STATE_CREATED");
    APP_STATES.append(STATE_STARTED, "STATE_STARTED");
    APP_STATES.append(STATE_RESUMED, "STATE_RESUMED");
    APP_STATES.append(STATE_PAUSED, "STATE_PAUSED");
    APP_STATES.append(STATE_STOPPED, "STATE_STOPPED");
    APP_STATES.append(STATE_DESTROYED, "STATE_DESTROYED");
  }

  /**
   * Negative values, so their names in STATE_FLAGS cannot collide with the STATE_ constants when
   * both are logged.
   */
  private static final int FLAG_STATE_FOREGROUND = -1;
  private static final int FLAG_STATE_BACKGROUND = -2;
  private static final SparseArray<String> STATE_FLAGS = new SparseArray<>();

  static {
    STATE_FLAGS.append(FLAG_STATE_FOREGROUND, "FLAG_STATE_FOREGROUND");
    STATE_FLAGS.append(FLAG_STATE_BACKGROUND, "FLAG_STATE_BACKGROUND");
  }

  protected static AbstractWabApplication sAbstractWabApplication;

  private static boolean mIsToastLoggingEnabled = false;
  private static String buildConfigSentryUrl = null;
  private static String buildConfigEnv = null;
  /**
   * Holds only the most recent lifecycle event from any activity, not a per-activity state, so the
   * last callback received wins.
   */
  private int mCurrentState = STATE_UNKNOWN;
  /**
   * Starts as background so that the first onActivityStarted fires applicationWillEnterForeground.
   */
  private int mStateFlag = FLAG_STATE_BACKGROUND;
  private M mMe;
  private Tracker mTracker;
  private FirebaseAnalytics mFirebaseAnalytics;
  private static ImageLoader sImageLoader;
  private static RequestQueue sRequestQueue;
  private static RequestQueue sRequestImageQueue;
  /**
   * Level of the latest onTrimMemory call; delayedOnTrimMemory compares against it to drop a
   * delayed recheck once a different level has arrived.
   */
  private int lastTrimLevel;

  @Override
  public void onCreate() {
    super.onCreate();
    // Read before the logToast call below, which checks this flag.
    mIsToastLoggingEnabled = PreferencesAbstract.getToastLoggingEnabled(getApplicationContext());
    mCurrentState = STATE_UNKNOWN;
    registerActivityLifecycleCallbacks(this);
    // Must be set before logToast, which does nothing while getInstance returns null; getContext
    // and the queue getters also depend on it.
    sAbstractWabApplication = this;
    logToast("application onCreate");
    // Sentry is initialised only when the subclass's BuildConfig class declares a String
    // SENTRY_URL; every capture call is skipped otherwise.
    collectBuildConfigProperties();
    if (buildConfigSentryUrl != null)  {
      Sentry.init(buildConfigSentryUrl, new AndroidSentryClientFactory(getApplicationContext()));
      Sentry.getStoredClient().setEnvironment(buildConfigEnv);
    }
  }
  
  /**
   * Return a constant named {@code propertyConstantName} from the BuildConfig class.
   * @param propertyConstantName constant name to get to build config
   * @return a string representation of the value defined inside the {@link #getBuildConfig()}
   *          class otherwise null
   */
  protected String getBuildConfigProperty(String propertyConstantName) {
    // A missing field or a null static value throws, and the catch turns that into a null result;
    // a field of any non-String type also gives null.
    String result = null;
    try {
      Field field = getBuildConfig().getField(propertyConstantName);
      Class<?> clazz = field.getType();
      if (clazz == String.class) {
        result = field.get(null).toString();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }
  
  /**
   * Stores the values in static fields, so the most recently created instance decides whether
   * Sentry reporting is active.
   */
  protected void collectBuildConfigProperties() {
    buildConfigSentryUrl = getBuildConfigProperty("SENTRY_URL");
    buildConfigEnv = getBuildConfigProperty("ENV");
  }
  
  protected void setupDefaultExceptionHandler() {
    // Reads buildConfigSentryUrl, so this has an effect only after onCreate has collected the
    // build config properties.
    if (buildConfigSentryUrl != null) {
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      if (handler != null) {
        Log.d(TAG, "current handler class=" + handler.getClass().getName());
      }
      // Checking for an existing wrapper means repeated calls never stack one Sentry handler on
      // top of another.
      if (!(handler instanceof SentryUncaughtExceptionHandler)){
        Thread.setDefaultUncaughtExceptionHandler(new SentryUncaughtExceptionHandler(handler));
      }
    }
  }

  protected void removeSslV3Protocol() {
    try {
      // Installs a TLS context with default key and trust managers, wrapped so the default
      // HttpsURLConnection socket factory goes through NoSSLv3SocketFactory.
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, null, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static AbstractWabApplication getInstance() {
    return sAbstractWabApplication;
  }

  @NonNull
  public static Context getContext() {
    // Callers must wait until onCreate has set the static instance.
    return AbstractWabApplication.getInstance().getApplicationContext();
  }
  
  /**
   * Created lazily on first use. Images go through the separate queue below, so they use a
   * different queue from other requests.
   */
  public static RequestQueue getRequestQueue() {
    if (sRequestQueue == null) {
      sRequestQueue = Volley.newRequestQueue(getContext());
    }
    return sRequestQueue;
  }

  public static RequestQueue getRequestImageQueue() {
    if (sRequestImageQueue == null) {
      sRequestImageQueue = Volley.newRequestQueue(getContext());
    }
    return sRequestImageQueue;
  }

  public static void captureException(JSendResponse jSendResponse) {
    HashMap<String, Object> extraInfo = new HashMap<>();
    Map<String, Object> responseInfo = new HashMap<>();
    responseInfo.put("status", jSendResponse.getStatus().toString());
    responseInfo.put("data", jSendResponse.getData());
    responseInfo.put("message", jSendResponse.getMessage() != null ? jSendResponse.getMessage() : "null");
    responseInfo.put("code", String.valueOf(jSendResponse.getCode()));
    extraInfo.put("JSendResponse", responseInfo);
    
    // The request section is added only when the method, URL and headers are all known; otherwise
    // only the response fields are sent.
    if (jSendResponse.getRequestMethod() != null
        && jSendResponse.getRequestUrl() != null
        && jSendResponse.getRequestHeaders() != null) {
      Map<String, Object> requestInfo = new HashMap<>();
      requestInfo.put("method", jSendResponse.getRequestMethod());
      requestInfo.put("url", jSendResponse.getRequestUrl());
      // The raw authorization header is left out; only a masked token is reported
      Map<String, Object> headers = new HashMap<>(jSendResponse.getRequestHeaders());
      headers.remove("Authorization");
      requestInfo.put("headers", headers);
      if (jSendResponse.getRequestHeaders().get("Authorization") != null) {
        // The "Token " prefix is stripped and only the first and last five characters are kept.
        // For example, "Token abcdefghijkl" is reported as "abcde...hijkl"; a shorter token as "...".
        final String token = jSendResponse.getRequestHeaders().get("Authorization").replace("Token ", "");
        requestInfo.put("_token", token.length() >= 5 ? token.substring(0,5) + "..." + token.substring(token.length() - 5) : "...");
      }
      extraInfo.put("Request", requestInfo);
    }
    captureException(new JsendResponseException(jSendResponse), extraInfo);
  }

  public static void captureException(Throwable throwable) {
    captureException(throwable, null);
  }

  @SuppressLint("DefaultLocale")
  public static void captureException(Throwable throwable, HashMap<String, Object> extraInfo) {
    // The stack trace is always printed, even when Sentry is not configured.
    throwable.printStackTrace();
    if (buildConfigSentryUrl != null) {
      if (extraInfo != null) {
        // Extras need a hand-built ERROR event; without extras the throwable is sent directly.
        final EventBuilder eventBuilder = new EventBuilder()
            .withMessage(throwable.getMessage())
            .withLevel(Event.Level.ERROR)
            .withLogger(AbstractWabApplication.class.getName())
            .withSentryInterface(new ExceptionInterface(throwable));

        for (Iterator<Map.Entry<String, Object>> iterator = extraInfo.entrySet().iterator(); iterator.hasNext();){
          Map.Entry<String, Object> extra = iterator.next();
          eventBuilder.withExtra(String.valueOf(extra.getKey()), extra.getValue());
          // Entries are removed while they are copied, so the caller's map is empty after the
          // call.
          iterator.remove();
        }
        // Send the event
        Sentry.capture(eventBuilder);
      } else {
        Sentry.capture(throwable);
      }
    }
  }

  public static void logToast(String message) {
    // Depends on the static flag loaded in onCreate or switched by toggleToastLogging.
    if (mIsToastLoggingEnabled && AbstractWabApplication.getInstance() != null) {
      Toast.makeText(AbstractWabApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
  }

  protected abstract Class<?> getBuildConfig();

  protected abstract Tracker createGoogleAnalyticsTracker();

  public ImageLoader getImageLoader() {
    if (sImageLoader == null) {
      // Shares the image request queue and a bitmap memory cache across all callers, because both
      // are static.
      sImageLoader = new ImageLoader(getRequestImageQueue(), new BitmapLruCache());
    }
    return sImageLoader;
  }

  public M getMe() {
    return mMe;
  }

  public void setMe(M me) {
    this.mMe = me;
    // A null user clears mMe but leaves the user already set in Sentry unchanged.
    if (mMe != null) {
      Sentry.setUser(new UserBuilder().setId(String.valueOf(me.getId())).setUsername(me.getName()).build());
    }
  }

  public synchronized Tracker getDefaultTracker() {
    // Synchronized lazy creation; the subclass factory runs again on a later call only if it
    // returned null.
    if (mTracker == null) {
      mTracker = createGoogleAnalyticsTracker();
    }
    return mTracker;
  }

  public synchronized FirebaseAnalytics getFirebaseTracker() {
    if (mFirebaseAnalytics == null) {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    return mFirebaseAnalytics;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    Log.d(TAG, String.format("onActivityCreated -> %1$s", activity.getClass().getSimpleName()));
  }

  @Override
  public void onActivityStarted(Activity activity) {
    Log.d(TAG, String.format("onActivityStarted -> %1$s - current state:%2$d app state: %3$d", activity.getClass().getSimpleName(), mCurrentState, mStateFlag));
    // Foreground is reported only when the app was flagged as background and the previous event
    // was unknown, stopped or destroyed. Moving from activity A to B pauses A before B starts, so
    // B's start sees PAUSED and fires nothing. If no qualifying trim arrived while stopped, the
    // flag stays foreground and no event fires on return.
    if ((mCurrentState == STATE_UNKNOWN || mCurrentState == STATE_STOPPED || mCurrentState == STATE_DESTROYED) && mStateFlag == FLAG_STATE_BACKGROUND) {
      applicationWillEnterForeground();
      mStateFlag = FLAG_STATE_FOREGROUND;
    }
    // Set after the check above, because the check needs the state that came before this start.
    mCurrentState = STATE_STARTED;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Log.d(TAG, String.format("onActivityResumed -> %1$s", activity.getClass().getSimpleName()));
    mCurrentState = STATE_RESUMED;
  }

  @Override
  public void onActivityPaused(Activity activity) {
    Log.d(TAG, String.format("onActivityPaused -> %1$s", activity.getClass().getSimpleName()));
    mCurrentState = STATE_PAUSED;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    Log.d(this.getClass().getSimpleName(), String.format("onActivityStopped -> %1$s", activity.getClass().getSimpleName()));
    mCurrentState = STATE_STOPPED;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    Log.d(TAG, String.format("onActivitySaveInstanceState -> %1$s", activity.getClass().getSimpleName()));
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    Log.d(this.getClass().getSimpleName(), String.format("onActivityDestroyed -> %1$s", activity.getClass().getSimpleName()));
    mCurrentState = STATE_DESTROYED;
  }

  public void delayedOnTrimMemory(final int level) {
    Log.d(this.getClass().getSimpleName(), String.format("delayedOnTrimMemory -> %1$s[%2$d]", TRIM_MEMORY_LEVELS.get(level), level));
    // Re-runs the check only if no other trim level arrived during the delay; by then the paused
    // activity may have reached STOPPED.
    if (this.lastTrimLevel == level) {
      onTrimMemory(level);
    }
  }

  @Override
  public void onTrimMemory(int level) {
    Log.d(this.getClass().getSimpleName(), String.format("onTrimMemory -> %1$s[%2$d] - current state:%3$s[%4$d] app state: %5$s[%6$d]", TRIM_MEMORY_LEVELS.get(level), level, APP_STATES.get(mCurrentState), mCurrentState, STATE_FLAGS.get(mStateFlag), mStateFlag));
    super.onTrimMemory(level);
    this.lastTrimLevel = level;
    // Levels at or above TRIM_MEMORY_UI_HIDDEN (UI hidden, background, moderate, complete) mean
    // the UI is no longer visible; the lower RUNNING_ levels never switch the flag.
    if (mCurrentState == STATE_STOPPED && level >= TRIM_MEMORY_UI_HIDDEN) { //STATE_STOPPED
      // The flag check makes the background hook fire once per foreground period, even if several
      // trims arrive.
      if (mStateFlag == FLAG_STATE_FOREGROUND) {
        applicationDidEnterBackground();
        mStateFlag = FLAG_STATE_BACKGROUND;
      }
    } else if (mCurrentState == STATE_DESTROYED && level >= TRIM_MEMORY_UI_HIDDEN) { //STATE_DESTROYED
      if (mStateFlag == FLAG_STATE_FOREGROUND) {
        applicationDidDestroyed();
        mStateFlag = FLAG_STATE_BACKGROUND;
      }
    } else if (mCurrentState == STATE_PAUSED && level >= TRIM_MEMORY_UI_HIDDEN) { //STATE_PAUSED
      // While paused, the activity's stop may not have arrived yet, so the decision is retried
      // after 200 ms through a Handler on the calling thread's looper.
      int delay = 200;
      new Handler().postDelayed(() -> delayedOnTrimMemory(level), delay);
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    Log.d(TAG, "onTerminate");
    logToast("application terminate");
  }

  protected void applicationDidDestroyed() {
    Log.d(TAG, "applicationDidDestroyed");
    logToast("application did destroyed");
  }

  protected void applicationDidEnterBackground() {
    Log.d(TAG, "applicationDidEnterBackground");
    logToast("application did enter background");
  }

  protected void applicationWillEnterForeground() {
    Log.d(TAG, "applicationWillEnterForeground");
    logToast("application did enter foreground");
  }
  
  public void toggleToastLogging() {
    // The new value is saved to preferences, so onCreate restores it the next time the process
    // starts.
    mIsToastLoggingEnabled = !mIsToastLoggingEnabled;
    PreferencesAbstract.setToastingLoggingEnabled(getApplicationContext(), mIsToastLoggingEnabled);
    Toast.makeText(getApplicationContext(), "Toast logging is now " + (mIsToastLoggingEnabled ? "ENABLED" : "DISABLED"), Toast.LENGTH_LONG).show();
  }
  
  public boolean isServiceRunning(String serviceName) {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    ActivityManager.RunningServiceInfo service;
    // A missing ActivityManager gives an empty list, so the result is false.
    List<ActivityManager.RunningServiceInfo> runningServices = (manager != null) ? manager.getRunningServices(Integer.MAX_VALUE) : new ArrayList<>();
    
    for (Iterator<ActivityManager.RunningServiceInfo> serviceIterator = runningServices.iterator(); serviceIterator.hasNext(); ) {
      service = serviceIterator.next();
      // Matches on the fully qualified class name of each running service.
      if (service.service.getClassName().equals(serviceName)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isOnline() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    // False when there is no connectivity service, no active network, or the active network is not
    // connected.
    return networkInfo != null && networkInfo.isConnected();
  }
  
  /**
   * Reports uncaught exceptions to Sentry first, then passes them on to the handler that was
   * installed before, so the usual crash handling still happens.
   */
  private static class SentryUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
    
    SentryUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
      this.defaultExceptionHandler = defaultExceptionHandler;
    }
    
    @Override
    public void uncaughtException(Thread pThread, Throwable pException) {
      captureException(pException);
      defaultExceptionHandler.uncaughtException(pThread, pException);
    }
  }
  
  /**
   * Wraps a failed JSend response as an exception, so it can be sent to Sentry with a stack trace;
   * the message is "---" when the response has none.
   */
  static class JsendResponseException extends Exception {
    
    JsendResponseException(JSendResponse jSendResponse) {
      super((jSendResponse.getMessage() != null) ? jSendResponse.getMessage() : "---");
    }
  }
}
