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
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.BuildConfig;
import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.api.responsecallback.ApiResponseAuthorizationCheckCallbackAbstract;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.SettingContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.fragment.AbstractFormsListsFragment;
import builders.are.we.keyplan.uitzend.fragment.AbstractMainContextFragment;
import builders.are.we.keyplan.uitzend.fragment.DepartmentTasksFragment;
import builders.are.we.keyplan.uitzend.fragment.MyObjectsOverviewFragment;
import builders.are.we.keyplan.uitzend.fragment.MyTasksFragment;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.Setting;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.libraries.utils.LocaleUtils;
import builders.are.we.waf.libraries.volley.JSendResponse;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives drawer selections and the fragments' object and assign clicks; the fields below keep
 * the active filter type and the shown fragment in step.
 */
public class MainActivity extends AbstractActivity implements NavigationView.OnNavigationItemSelectedListener, AbstractFormsListsFragment.OnMainContextFragmentInteractionListener {
    private DrawerLayout mDrawerLayout;
    /**
     * Fragment currently shown in R.id.container; when another type is chosen it is hidden rather
     * than removed, and it is reloaded after the location filter changes.
     */
    private AbstractMainContextFragment mActiveMainContextFragment = null;

    private NavigationView mNavigationView;
    private TextView mNavigationUserTextView;
    private ImageView mNavigationIsManagerImageView;
    private TextView mNavigationDepartmentTextView;
    private TextView mNavigationEnvironmentTextView;
    private TextView mNavigationDatabaseVersionTextView;
    private TextView mNavigationTimeZoneTextView;

    /**
     * Each of these is created once by its getter and then reused, so switching back to a type
     * shows the same hidden instance.
     */
    private MyObjectsOverviewFragment mMyObjectsOverviewFragment;
    private DepartmentTasksFragment mDepartmentTasksFragment;
    private MyTasksFragment mMyTasksFragment;

    private static final String TRACK_SCREEN = "Main";

    /**
     * Bundle key under which onSaveInstanceState stores the active filter type for
     * onCreateExtended to read back.
     */
    private static final String SAVE_STATE_FILTER_TYPE = "FilterType";

