/*
 * Backs an expandable list whose groups come from a fixed Group.GroupList. Each group's children
 * are either a list of models or the items of a form, stored by group id in two sparse arrays.
 * changeList and changeForm each store one source for a group and drop the other, so a group holds
 * at most one of them; resetListOrForm drops both. Only groups whose stored list or form has at
 * least one entry are shown, so positions are recomputed from the group list on each call and
 * differ from group ids whenever a group is empty. Form children are bound here with the item_form
 * layout, and model children are handed to the subclass's onCreateViewHolder and onBindViewHolder
 * with mItemResource.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableRow;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.enums.SubFilterType;
import builders.are.we.keyplan.uitzend.form.AbstractForm;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.keyplan.uitzend.viewholder.BaseViewHolder;
import builders.are.we.keyplan.uitzend.viewholder.FormItemViewHolder;
import builders.are.we.waf.view.SpaceItemDecoration;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * M is the model type shown in list groups and H the view holder the subclass creates for those
 * rows; form groups use FormItemViewHolder instead.
 */
public abstract class AbstractExpandableListAdapter<M extends AbstractModel, H extends BaseViewHolder> extends BaseExpandableListAdapter {

    private final int mItemResource;
    private final User mMe;
    /**
     * Holds every candidate group; the adapter never adds or removes groups itself, it only
     * filters them by whether they have content.
     */
    private final Group.GroupList mListGroupCursor;
    /**
     * Keyed by group id, not by position; an id absent from both arrays means the group has no
     * children and is hidden.
     */
    private final LongSparseArray<AbstractForm> mListsOfForms;
    private final LongSparseArray<ArrayList<M>> mListsOfModels;
    private final Context mContext;
    /**
     * View type ids returned by getChildType; they must stay in the range 0 to getChildTypeCount()
     * - 1 for the list's view recycling.
     */
    private static final int CHILD_TYPE_DEFAULT = 0;
    private static final int CHILD_TYPE_FORM_ITEM = 1;

    public AbstractExpandableListAdapter(final Context context, User me, final Group.GroupList listGroupCursor, final int itemResource) {
        mContext = context;
        mListsOfModels = new LongSparseArray<>();
        mListsOfForms = new LongSparseArray<>();
        mItemResource = itemResource;
        mListGroupCursor = listGroupCursor;
        mMe = me;
    }

    public User getMe() {

        return mMe;
    }

