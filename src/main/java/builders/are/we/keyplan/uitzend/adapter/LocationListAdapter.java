/*
 * Supplies a checkable list of PmLocation rows. The constructor hands the row layout and the
 * selected ids to CheckableEntityListAdapter, and createNewViewHolder wraps each row in a
 * SelectableLocationViewHolder.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.keyplan.uitzend.viewholder.CheckableEntityViewHolderInterface;
import builders.are.we.keyplan.uitzend.viewholder.SelectableLocationViewHolder;

import java.util.ArrayList;

public class LocationListAdapter extends CheckableEntityListAdapter<PmLocation> {

    /**
     * The selection comes in as Integer ids, whereas the task and task type adapters are given
     * model objects.
     */
    public LocationListAdapter(Context context, int rowLayout, ArrayList<Integer> selectedIds) {
        super(context, rowLayout, selectedIds);
    }

    @Override
    protected CheckableEntityViewHolderInterface<PmLocation> createNewViewHolder(@Nullable View convertView) {
        // getView passes the row it has just inflated; the holder looks up its views in it.
        return new SelectableLocationViewHolder(convertView);
    }
}
