/*
 * Supplies a checkable list of TmTaskType rows. The constructor passes the row layout and the
 * selected task types to CheckableEntityListAdapter, and createNewViewHolder wraps each row in a
 * SelectableTaskTypeViewHolder.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import builders.are.we.keyplan.uitzend.model.TmTaskType;
import builders.are.we.keyplan.uitzend.viewholder.CheckableEntityViewHolderInterface;
import builders.are.we.keyplan.uitzend.viewholder.SelectableTaskTypeViewHolder;

import java.util.List;

public class TaskTypeListAdapter extends CheckableEntityListAdapter<TmTaskType> {

    /**
     * The selection arrives as task type objects rather than the ids the location list uses.
     */
    public TaskTypeListAdapter(Context context, int rowLayout, List<TmTaskType> selectedTaskTypes) {
        super(context, rowLayout, selectedTaskTypes);
    }

    @Override
    protected CheckableEntityViewHolderInterface<TmTaskType> createNewViewHolder(@Nullable View convertView) {
        // getView passes the row it has just inflated; the holder looks up its views in it.
        return new SelectableTaskTypeViewHolder(convertView);
    }
}