    /**
     * Writes the same label and value into every text view of the holder, then shows exactly one
     * of the four table rows. The photos grid is shown for FormItemPhotos, the multiline row for
     * multiline items, the value-only row when the label is null, and the label/value row
     * otherwise. Each row's visibility is set on every call because a recycled holder keeps the
     * visibility from the item it showed before.
     */
    private void onBindViewHolder(FormItemViewHolder viewHolder, AbstractForm.FormItem formItem) {
        viewHolder.multilineLabelTextView.setText(formItem.getLabel());
        viewHolder.multilineValueTextView.setText(formItem.getValue());

        viewHolder.labelTextView.setText(formItem.getLabel());
        viewHolder.valueTextView.setText(formItem.getValue());

        viewHolder.fullWidthValueTextView.setText(formItem.getValue());


        if (formItem instanceof AbstractForm.FormItemPhotos) {
            final AbstractForm.FormItemPhotos photos = (AbstractForm.FormItemPhotos) formItem;
            viewHolder.photosRecyclerViewTableRow.setVisibility(View.VISIBLE);
            viewHolder.labelValueTableRow.setVisibility(View.GONE);
            viewHolder.onlyValueTableRow.setVisibility(View.GONE);
            viewHolder.labelMultilineValueTableRow.setVisibility(View.GONE);
            viewHolder.mPhotosRecyclerViewAdapter.setPhotos(photos.getPhotos());
            // Deletion allowed on the form item switches the photo adapter into edit mode.
            viewHolder.mPhotosRecyclerViewAdapter.setEditMode(photos.isDeleteAllowed());
        } else {
            viewHolder.photosRecyclerViewTableRow.setVisibility(View.GONE);

            if (formItem.isMultiline()) {
                viewHolder.labelValueTableRow.setVisibility(View.GONE);
                viewHolder.onlyValueTableRow.setVisibility(View.GONE);
                viewHolder.labelMultilineValueTableRow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.labelMultilineValueTableRow.setVisibility(View.GONE);
                if (formItem.getLabel() == null) {
                    viewHolder.onlyValueTableRow.setVisibility(View.VISIBLE);
                    viewHolder.labelValueTableRow.setVisibility(View.GONE);
                } else {
                    viewHolder.onlyValueTableRow.setVisibility(View.GONE);
                    viewHolder.labelValueTableRow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * With both entries removed the group no longer counts in getGroupCount, so it disappears from
     * the list on the refresh.
     */
    public void resetListOrForm(Group group) {
        final long groupId = group.getGroupId();
        mListsOfModels.remove(groupId);
        mListsOfForms.remove(groupId);
        notifyDataSetChanged();
    }

    /**
     * Makes the form's items this group's children, and every child of the group then has type
     * CHILD_TYPE_FORM_ITEM. The model list is removed before the id is checked, so an id matching
     * no group loses its list and then throws InvalidParameterException.
     */
    public void changeForm(Group group, ExpandableListView expandableListView, AbstractForm form) {
        final long groupId = group.getGroupId();
        mListsOfModels.remove(groupId);
        if (getGroupById(groupId) == null) {
            throw new InvalidParameterException(String.format("PmGroup type %d not valid", groupId));
        }
        mListsOfForms.put(groupId, form);
        this.notifyDataSetChanged();
    }

    /**
     * Mirror of changeForm: the group's form is dropped and the model list becomes its children,
     * shown with the subclass layout.
     */
    public void changeList(Group group, ExpandableListView expandableListView, ArrayList<M> models) {
        final long groupId = group.getGroupId();
        mListsOfForms.remove(groupId);
        // The previous list is fetched before being replaced so it can be cleared; callers still
        // holding that list see it emptied. The same list given again is kept.
        ArrayList<M> originalList = mListsOfModels.get(groupId);
        if (getGroupById(groupId) == null) {
            throw new InvalidParameterException(String.format("PmGroup type %d not valid", groupId));
        }
        if (originalList != null && originalList != models) {
            originalList.clear();
        }
        mListsOfModels.put(groupId, models);
        this.notifyDataSetChanged();
    }

    /**
     * Linear search of the group list; returns null when no group has this id.
     */
    @Nullable
    private Group getGroupById(long groupId) {
        return getListGroupCursor().getByGroupId(groupId);
    }

    /**
     * Throws InvalidParameterException when the id matches no group; otherwise returns the stored
     * form, which is null when the group has none.
     */
    @Nullable
    private AbstractForm getFormByGroupId(Long groupId) {
        final Group group = getGroupById(groupId);
        if (group == null) {
            throw new InvalidParameterException(String.format("PmGroup type %d not valid", groupId));
        }
        return mListsOfForms.get(groupId);
    }

    /**
     * Same id check as getFormByGroupId; returns null when no list is stored, and an empty list
     * when one was stored empty.
     */
    @Nullable
    private ArrayList<M> getListByGroupId(Long groupId) {
        final Group group = getGroupById(groupId);
        if (group == null) {
            throw new InvalidParameterException(String.format("PmGroup type %d not valid", groupId));
        }
        return mListsOfModels.get(groupId);
    }

    /**
     * The position is first mapped to an id by getGroupId, which counts only groups with content.
     */
    private AbstractForm getFormByGroupPosition(int groupPosition) {
        return getFormByGroupId(getGroupId(groupPosition));
    }

    private ArrayList<M> getListByGroupPosition(int groupPosition) {
        return getListByGroupId(getGroupId(groupPosition));
    }

    Group.GroupList getListGroupCursor() {
        return mListGroupCursor;
    }

    /**
     * A stored list takes priority: its element is returned, or null when the list is empty.
     * Without a list, the child is the item at that position in the group's form.
     */
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        ArrayList<M> list = getListByGroupPosition(groupPosition);

        if (list != null) {
            if (list.isEmpty()) {
                return null;
            } else {
                return list.get(childPosition);
            }
        } else {
            AbstractForm form = getFormByGroupPosition(groupPosition);
            return form.getListGroupCursor().get(childPosition);
        }
    }

    /**
     * Model children use their primary key, while form items and null children all share -1.
     */
    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        Object o = getChild(groupPosition, childPosition);
        final long result;
        if (o != null) {
            if (o instanceof AbstractModel) {
                result = ((AbstractModel) o).getPrimaryKeyValue();
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    /**
     * The type depends only on the group, so every child of a form group is a form item and every
     * child of a list group uses the subclass layout.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if (getFormByGroupPosition(groupPosition) != null) {
            return CHILD_TYPE_FORM_ITEM;
        }
        return CHILD_TYPE_DEFAULT;
    }

    // create a new FormItemViewHolder.
    private FormItemViewHolder createFormItemViewHolder(View convertView) {
        FormItemViewHolder holder = new FormItemViewHolder();
        holder.multilineLabelTextView = (TextView) convertView.findViewById(R.id.multilineLabelTextView);
        holder.multilineValueTextView = (TextView) convertView.findViewById(R.id.multilineValueTextView);
        holder.labelTextView = (TextView) convertView.findViewById(R.id.labelTextView);
        holder.valueTextView = (TextView) convertView.findViewById(R.id.valueTextView);
        holder.fullWidthValueTextView = (TextView) convertView.findViewById(R.id.fullWidthValueTextView);

        holder.onlyValueTableRow = (TableRow) convertView.findViewById(R.id.onlyValueTableRow);
        holder.labelValueTableRow = (TableRow) convertView.findViewById(R.id.labelValueTableRow);
        holder.labelMultilineValueTableRow = (TableRow) convertView.findViewById(R.id.labelMultilineValueTableRow);
        holder.photosRecyclerViewTableRow = (TableRow) convertView.findViewById(R.id.photosRecyclerViewTableRow);

        holder.photosRecyclerView = (RecyclerView) convertView.findViewById(R.id.photosRecyclerView);
        // Photos are laid out in three vertical staggered columns. The adapter and spacing
        // decoration are attached only when a holder is created, so reusing a recycled view does
        // not add more decorations.
        holder.photosRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        holder.mPhotosRecyclerViewAdapter = new PhotoAdapter(getContext(), Api.getInstance().getImageLoader());
        holder.photosRecyclerView.setAdapter(holder.mPhotosRecyclerViewAdapter);
        holder.photosRecyclerView.addItemDecoration(
                new SpaceItemDecoration((int) getContext().getResources().getDimension(R.dimen.photos_margin)));
        return holder;
    }

    /**
     * A new view is inflated according to getChildType, so a recycled convertView handed back by
     * the list already has the layout and holder for that type. Form items also set clickability
     * and focus from isClickable on each bind. The tagged holder is then bound here for form
     * items, or by the subclass for models.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView,
                             final ViewGroup parent) {
// get the relevant data for this row
        final Object object = getChild(groupPosition, childPosition);
// if there is no row layout to reuse, create a new one
// otherwise reuse the existing one
        if (convertView == null) {
            if (getChildType(groupPosition, childPosition) == CHILD_TYPE_FORM_ITEM) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_form, parent, false);
// create the viewHolder and store references to the child views
// for later re-use
                convertView.setTag(createFormItemViewHolder(convertView));
            } else {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(mItemResource, parent, false);
                convertView.setTag(onCreateViewHolder(convertView));
            }
        }
        // The binding path is chosen by the child object itself; for models, getChild is called a
        // second time to get the model passed to the subclass.
        boolean isFormItem = object instanceof AbstractForm.FormItem;
        if (isFormItem) {
            if (((AbstractForm.FormItem) object).isClickable()) {
                convertView.setClickable(false);
                convertView.setFocusable(false);
            } else {
                convertView.setClickable(true);
                convertView.setFocusable(true);
            }
        }
// we've just avoided calling findViewById() on resource every time
// just use the viewHolder
        Object tag = convertView.getTag();
        if (tag instanceof BaseViewHolder) {

            if (isFormItem) {
                onBindViewHolder((FormItemViewHolder) convertView.getTag(), (AbstractForm.FormItem) object);
            } else {
                onBindViewHolder((H) convertView.getTag(), (Group) getGroup(groupPosition), (M) getChild(groupPosition,
                                childPosition),
                        groupPosition, childPosition, isLastChild);
            }
        } else {
            // A tag that is not a BaseViewHolder is reported through captureException, and the
            // view is returned unbound.
            WabApplication.captureException(new Exception("Expected TAG to be of type viewholder"));
        }
        return convertView;
    }

    /**
     * A stored list wins over a form; with neither one the count is 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int result;
        ArrayList<M> list = getListByGroupPosition(groupPosition);
        if (list != null) {
            result = list.size();
        } else {
            AbstractForm form = getFormByGroupPosition(groupPosition);

            result = form != null ? form.getListGroupCursor().size() : 0;
        }
        return result;
    }

    /**
     * Maps the visible position to an id with getGroupId and returns the matching Group.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return getGroupById(getGroupId(groupPosition));
    }

    /**
     * Counts groups with a non-empty list, or with no list and a form holding at least one item.
     * For example, with group 1 holding 4 models, group 2 an empty list and group 3 a form with 2
     * items, the count is 2.
     */
    @Override
    public int getGroupCount() {
        int i = 0;
        for (Group group : getListGroupCursor()) {
            ArrayList<M> listByGroupId = getListByGroupId(group.getGroupId());
            if (listByGroupId != null) {
                if (!listByGroupId.isEmpty()) {
                    i++;
                }
            } else {
                AbstractForm form = getFormByGroupId(group.getGroupId());
                if (form != null ? form.getListGroupCursor().size() > 0 : false) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Rebuilds the same filtered id list as getGroupCount on every call and indexes it by
     * position. In the example above, position 0 gives id 1 and position 1 gives id 3. Both
     * methods must apply the same filter, or positions and counts stop lining up.
     */
    @Override
    public long getGroupId(int groupPosition) {
        ArrayList<Long> tempArray = new ArrayList<>();
        for (Group group : getListGroupCursor()) {
            ArrayList<M> listByGroupId = getListByGroupId(group.getGroupId());
            if (listByGroupId != null) {
                if (!listByGroupId.isEmpty()) {
                    tempArray.add(group.getGroupId());
                }
            } else {
                AbstractForm form = getFormByGroupId(group.getGroupId());
                if (form != null ? form.getListGroupCursor().size() > 0 : false) {
                    tempArray.add(group.getGroupId());
                }
            }
        }
        return tempArray.get(groupPosition) != null ? tempArray.get(groupPosition) : -1;
    }

    /**
     * All group headers share the item_group layout, and the title text is the Group's toString,
     * which returns its title.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
// get the relevant data for this row
// if there is no row layout to reuse, create a new one
// otherwise reuse the existing one
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group, parent, false);
//create the viewHolder and store references to the child views
// for later re-use
            GroupViewHolder vh = new GroupViewHolder();
            vh.titleTextView = (TextView) convertView.findViewById(R.id.id);
            convertView.setTag(vh);
        }
        Object tag = convertView.getTag();
        if (tag instanceof GroupViewHolder) {
//we've just avoided calling findViewById() on resource every time
// just use the viewHolder
            ((GroupViewHolder) convertView.getTag()).titleTextView.setText(getGroup(groupPosition).toString());
        } else {
            WabApplication.captureException(new Exception("Expected TAG to be of type viewholder"));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns the visible position of a group id, found by scanning positions in order, or null
     * when the group is hidden because it has no content.
     */
    public Integer getGroupPositionByGroupId(long groupId) {
        Integer result = null;
        for (int i = 0; i < getGroupCount(); i++) {
            if (getGroupId(i) == groupId) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Called only for non-form children, with the holder from onCreateViewHolder, the Group at
     * groupPosition and the model from the stored list.
     */
    abstract void onBindViewHolder(H viewHolder, Group group, M model, int groupPosition, int childPosition, boolean
            isLastChild);

    /**
     * Called once for each newly inflated mItemResource view; the returned holder is stored as the
     * view's tag and reused when the view is recycled.
     */
    abstract H onCreateViewHolder(View convertView);

    /**
     * One section of the list: a title, filter settings and entry context, a loaded flag, and an
     * id assigned when the group is added to a GroupList.
     */
    public static class Group {
        private final String mModelName;
        private final FilterType mFilterType;
        private final SubFilterType mSubFilterType;
        private final EntryContext mEntryContext;
        private boolean mHasBeenLoaded = false;
        /**
         * Null until a GroupList adds this group and sets the id.
         */
        private Long mGroupId;
        private boolean mAlwaysStartCollapsed = false;
        private final String mGroupTitle;

        public Group(final String groupTitle, final FilterType filterType, final SubFilterType subFilterType, final
        EntryContext
                entryContext, final @Nullable String modelName) {
            this.mEntryContext = entryContext;
            this.mFilterType = filterType;
            this.mSubFilterType = subFilterType;
            this.mModelName = modelName;
            this.mGroupTitle = groupTitle;
        }

        public Group(final String groupTitle, final FilterType filterType, final
        EntryContext
                entryContext, final @Nullable String modelName) {
            this(groupTitle, filterType, null, entryContext, modelName);
        }

        public Group(final String groupTitle, final FilterType filterType, final
        EntryContext
                entryContext) {
            this(groupTitle, filterType, entryContext, null);
        }

        public Long getGroupId() {
            return mGroupId;
        }

        private void setGroupId(Long groupId) {
            this.mGroupId = groupId;
        }

        /**
         * The group id narrowed to int; it throws NullPointerException when called before the
         * group has been added to a GroupList.
         */
        public int getLoaderId() {
            return getGroupId().intValue();
        }

        public EntryContext getEntryContext() {
            return mEntryContext;
        }

        public FilterType getFilterType() {
            return mFilterType;
        }

        public SubFilterType getSubFilterType() {
            return mSubFilterType;
        }

        /**
         * With a model name, the key is the group id and the name joined by an underscore, for
         * example 2_task for group 2 and model name task. Otherwise it is the entry context and
         * filter type joined the same way.
         */
        public String getKey() {
            if (mModelName != null) {
                return String.format("%s_%s", getGroupId(), mModelName);
            } else {
                return String.format("%s_%s", getEntryContext().toString(), getFilterType().toString());
            }
        }

        @Override
        public String toString() {
            return getGroupTitle();
        }

        public boolean isHasBeenLoaded() {
            return mHasBeenLoaded;
        }

        /**
         * The flag can only be set, never cleared, so once hasAllBeenLoaded returns true for a
         * list it stays true.
         */
        public void setHasBeenLoaded() {
            this.mHasBeenLoaded = true;
        }

        private String getGroupTitle() {
            return mGroupTitle;
        }

        public boolean isAlwaysStartCollapsed() {
            return mAlwaysStartCollapsed;
        }

        public void setAlwaysStartCollapsed(boolean alwaysStartCollapsed) {
            this.mAlwaysStartCollapsed = alwaysStartCollapsed;
        }

        /**
         * Ids follow insertion order starting at 1, because the size read after super.add is the
         * new group's 1-based place in the list.
         */
        public static class GroupList extends ArrayList<Group> {
            @Override public boolean add(final Group object) {
                final boolean result = super.add(object);
                object.setGroupId((long) this.size());
                return result;
            }

            public Group getByLoaderId(int loaderId) {
                Group result = null;
                for (Group group : this) {
                    if (group.getLoaderId() == loaderId) {
                        result = group;
                        break;
                    }
                }
                return result;
            }

            /**
             * Returns the first group with this id, or null when none matches.
             */
            public Group getByGroupId(long groupId) {
                Group result = null;
                for (Group group : this) {
                    if (group.getGroupId() == groupId) {
                        result = group;
                        break;
                    }
                }
                return result;
            }

            /**
             * Returns true for an empty list.
             */
            public boolean hasAllBeenLoaded() {
                for (Group group : this) {
                    if (!group.isHasBeenLoaded()) {
                        return false;
                    }
                }
                return true;
            }

        }

    }

    private static class GroupViewHolder extends BaseViewHolder {
        TextView titleTextView;
    }
}
