/*
 * Location version of the generic entity selection screen. It supplies the content provider loader
 * for locations, the conversion of cursor rows into PmLocation models, and a LocationListAdapter.
 * Unlike the task and task type screens, it overrides the factory that takes a list of primary
 * keys rather than loaded entities.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import builders.are.we.keyplan.uitzend.adapter.CheckableEntityListAdapter;
import builders.are.we.keyplan.uitzend.adapter.LocationListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.model.PmLocation;

import java.util.ArrayList;
import java.util.List;

public class SelectLocationsActivity extends AbstractSelectEntitiesActivity<PmLocation> {
    public static final String TRACK_SCREEN = "SelectLocations";

    @Override
    protected CheckableEntityListAdapter<PmLocation> createEntityListAdapterByPks(Context context, ArrayList<Integer> primaryKeys) {
        // Builds the adapter from primary keys together with the base class's row layout id.
        return new LocationListAdapter(context, getAdapterResourceId(), primaryKeys);
    }

    @Override
    protected List<PmLocation> createMany(Cursor cursor) {
        return PmLocation.createMany(cursor, false);
    }

    @Override
    protected CursorLoader createLoader() {
        // A null projection, selection and sort order ask for every column of every location row,
        // in the provider's default order.
        return new CursorLoader(this, WabContentProviderInfo.CONTENT_URI_PM_LOCATION, null, null, null, null);
    }
}