    /**
     * Created on the first onResume and reused; it is registered in onResume and unregistered in
     * onPause, so it only reacts while the screen is in front.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Null only before the first fragment is chosen; setCurrentActiveFilterType treats null as
     * nothing active, so its first call always goes on to show a fragment.
     */
    private FilterType mCurrentActiveFilterType = null;

    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupAddNewTaskFloatingButton();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer; syncState sets the icon to
        // match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Turns off the overscroll glow on every direct child of the navigation view, which holds
        // its menu list.
        for (int i = 0; i < mNavigationView.getChildCount(); i++) {
            mNavigationView.getChildAt(i).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        View headerView = mNavigationView.getHeaderView(0);

        mNavigationUserTextView = (TextView) headerView.findViewById(R.id.navigationUserTextView);
        mNavigationIsManagerImageView = (ImageView) headerView.findViewById(R.id.navigationIsManagerImageView);
        mNavigationDepartmentTextView = (TextView) headerView.findViewById(R.id.navigationDepartmentTextView);

        TextView appNameTextView = (TextView) headerView.findViewById(R.id.appName);
        // These three views are looked up on the activity layout, not on the header view like the
        // user and department views above.
        mNavigationDatabaseVersionTextView = (TextView) findViewById(R.id.databaseVersionTextView);
        mNavigationEnvironmentTextView = (TextView) findViewById(R.id.environmentTextView);
        mNavigationTimeZoneTextView = (TextView) findViewById(R.id.timeZoneTextView);

        if (appNameTextView != null) {
            appNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerAppNameViewClicks++;

                    // The counter lives in a field and is reset on reaching 9, so every ninth tap
                    // on the app name toggles toast logging.
                    if (drawerAppNameViewClicks == 9) {
                        drawerAppNameViewClicks = 0;
                        getWabApplication().toggleToastLogging();
                    }
                }
            });
        }

        mNavigationUserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerNameViewClicks++;

                if (drawerNameViewClicks == 9) {
                    drawerNameViewClicks = 0;

                    // Every ninth tap on the user name flips the stored language: "nl" becomes
                    // "default", and any other stored value becomes "nl".
                    String language = Preferences.getLanguage(MainActivity.this).toLowerCase();

                    if (language.equals("nl")) {
                        Preferences.setLanguage(MainActivity.this, "default");
                        language = "default";
                    } else {
                        Preferences.setLanguage(MainActivity.this, "nl");
                        language = "nl";
                    }

                    Toast.makeText(
                            MainActivity.this,
                            "Changing language to \"" + LocaleUtils.getLocaleByLanguage(language).getDisplayLanguage() + "\"...",
                            Toast.LENGTH_LONG
                    ).show();

                    // Restart the process so the new language is applied everywhere;
                    // the delay gives the toast time to show first.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProcessPhoenix.triggerRebirth(MainActivity.this);
                        }
                    }, 2000);
                }
            }
        });

        TextView appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
        // The version text is built from the version name and code, for example "v1.3.20".
        appVersionTextView.setText(String.format(Locale.getDefault(), "v%s.%d", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        // Fills the header now; if no user is loaded yet, only the sync version gets set.
        updateNavigationView();

        // Clean up old fragments so we start with a clean setup.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getFragments() != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                for (Fragment fragment : fragmentManager.getFragments()) {
                    fragmentTransaction.remove(fragment);
                }

                // commitNow applies the removals at once, so the tag lookups in
                // setCurrentActiveFilterType find no restored fragments and add fresh ones instead
                // of showing stale ones.
                fragmentTransaction.commitNow();
            }
        } catch (Exception e) {
            // Fishy state, ignore and continue.
            WabApplication.captureException(e);
        }

        // Clearing both fields makes the next call skip its early return and its hide step, so the
        // chosen fragment is simply added.
        mCurrentActiveFilterType = null;
        mActiveMainContextFragment = null;

        FilterType filterType = null;

        if (savedInstanceState != null) {
            filterType = (FilterType) savedInstanceState.getSerializable(SAVE_STATE_FILTER_TYPE);
        }

        if (filterType == null) {
            filterType = FilterType.TODO;
        }

        setCurrentActiveFilterType(filterType);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The enum is stored as a Serializable and read back by onCreateExtended under the same
        // key.
        outState.putSerializable(SAVE_STATE_FILTER_TYPE, mCurrentActiveFilterType);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    Log.d(TAG, "Intent action: " + intent.getAction());

                    // Runs for ME_UPDATED and NEW_DATABASE_VERSION broadcasts; after the debug
                    // hook it redraws the header so it reflects the new user data or sync version.
                    debugDatabase();

                    updateNavigationView();
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCASTS.ME_UPDATED);
        intentFilter.addAction(Constants.BROADCASTS.NEW_DATABASE_VERSION);

        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        debugDatabase();

        // Marks the drawer item for the active type on every resume, so the highlight matches the
        // shown fragment after returning from another screen.
        setCurrentMainContextChecked();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the registration in onResume; a new registration follows on the next resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @SuppressLint("StaticFieldLeak")
    private void updateNavigationView() {
        // Loads the last sync version in the background; onPostExecute runs on the UI thread and
        // writes it with a "v" prefix, so 42 shows as "v42".
        new Setting.AsyncTaskLoadLastSyncVersion() {
            @Override
            protected void onPostExecute(Integer databaseVersion) {
                super.onPostExecute(databaseVersion);

                mNavigationDatabaseVersionTextView.setText(String.format(Locale.getDefault(), "v%d", databaseVersion));
            }
        }.execute(this);

        User me = getWabApplication().getMe();

        // Without a loaded user the remaining header views keep whatever text they already had.
        if (me == null) {
            return;
        }

        mNavigationUserTextView.setText(me.toString());
        mNavigationTimeZoneTextView.setText(Preferences.getCompanyTimeZone(this));
        mNavigationIsManagerImageView.setVisibility(me.isManager() ? View.VISIBLE : View.GONE);
        mNavigationDepartmentTextView.setText(me.getDisplayDepartments());

        // The environment label is hidden whenever a user is loaded.
        mNavigationEnvironmentTextView.setVisibility(View.GONE);

        MenuItem locationFilterItem = mNavigationView.getMenu().findItem(R.id.nav_location_filter);

        if (locationFilterItem != null) {
            // The title receives the filtered count and the total count, for example 2 and 5 when
            // two of five locations are selected.
            locationFilterItem.setTitle(getString(
                    R.string.menu_location_filter,
                    me.getFilteredPmLocationIdsCount(),
                    me.getAllPmLocationIdsCount()
            ));
        }
    }

    private void setCurrentMainContextChecked() {
        int index;

        switch (mCurrentActiveFilterType) {
            case TODO:
                index = 0;
                break;
            case DEPARTMENT:
                index = 1;
                break;
            case MY_OBJECTS:
                index = 2;
                break;
            default:
                index = -1;
                break;
        }

        if (mNavigationView != null) {
            mNavigationView.getMenu().getItem(index).setChecked(true);
        }
    }

    private void setCurrentActiveFilterType(FilterType filterType) {
        // Choosing the type that is already active leaves fragments, title and menu as they are.
        if (mCurrentActiveFilterType != null && filterType == mCurrentActiveFilterType) {
            // Nothing to do when this filter type is already active.
            return;
        }

        AbstractMainContextFragment fragmentToShow = null;

        // Only these three types yield a fragment; for any other type no transaction is made, but
        // the type is still stored and the menu rebuilt.
        switch (filterType) {
            case TODO:
                fragmentToShow = getMyTasksFragment();
                break;
            case DEPARTMENT:
                fragmentToShow = getDepartmentTasksFragment();
                break;
            case MY_OBJECTS:
                fragmentToShow = getMyObjectsOverviewFragment();
                break;
        }

        if (fragmentToShow != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Fragments are tagged with their class's simple name, so each class has at most one
            // tagged instance; the outgoing fragment is hidden only if it was actually added.
            if (mActiveMainContextFragment != null && fragmentManager.findFragmentByTag(mActiveMainContextFragment.getClass().getSimpleName()) != null) {
                // Stop all potential remaining listeners.
                mActiveMainContextFragment.hideSwipeToRefreshAndCancelListener();
                fragmentTransaction.hide(mActiveMainContextFragment);
            }

            // The first visit to a type adds its fragment; later visits show the hidden instance,
            // keeping its state.
            if (fragmentManager.findFragmentByTag(fragmentToShow.getClass().getSimpleName()) == null) {
                fragmentTransaction.add(R.id.container, fragmentToShow, fragmentToShow.getClass().getSimpleName());
            } else {
                fragmentTransaction.show(fragmentToShow);
            }

            // commit is asynchronous, while the title and mActiveMainContextFragment are updated
            // straight away.
            fragmentTransaction.commit();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getMainContextTitle(filterType));
            }

            mActiveMainContextFragment = fragmentToShow;
        }

        // Stored even when no fragment matched, so onCreateOptionsMenu and startNewTaskActivity
        // use the new type.
        mCurrentActiveFilterType = filterType;

        // Let onCreateOptionsMenu redraw for the new filter type
        invalidateOptionsMenu();
    }

    /**
     * Gives the toolbar title for a type; any type outside the three cases yields null.
     */
    private String getMainContextTitle(FilterType filterType) {
        String title = null;

        switch (filterType) {
            case TODO:
                title = getString(R.string.screen_my_tasks);
                break;
            case DEPARTMENT:
                title = getString(R.string.screen_department_tasks);
                break;
            case MY_OBJECTS:
                title = getString(R.string.screen_object_overview);
                break;
        }

        return title;
    }

    @Override
    protected boolean enableBackButtonWarning() {
        return true;
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }

    /**
     * Creates the fragment on first use and returns the same instance afterwards; the two getters
     * below work the same way.
     */
    public MyTasksFragment getMyTasksFragment() {
        if (mMyTasksFragment == null) {
            mMyTasksFragment = new MyTasksFragment();
        }

        return mMyTasksFragment;
    }

    public DepartmentTasksFragment getDepartmentTasksFragment() {
        if (mDepartmentTasksFragment == null) {
            mDepartmentTasksFragment = new DepartmentTasksFragment();
        }

        return mDepartmentTasksFragment;
    }

    public MyObjectsOverviewFragment getMyObjectsOverviewFragment() {
        if (mMyObjectsOverviewFragment == null) {
            mMyObjectsOverviewFragment = new MyObjectsOverviewFragment();
        }

        return mMyObjectsOverviewFragment;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the base class handle
        // it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tap counters for the two hidden header gestures; each goes back to 0 when it reaches 9.
     */
    private int drawerAppNameViewClicks = 0;
    private int drawerNameViewClicks = 0;

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Ids without a case fall through to closing the drawer, and the method always returns
        // true.
        switch (id) {
            case R.id.nav_my_tasks:
                trackEvent("navigation", "my_tasks");
                setCurrentActiveFilterType(FilterType.TODO);
                break;
            case R.id.nav_department_tasks:
                trackEvent("navigation", "department_tasks");
                setCurrentActiveFilterType(FilterType.DEPARTMENT);
                break;
            case R.id.nav_my_objects_overview:
                trackEvent("navigation", "my_objects_overview");
                setCurrentActiveFilterType(FilterType.MY_OBJECTS);
                break;
            case R.id.nav_location_filter:
                Intent intent = new Intent(this, SelectLocationsActivity.class);
                // The currently filtered location ids are passed in so they start out selected in
                // the picker.
                intent.putIntegerArrayListExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITY_IDS, getWabApplication().getMe().getFilteredPmLocationIdsAsList());
                // The request code is matched in onActivityResult. The current filtered location ids
                // are passed so they start out selected.
                startActivityForResult(intent, Constants.REQUEST_CODES.SELECT_LOCATIONS);
                break;
            case R.id.nav_new_task:
                trackEvent("navigation", "new_task");
                startNewTaskActivity();
                break;

            case R.id.nav_logout:
                trackEvent("navigation", "logout");
                // The spinner stays up until the shared runnable dismisses it, whichever logout
                // path finishes.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.logging_out));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // Final step shared by every logout path: dismiss the dialog, wipe the local
                // database and user info, open BootstrapActivity and finish this activity.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        getWabApplication().resetDatabaseAndUserInfo();

                        Intent bootstrapIntent = new Intent(MainActivity.this, BootstrapActivity.class);
                        // CLEAR_TOP removes activities above an existing BootstrapActivity in the
                        // task, so back does not lead into the logged-out screens.
                        bootstrapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(bootstrapIntent);
                        finish();
                    }
                };

                // The first lambda runs when the server is reachable and asks it to log out; the
                // second runs when it is not.
                Api.getInstance().isServerReachableAsynchronous(
                        () -> {
                            ApiResponseAuthorizationCheckCallbackAbstract apiResponseLogoutCallback = new ApiResponseAuthorizationCheckCallbackAbstract() {
                                @Override
                                public Activity getActivity() {
                                    return MainActivity.this;
                                }

                                @Override
                                protected void onFailureAndError(JSendResponse jSendResponse, boolean isError) {
                                    // A failed logout is reported with the server's message, or
                                    // "-" when there is no response or message, and the local
                                    // logout still goes ahead.
                                    WabApplication.captureException(new Exception(
                                            String.format("Logout failed: %s", jSendResponse != null && jSendResponse.getMessage() != null ? jSendResponse.getMessage() : "-")
                                    ));

                                    MainActivity.this.trackEvent("logout", "logout_failed");

                                    failOrSuccess();
                                }

                                @Override
                                public void onSuccess(JSendResponse jSendResponse) {
                                    MainActivity.this.trackEvent("logout", "logout_success");

                                    failOrSuccess();
                                }

                                private void failOrSuccess() {
                                    // Success and failure both end in the same local logout, so
                                    // the device is signed out either way.
                                    runnable.run();
                                }
                            };
                            Api.getInstance().logout(apiResponseLogoutCallback);
                        },
                        () -> {
                            // The server can't be reached, so log out locally only.
                            trackEvent("logout", "logout_no_connection");
                            // Posts the runnable to the UI thread, where the dialog dismissal and
                            // the activity start take place.
                            runOnUiThread(runnable);
                        }
                );
                break;
        }

        // The drawer is closed after any item, including the ones that start another activity.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void startNewTaskActivity() {
        // The new task screen receives the active filter type as its context.
        startNewTaskActivity(mCurrentActiveFilterType);
    }

    @Override
    public void onObjectClicked(PmObject pmObject, FilterType filterType, EntryContext entryContext) {
        // Logs the object id, filter type and entry context, the same three values then passed to
        // ObjectActivity.
        Log.d(TAG, String.format("onObjectClicked: %d %s %s", pmObject.getPmObjectId(), filterType.toString(), entryContext.toString()));

        Intent intent = new Intent(this, ObjectActivity.class);
        intent.putExtra(Constants.INTENT_DATA.FILTER_TYPE, filterType);
        intent.putExtra(Constants.INTENT_DATA.ENTRY_CONTEXT, entryContext);
        intent.putExtra(Constants.INTENT_DATA.OBJECT_ID, pmObject.getPmObjectId());

        startActivity(intent);
    }

    @Override
    public void onAssignClicked(FilterType filterType) {
        // Opens the bulk assignment screen with no extras.
        startActivity(new Intent(this, AssignBulkTasksActivity.class));
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only MY_OBJECTS inflates its own menu with a search field; every other type uses the
        // base class's menu.
        switch (mCurrentActiveFilterType) {
            case MY_OBJECTS:
                getMenuInflater().inflate(R.menu.my_objects_actions, menu);

                MenuItem searchObjectsItem = menu.findItem(R.id.search);

                // Without a search item the inflated menu is shown as it is.
                if (searchObjectsItem == null) {
                    return true;
                }

                SearchView searchView = (SearchView) searchObjectsItem.getActionView();
                searchView.setQueryHint(getString(R.string.object_search_hint));

                // Remove the left padding of the search field
                LinearLayout ll = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);

                if (ll != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
                    params.leftMargin = 0;
                }

                // Query text goes to the objects fragment, which the getter has created whenever
                // MY_OBJECTS was set through setCurrentActiveFilterType.
                searchView.setOnQueryTextListener(mMyObjectsOverviewFragment);
                break;
            default:
                return super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the location picker started with request code SELECT_LOCATIONS. A cancelled
        // pick leaves everything unchanged.
        if (requestCode == Constants.REQUEST_CODES.SELECT_LOCATIONS) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen ids under the same key used to pass in the
                // preselection.
                ArrayList<Integer> ids = data.getIntegerArrayListExtra(AbstractSelectEntitiesActivity.INTENT_DATA_SELECTED_ENTITY_IDS);

                Setting setting = new Setting();
                // The selected ids are stored as a comma-joined string, for example 3, 8 and 12
                // become "3,8,12", in the setting with id ID_FILTERED_PM_LOCATIONS.
                setting.setSetting(TextUtils.join(",", ids));
                setting.setSettingId(SettingContract.ID_FILTERED_PM_LOCATIONS);

                // Writes the setting through the content provider before anything reads it back.
                getContentResolver().insert(WabContentProviderInfo.CONTENT_URI_SETTING, setting.getContentValues());

                // The order matters: the setting is saved first, then the user is rebuilt, so the
                // header counts and the fragment reload both see the new filter.
                getWabApplication().setupMe();

                updateNavigationView();

                if (mActiveMainContextFragment != null) {
                    // Reloads the shown fragment so its list applies the new location filter.
                    mActiveMainContextFragment.reload();
                }
            }
        }
    }

    /**
     * Hook called on every resume and on each received broadcast; it does nothing here.
     */
    protected void debugDatabase() {
        // Override in sub class to debug.
    }
}
