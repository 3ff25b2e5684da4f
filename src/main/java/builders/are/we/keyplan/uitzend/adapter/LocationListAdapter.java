package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import builders.are.we.keyplan.uitzend.model.PmLocation;
import builders.are.we.keyplan.uitzend.viewholder.CheckableEntityViewHolderInterface;
import builders.are.we.keyplan.uitzend.viewholder.SelectableLocationViewHolder;

import java.util.ArrayList;

/**
 * Checkable list of locations; the rows are bound by SelectableLocationViewHolder and the
 * pre-checked rows come from a list of ids rather than from entities.
 */
public class LocationListAdapter extends CheckableEntityListAdapter<PmLocation> {

    public LocationListAdapter(Context context, int rowLayout, ArrayList<Integer> selectedIds) {
        super(context, rowLayout, selectedIds);
    }

    @Override
    protected CheckableEntityViewHolderInterface<PmLocation> createNewViewHolder(@Nullable View convertView) {
        // convertView may be null here, so the holder must build or accept a fresh row.
        return new SelectableLocationViewHolder(convertView);
    }
}
