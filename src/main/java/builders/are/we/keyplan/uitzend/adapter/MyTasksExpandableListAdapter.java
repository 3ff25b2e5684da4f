package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.viewholder.BaseViewHolder;

public class MyTasksExpandableListAdapter extends AbstractObjectExpandableListAdapter {

    /**
     * View type ids reported by getChildType. getChildTypeCount returns 2 to cover both, so the
     * list keeps separate recycle pools for object rows and the bulk-assign row.
     */
    private static final int CHILD_TYPE_DEFAULT = 0;
    private static final int CHILD_TYPE_ASSIGN = 1;

    public MyTasksExpandableListAdapter(
        Context context,
        final User me,
        Group.GroupList groups
    )
    {
        super( context, me, groups );
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Only the first child of an ASSIGN group is the assign row. Every other position, and
        // every position in any other group, is an object row.
        if(childPosition ==0 ){
            Group g = getListGroupCursor().getByGroupId( getGroupId( groupPosition ) );
            if( g != null && g.getEntryContext() == EntryContext.ASSIGN) {
                return CHILD_TYPE_ASSIGN;
            }
        }
        return CHILD_TYPE_DEFAULT;
    }

    @Override
    void onBindViewHolder(
        ViewHolder holder,
        Group group,
        PmObject object,
        int groupPosition,
        int childPosition,
        boolean isLastChild
    )
    {
        EntryContext entryContext = group.getEntryContext();
        holder.objectNameTextView.setText( String.valueOf(object) );
        holder.objectLocationTextView.setText( String.valueOf(object.getPmLocation()) );

        holder.objectTasksTitleView.setText(
                entryContext != null
                        ? object.getDisplayTasksStringForUser(
                            getContext(),
                            getMe(),
                            FilterType.TODO,
                            entryContext
                        )
                        : "---"
        );

        TmTask nextTask = object.getNextTask();
        // Visibility and colour are set on both branches because rows are recycled and may still
        // carry a previous object's state.
        if ( nextTask != null )
        {
            holder.objectHasteTextView.setVisibility( nextTask.getIsHaste()
                    ? View.VISIBLE
                    : View.GONE
            );
            // A deadline is coloured by whether it has passed; a task with no deadline gets the
            // "none" text in its own colour. A recycled row may have it hidden.
            holder.objectDeadlineTextView.setVisibility( View.VISIBLE );
            if ( nextTask.getDeadlineDatetime() != null )
            {
                holder.objectDeadlineTextView.setText( nextTask.getDisplayDeadLineDatetime(false) );
                if ( nextTask.isBeyondDeadline() )
                {
                    holder.objectDeadlineTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.deadlineBeyond));
                }
                else
                {
                    holder.objectDeadlineTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.deadlineDefault));
                }
            }
            else {
                holder.objectDeadlineTextView.setText( getContext().getString( R.string.my_tasks_deadline_none ) );
                holder.objectDeadlineTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.deadlineNone));
            }
        }
        else
        {
            // With no next task, both the haste and deadline views are hidden.
            holder.objectHasteTextView.setVisibility( View.GONE );
            holder.objectDeadlineTextView.setVisibility( View.GONE );
        }
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        int count = super.getChildrenCount( groupPosition );
        // A group with no objects gets no assign row, so an empty ASSIGN group stays empty. For
        // example, an ASSIGN group holding 3 objects reports 4 children.
        if ( count > 0 )
        {
            Group group = (Group) getGroup( groupPosition );
            if ( group != null && group.getEntryContext() == EntryContext.ASSIGN )
            {
                // Bulk assign = special case in the To Do tab
                return count + 1;
            }
        }
        return count;
    }

    @Override
    public Object getChild( int groupPosition, int childPosition ) {
        // In an ASSIGN group, position 0 yields null instead of an object, and later positions map
        // back to the parent's list. For example, position 3 becomes 2 and returns the third
        // object.
        Group group = (Group) getGroup( groupPosition );
        if ( group != null && group.getEntryContext() == EntryContext.ASSIGN )
        {
            // Bulk assign = special case in the To Do tab
            if ( childPosition == 0 ) {
                return null;
            }

            childPosition--;
        }
        return super.getChild( groupPosition, childPosition );
    }

    @Override
    public View getChildView(
        int groupPosition,
        int childPosition,
        boolean isLastChild,
        View convertView,
        ViewGroup parent
    )
    {
        // The type picks the layout. Position 0 of an ASSIGN group gets the bulk-assign view, and
        // every other child goes through the parent's row binding.
        int childType = getChildType( groupPosition, childPosition );

        if(childType == CHILD_TYPE_DEFAULT){
            return super.getChildView( groupPosition, childPosition, isLastChild, convertView, parent );
        }else{
            return getTaskAssignView(convertView,parent );
        }
    }

    /**
     * Empty marker type. It holds no views and only serves as the tag that tells an assign row
     * apart from an object row.
     */
    private static class AssignViewHolder extends BaseViewHolder {

    }

    private View getTaskAssignView( @Nullable View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, since the assign row has no data to bind.
        if ( convertView == null )
        {
            convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_bulk_assign, parent, false );
            AssignViewHolder assignViewHolder = new AssignViewHolder();
            convertView.setTag( assignViewHolder );
        }
        // If a reused view carries some other tag, the mismatch is reported through
        // captureException, but the view is still returned unchanged.
        if(!(convertView.getTag() instanceof AssignViewHolder)){
            WabApplication.captureException(new Exception("Expected TAG to be of type viewholder"));
        }
        return convertView;
    }
}
