/*
 * Binds the My Objects overview on top of AbstractObjectExpandableListAdapter. Group headers
 * become empty frames, and each child row shows a PmObject's name, location and task summary. The
 * summary, and for LATER groups a deadline sub-string, are supplied by TextViewSetterAsync
 * subclasses whose getText uses the MY_OBJECTS filter. Rows in a group with no entry context show
 * a dash instead.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.User;

public class MyObjectsOverviewExpandableListAdapter extends AbstractObjectExpandableListAdapter {

    public MyObjectsOverviewExpandableListAdapter(
        Context context,
        final User me,
        Group.GroupList groups
    )
    {
        super( context, me, groups );
    }

    @Override
    public View getGroupView(
        int groupPosition,
        boolean isExpanded,
        View convertView,
        ViewGroup parent
    )
    {
        // Every group gets a new empty FrameLayout, so headers show no content and convertView is
        // never reused.
        return new FrameLayout(getContext());
    }

    @Override
    ViewHolder onCreateViewHolder(View itemView)
    {
        // The parent builds the holder, and this list then swaps the haste marker for the deadline
        // slot, which onBindViewHolder fills only for LATER groups.
        ViewHolder holder = super.onCreateViewHolder(itemView);
        holder.objectHasteTextView.setVisibility( View.GONE );
        holder.objectDeadlineTextView.setVisibility( View.VISIBLE );
        return holder;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    void onBindViewHolder(
        final ViewHolder holder,
        Group group,
        final PmObject model,
        int groupPosition,
        int childPosition,
        boolean isLastChild
    )
    {
        final EntryContext entryContext = group.getEntryContext();

        holder.objectLocationTextView.setText( String.valueOf(model.getPmLocation()) );

        // The tag is set on every bind, and the same object id is given to each
        // TextViewSetterAsync created below.
        holder.objectTasksTitleView.setTag( model.getPmObjectId() );
        holder.objectNameTextView.setText( String.valueOf(model) );

        if ( entryContext != null )
        {
            // Cleared before the setter is created so that a recycled row does not keep the
            // previous object's summary.
            holder.objectTasksTitleView.setText( "" );
            new TextViewSetterAsync( model.getPmObjectId(), holder.objectTasksTitleView )
            {
                @Override
                String getText()
                {
                    return model.getDisplayTasksStringForUser(
                        getContext(),
                        getMe(),
                        FilterType.MY_OBJECTS,
                        entryContext
                    );
                }
            };
        }
        else
        {
            holder.objectTasksTitleView.setText("---");
        }

        // Cleared for every group so that rows outside LATER, including rows recycled from a LATER
        // group, show no deadline.
        holder.objectDeadlineTextView.setText( "" );
        if ( entryContext == EntryContext.LATER )
        {
            new TextViewSetterAsync( model.getPmObjectId(), holder.objectDeadlineTextView )
            {
                @Override
                String getText()
                {
                    return model.getDisplayTasksSubStringForUser(
                        getContext(),
                        getMe(),
                        FilterType.MY_OBJECTS,
                        EntryContext.LATER
                    );
                }
            };
        }
    }
}
