/*
 * Shows models in a list with a check state per row, seeded from primary keys chosen before the
 * models arrive. The constructors record the selected keys, and setEntities loads the models and
 * checks each row whose key is among them. toggleChecked flips a single row, and the two getters
 * read the check state back as models or as keys. Check state is keyed by row position, so it
 * matches the rows only for the models given to the last setEntities call.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.viewholder.CheckableEntityViewHolderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CheckableEntityListAdapter<T extends AbstractModel> extends ArrayAdapter<T> {
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Boolean> myChecked = new HashMap<>();
    /**
     * Keys selected at construction and never changed afterwards, so every setEntities call
     * reseeds from the same keys.
     */
    private final ArrayList<Integer> mSelectedPks = new ArrayList<>();
    private final int mResource;

    @SuppressWarnings("unused") CheckableEntityListAdapter(Context context,
                                                           @LayoutRes int resource, ArrayList<Integer> selectedPks) {
        super(context, resource, new ArrayList<T>());
        // Save resource on creation because resource is private
        mResource = resource;
        mSelectedPks.clear();
        mSelectedPks.addAll(selectedPks);
    }

    /**
     * Seeds the selection from the given models' primary keys; the adapter itself stays empty
     * until setEntities is called.
     */
    @SuppressWarnings("unused") CheckableEntityListAdapter(Context context, @LayoutRes int resource, List<T> models) {
        super(context, resource, new ArrayList<T>());
        // Save resource on creation because resource is private
        mResource = resource;
        mSelectedPks.clear();
        for (T model : models) {
            mSelectedPks.add(model.getPrimaryKeyValue());
        }
    }

    /**
     * Clears rows and check state, then appends each model using the row count before insertion as
     * its position. For example, with selected keys [5] and models with keys 3 and 5, row 0 is
     * unchecked and row 1 is checked. A null list leaves the adapter empty.
     */
    @SuppressWarnings("unused") public void setEntities(List<T> models) {
        this.clear();
        myChecked.clear();
        if (models != null) {
            for (T model : models) {
                final int count = getCount();
                myChecked.put(count, mSelectedPks.contains(model.getPrimaryKeyValue()));
                this.insert(model, count);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Expects a position that setEntities has filled.
     */
    @SuppressWarnings("unused") public void toggleChecked(int position) {
        if (myChecked.get(position)) {
            myChecked.put(position, false);
        } else {
            myChecked.put(position, true);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused") public List<T> getCheckedItems() {
        List<T> checkedItems = new ArrayList<>();
        // Positions run from 0 to size - 1, which matches the rows because setEntities fills
        // consecutive positions.
        for (int i = 0; i < myChecked.size(); i++) {
            if (myChecked.get(i)) {
                checkedItems.add(getItem(i));
            }
        }
        return checkedItems;
    }

    public ArrayList<Integer> getCheckedItemIds() {
        ArrayList<Integer> checkedItemIds = new ArrayList<>();
        for (int i = 0; i < myChecked.size(); i++) {
            if (myChecked.get(i)) {
                T item = getItem(i);
//                noinspection ConstantConditions
                if (item != null && item.getPrimaryKeyValue() != null) {
                    checkedItemIds.add(item.getPrimaryKeyValue());
                }
            }
        }
        return checkedItemIds;
    }


    /**
     * Every call rebinds the entity and refreshes the holder; the checked flag is applied only
     * when one was recorded for the position, so a recycled holder otherwise keeps its previous
     * state.
     */
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        CheckableEntityViewHolderInterface<T> viewHolder;
// if there is no row layout to reuse, create a new one
// otherwise reuse the existing one
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(mResource, parent, false);
//create the viewHolder and store references to the child views
// for later re-use
            viewHolder = createNewViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
// we've just avoided calling findViewById() on resource every time
// just use the viewHolder
            //noinspection unchecked
            viewHolder = (CheckableEntityViewHolderInterface<T>) convertView.getTag();
        }

        viewHolder.setEntity(this.getItem(position));
        viewHolder.update();
        Boolean checked = myChecked.get(position);
        if (checked != null) {
            viewHolder.setChecked(checked);
        }

        return convertView;
    }

    protected abstract CheckableEntityViewHolderInterface<T> createNewViewHolder(@Nullable View convertView);

}
