/*
 * Multi-select list screen for entities of type T. Subclasses supply the CursorLoader and the
 * conversion from cursor to list, while the adapter keeps which items are checked. The starting
 * intent carries the preselection as JSON of whole entities or as integer ids, and that form
 * decides the form of the RESULT_OK result from the save action. The up button returns
 * RESULT_CANCELED, asking first when the selection changed and is not empty.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.adapter.CheckableEntityListAdapter;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.waf.GsonBuilder;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSelectEntitiesActivity<T extends AbstractModel> extends AbstractActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Extra key used both for the incoming preselection and for the saved result, when ids are
     * exchanged.
     */
    public static final String INTENT_DATA_SELECTED_ENTITY_IDS = "selectedEntityIds";
    public static final String INTENT_DATA_SELECTED_ENTITIES_JSON = "selectedEntitiesJson";
    private static final int LOADER_ENTITIES = 1;
    /**
     * Cache filled by getGenericClass, so the reflection runs at most once per instance.
     */
    private Class<T> inferredClass;
    protected CheckableEntityListAdapter<T> mAdapter;
    /**
     * Cursor behind the adapter's current entities; it stays open until the next load result or a
     * loader reset closes it.
     */
    protected Cursor mCursor;
    private Menu mMenu;
    /**
     * Set on the first tap and read only to decide whether leaving needs a confirmation.
     */
    private boolean mSelectionChanged = false;

    /**
     * True when the intent carried ids rather than JSON, so save answers with ids as well.
     */
    private boolean mEntitiesBasedOnPk = false;

    protected int getAdapterResourceId() {
        return R.layout.item_selectable_entity;
    }

    protected boolean shouldSelectAtLeastOne() {
        return true;
    }

    /**
     * Takes T from the subclass's generic superclass. The type argument's toString, e.g. "class
     * x.Task", is split on the space and the second part is loaded by name. This assumes the
     * runtime class extends this class directly with a concrete class argument.
     */
    public Class<T> getGenericClass() throws ClassNotFoundException {
        if (inferredClass == null) {
            inferredClass =  (Class<T>) Class.forName(((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0].toString().split(" ")[1]);
        }

        return inferredClass;
    }

    @Override
    protected void onCreateExtended(Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        setContentView(R.layout.activity_select_entities);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupAddNewTaskFloatingButton();

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // When both extras are present, the JSON form takes precedence and mEntitiesBasedOnPk
        // stays false.
        if (getIntent().hasExtra(INTENT_DATA_SELECTED_ENTITIES_JSON)) {
            mAdapter = createEntityListAdapter(this, getSelectedEntitiesFromIntent());
        } else if (getIntent().hasExtra(INTENT_DATA_SELECTED_ENTITY_IDS)) {
            mAdapter = createEntityListAdapterByPks(this, getSelectedEntityIdsFromIntent());
            mEntitiesBasedOnPk = true;
        }

        // A tap flips the item's check, records the change and refreshes the save item's
        // visibility.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            mAdapter.toggleChecked(position);
            mSelectionChanged = true;
            updateMenu();
        });

        listView.setAdapter(mAdapter);

        // Starts or reconnects the loader; its data arrives in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ENTITIES, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_tasks_activity_actions, menu);

        // save menu reference
        mMenu = menu;

        // Taps can happen before the menu exists, so the current selection is applied as soon as
        // the menu is created.
        updateMenu();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Before onCreateOptionsMenu runs, mMenu is null and nothing happens.
     */
    private void updateMenu() {
        // update menu if exists
        if (mMenu != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                updateMenuItem(mMenu.getItem(i));
            }
        }
    }

    private void updateMenuItem(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                // With the default rule, 0 checked items hide Save and 1 shows it. If
                // shouldSelectAtLeastOne returns false, Save is always visible.
                menuItem.setVisible(!shouldSelectAtLeastOne() || mAdapter.getCheckedItems().size() > 0);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Confirmation is asked only when the selection changed and still has checked
                // items; an untouched or emptied selection closes at once.
                if (mSelectionChanged && mAdapter.getCheckedItems().size() > 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.task_details_close_edit)
                            .setPositiveButton(R.string.core_yes, (dialog, which) -> {
                                setResult(RESULT_CANCELED, new Intent());
                                finish();
                            })
                            .setNegativeButton(R.string.core_no, null)
                            .show();
                } else {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                return true;
            case R.id.action_save:
                Intent intent = new Intent();

                // The result mirrors the incoming form, so callers read back the same extra they
                // passed in.
                if (mEntitiesBasedOnPk) {
                    intent.putExtra(INTENT_DATA_SELECTED_ENTITY_IDS, mAdapter.getCheckedItemIds());
                } else {
                    intent.putExtra(INTENT_DATA_SELECTED_ENTITIES_JSON, GsonBuilder.getGson().toJson(mAdapter.getCheckedItems()));
                }

                setResult(RESULT_OK, intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Gson needs the runtime element type, so a TypeToken for ArrayList of T is built from
     * getGenericClass. If that class cannot be loaded, the stack trace is printed and an empty
     * list is returned.
     */
    protected List<T> getSelectedEntitiesFromIntent() {
        String selectedEntitiesJson = getIntent().getStringExtra(INTENT_DATA_SELECTED_ENTITIES_JSON);
        List<T> entities = new ArrayList<>();

        if (selectedEntitiesJson != null) {
            try {
                Class<T> cls = getGenericClass();
                Type type = TypeToken.getParameterized(ArrayList.class, cls).getType();
                entities = GsonBuilder.getGson().fromJson(selectedEntitiesJson, type);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return entities;
        }

        return new ArrayList<>();
    }

    /**
     * Returns null when the intent has no ids extra.
     */
    protected ArrayList<Integer> getSelectedEntityIdsFromIntent() {
        return getIntent().getIntegerArrayListExtra(INTENT_DATA_SELECTED_ENTITY_IDS);
    }


    /**
     * Closes the held cursor if it is still open and drops the reference, so it is never closed
     * twice.
     */
    protected void resetCursor() {
        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }

            mCursor = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ENTITIES:
                return createLoader();
        }

        return null;
    }

    protected abstract CursorLoader createLoader();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ENTITIES:
                // The previous cursor is closed before the new one is kept; the entities are built
                // from the new cursor before the reference is stored.
                resetCursor();
                mAdapter.setEntities(createMany(cursor));
                mCursor = cursor;
                break;
        }
    }

    protected abstract List<T> createMany(Cursor cursor);

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case LOADER_ENTITIES:
                // The loader's data is no longer usable, so the adapter is emptied and the held
                // cursor is released.
                mAdapter.setEntities(null);
                resetCursor();
                break;
        }
    }

    /**
     * Returns null unless a subclass overrides it to build the adapter over the preselected
     * entities from the JSON extra.
     */
    protected CheckableEntityListAdapter<T> createEntityListAdapter(final Context context, final List<T> checkedItems) {
        return null;
    }

    /**
     * Returns null unless a subclass overrides it to build the adapter from the ids extra.
     */
    protected CheckableEntityListAdapter<T> createEntityListAdapterByPks(final Context context, final ArrayList<Integer> selectedEntityIds) {
        return null;
    }
}
