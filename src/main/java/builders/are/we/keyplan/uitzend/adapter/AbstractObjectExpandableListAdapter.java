/*
 * Serves as the shared base for adapters whose list children are PmObject rows in the item_object
 * layout. It finds the five text views once per row and hands them to subclasses, which fill them
 * in onBindViewHolder. TextViewSetterAsync lets a subclass compute a row's text off the main
 * thread. The text is applied only if the view still carries the tag given at start, so a recycled
 * row is not overwritten with a result meant for its previous object.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.viewholder.BaseViewHolder;

import java.lang.ref.WeakReference;

public abstract class AbstractObjectExpandableListAdapter extends AbstractExpandableListAdapter<PmObject,
        AbstractObjectExpandableListAdapter.ViewHolder> {

    AbstractObjectExpandableListAdapter(final Context context, User me, final Group.GroupList listGroupCursor) {
        super(context, me, listGroupCursor, R.layout.item_object);
    }

    @Override ViewHolder onCreateViewHolder(final View convertView) {
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.objectLocationTextView = (TextView) convertView.findViewById(R.id.locationTextView);
        viewHolder.objectTasksTitleView = (TextView) convertView.findViewById(R.id.content);
        viewHolder.objectHasteTextView = (TextView) convertView.findViewById(R.id.hasteTextView);
        viewHolder.objectDeadlineTextView = (TextView) convertView.findViewById(R.id.deadlineTextView);
        viewHolder.objectNameTextView = (TextView) convertView.findViewById(R.id.objectNameTextView);
        return viewHolder;
    }

    /**
     * Starts itself in the constructor, so creating an instance is enough. The tag is written to
     * the view before execution so that a later bind to the same view can replace it and cancel
     * this result's effect.
     */
    abstract static class TextViewSetterAsync extends AsyncTask<TextView, Void, String> {
        private WeakReference<TextView> weakTextView;
        private final Object mTag;

        TextViewSetterAsync(final Object tag, final TextView textView) {
            mTag = tag;
            textView.setTag(mTag);
            this.execute(textView);
        }

        @Override protected String doInBackground(final TextView... textView) {
            String result;
            if (textView != null && textView.length != 0) {
                // Only a weak reference to the view is kept while the text is computed.
                weakTextView = new WeakReference<>(textView[0]);
                result = getText();
            } else {
                result = null;
            }
            return result;
        }

        abstract String getText();


        /**
         * Runs on the main thread and sets the text only when the view still exists, the result is
         * non-null and the view's tag still equals the tag given at start.
         */
        @Override protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            final TextView textView = weakTextView.get();
            if (textView != null && s != null && mTag.equals(textView.getTag())) {
                textView.setText(s);
            }
        }
    }

    static class ViewHolder extends BaseViewHolder {
        TextView objectLocationTextView;
        TextView objectTasksTitleView;
        TextView objectHasteTextView;
        TextView objectDeadlineTextView;
        TextView objectNameTextView;
    }
}
