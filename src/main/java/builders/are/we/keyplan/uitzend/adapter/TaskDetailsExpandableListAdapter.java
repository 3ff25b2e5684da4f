/*
 * Lists TmTask children with the item_task row layout. The holder is a plain BaseViewHolder
 * created without looking up any views, and binding leaves the inflated row as it is.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.view.View;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.viewholder.BaseViewHolder;

public class TaskDetailsExpandableListAdapter extends AbstractExpandableListAdapter<TmTask, BaseViewHolder> {

    public TaskDetailsExpandableListAdapter(
        Context context,
        final User me,
        Group.GroupList groups
    )
    {
        super( context, me, groups, R.layout.item_task );
    }

    @Override
    BaseViewHolder onCreateViewHolder(View itemView)
    {
        return new BaseViewHolder();
    }

    @Override
    void onBindViewHolder(BaseViewHolder holder, Group g, TmTask task, int groupPosition, int childPosition, boolean isLastChild)
    {
    }
}
