/*
 * Supplies a checkable list of TmTask rows. The constructor passes the row layout and the already
 * checked tasks to CheckableEntityListAdapter, and createNewViewHolder wraps each row in a
 * SelectableTaskViewHolder.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.viewholder.CheckableEntityViewHolderInterface;
import builders.are.we.keyplan.uitzend.viewholder.SelectableTaskViewHolder;

import java.util.List;

public class TaskListAdapter extends CheckableEntityListAdapter<TmTask> {

    /**
     * The checked state arrives as task objects rather than the ids the location list uses.
     */
    public TaskListAdapter(Context context, int rowLayout, List<TmTask> checkedTasks) {
        super(context, rowLayout, checkedTasks);
    }

    @Override
    protected CheckableEntityViewHolderInterface<TmTask> createNewViewHolder(@Nullable View convertView) {
        // getView passes the row it has just inflated; the holder looks up its views in it.
        return new SelectableTaskViewHolder( convertView );
    }
}
