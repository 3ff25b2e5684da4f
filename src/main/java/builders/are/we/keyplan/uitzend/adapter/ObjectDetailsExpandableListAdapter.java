/*
 * Shows an object's tasks as item_task rows in an expandable list. Each row gets a TaskViewHolder
 * built from the inflated view, and binding hands the TmTask to the holder through setEntity and
 * then calls update.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.view.View;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.viewholder.TaskViewHolder;

public class ObjectDetailsExpandableListAdapter extends AbstractExpandableListAdapter<TmTask, TaskViewHolder> {

    public ObjectDetailsExpandableListAdapter(
        Context context,
        final User me,
        Group.GroupList groups
    )
    {
        super( context, me, groups, R.layout.item_task );
    }

    @Override
    TaskViewHolder onCreateViewHolder(View itemView)
    {
        return new TaskViewHolder( itemView );
    }

    @Override
    void onBindViewHolder(TaskViewHolder holder, Group g, TmTask task, int groupPosition, int childPosition, boolean isLastChild)
    {
        holder.setEntity( task );
        holder.update();
    }
}
