/*
 * Builds a read-only form for a model as an ordered list of label and value items. Subclasses call
 * the protected addIfNotEmpty helpers, which silently skip null or empty values and otherwise push
 * a FormItem through add into a lazily created list that keeps insertion order. Items resolve
 * their label text from string resources through the Context when they are constructed, and
 * remember the resource id when one was given. Multiline and photo subclasses carry an extra flag
 * or a photo list for whatever renders the form.
 */
package builders.are.we.keyplan.uitzend.form;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.AbstractModel;
import builders.are.we.keyplan.uitzend.model.TmPhoto;

import java.util.ArrayList;

/**
 * AbstractForm: list of label and value items for a model
 */
public abstract class AbstractForm<M extends AbstractModel> {

    /**
     * Model
     */
    private final M mModel;

    /**
     * List with form items: label and value
     */
    private ListFormItem mListGroupCursor;

    /**
     * Create form for any model entity
     */
    public AbstractForm(M model) {
        mModel = model;
    }

    public M getModel() {
        return mModel;
    }

    public ListFormItem getListGroupCursor() {
        // The first call creates the list and later calls return that same instance, so callers
        // never get null and every add lands in one list.
        if (mListGroupCursor == null) {
            mListGroupCursor = new ListFormItem();
        }
        return mListGroupCursor;
    }

    /**
     * Adds FormItem to cursor
     *
     * @param item FormItem to add
     */
    public void add(FormItem item) {
        getListGroupCursor().add(item);
    }

    /**
     * Add label + value from model
     *
     * @param context       Context
     * @param labelId       Label resource id
     * @param abstractModel Value or null => nothing to add
     */
    protected void addIfNotEmpty(Context context, @StringRes Integer labelId, @Nullable AbstractModel abstractModel) {
        if (abstractModel != null) {
            // Because the model is non-null, this is its toString text. A model whose text is
            // empty adds nothing.
            String value = String.valueOf(abstractModel);
            if (!TextUtils.isEmpty(value)) {
                add(new FormItem(context, labelId, value));
            }
        }

    }

    /**
     * Add label + value from integer
     *
     * @param context Context
     * @param labelId Label resource id
     * @param value   Value or null => nothing to add
     */
    protected void addIfNotEmpty(Context context, @StringRes Integer labelId, @Nullable Integer value) {
        if (value != null) {
            // Goes through the String overload, so zero becomes "0" and is added rather than
            // treated as empty.
            addIfNotEmpty(context, labelId, value.toString());
        }
    }

    /**
     * Add label + value from string
     *
     * @param context Context
     * @param labelId Label resource id
     * @param value   Value or empty => nothing to add
     */
    protected void addIfNotEmpty(Context context, @StringRes Integer labelId, String value) {
        // TextUtils.isEmpty rejects only null and "". Whitespace-only values such as " " are still
        // added.
        if (!TextUtils.isEmpty(value)) {
            add(new FormItem(context, labelId, value));
        }
    }

    /**
     * Add multiline label + value from string
     *
     * @param context Context
     * @param labelId Label resource id
     * @param value   Value or empty => nothing to add
     */
    protected void addIfNotEmptyMultiline(Context context, @StringRes Integer labelId, String value) {
        if (!TextUtils.isEmpty(value)) {
            add(new FormMultilineItem(context, labelId, value));
        }
    }

    /**
     * @param context     Context
     * @param labelId     Label resource id
     * @param value       Value or empty => nothing to add
     * @param isClickable FormItem is clickable
     */
    protected void addIfNotEmpty(Context context, @StringRes Integer labelId, String value, boolean isClickable) {
        if (!TextUtils.isEmpty(value)) {
            add(new FormItem(context, labelId, value, isClickable));
        }
    }

    /**
     * List for form items
     */
    public class ListFormItem extends ArrayList<FormItem> {
    }

    /**
     * Form item with label and value
     */
    public class FormItem {

        private Context mContext;

        /**
         * Label
         */
        private String mLabel;
        private Integer mLabelResource;

        /**
         * Value
         */
        private String mValue;

        /**
         * If clickable
         */
        private final boolean mIsClickable;

        private final boolean mIsMultiline;

        public FormItem(Context context, @StringRes int labelResource, Boolean value) {
            // A null Boolean is shown as no. The two resource ids choose the int/int constructor,
            // which resolves both strings.
            this(context, labelResource, (value != null && value) ? R.string.core_yes : R.string.core_no);
        }

        /**
         * Constructor
         *
         * @param context       Context
         * @param labelResource Label resource id
         * @param value         Value
         */
        public FormItem(Context context, @StringRes int labelResource, String value) {
            this(context, labelResource, value, false);
        }

        public FormItem(Context context, @StringRes int labelResource, String value, boolean isClickable) {
            // The delegated constructor always sets mLabelResource to null. The id must therefore
            // be assigned after the this call, or getLabelResource would lose it.
            this(context, context.getString(labelResource), value, isClickable);
            mLabelResource = labelResource;
        }

        public FormItem(Context context, @StringRes int labelResource, @StringRes int value) {
            this(context, context.getString(labelResource), context.getString(value), false);
            mLabelResource = labelResource;
        }

        /**
         * @param context     Context
         * @param labelId     Id of Label resource
         * @param value       The value
         * @param isClickable True if the value is clickable
         * @param isMultiLine True if the value is multiline
         */
        public FormItem(Context context, @StringRes int labelId, String value, boolean isClickable, boolean isMultiLine) {
            this(context, context.getString(labelId), value, isClickable, isMultiLine);
            mLabelResource = labelId;
        }

        /**
         * Constructor
         *
         * @param context Context
         * @param value   Value
         */
        public FormItem(Context context, String value) {
            // The label is null, so both getLabel and getLabelResource return null for such items.
            this(context, null, value, false);
        }

        /**
         * Constructor
         *
         * @param context     Context
         * @param label       Label
         * @param value       Value
         * @param isClickable True if it is clickable
         */
        public FormItem(Context context, String label, String value, boolean isClickable) {
            this(context, label, value, isClickable, false);
        }

        /**
         * @param context     Context
         * @param label       Label
         * @param value       Value
         * @param isClickable True if it is clickable
         * @param isMultiLine True if it is multiline
         */
        public FormItem(Context context, String label, String value, boolean isClickable, boolean isMultiLine) {
            mContext = context;
            mLabel = label;
            mValue = value;
            mIsClickable = isClickable;
            // Items labelled by a plain string have no resource id. Constructors taking an id
            // overwrite this after delegating here.
            mLabelResource = null;

            mIsMultiline = isMultiLine;
        }

        /**
         * @return Value
         */
        public String getValue() {
            return mValue;
        }

        /**
         * @param value Set value
         */
        public void setValue(String value) {
            mValue = value;
        }

        /**
         * @return Label
         */
        public String getLabel() {
            return mLabel;
        }

        public boolean isMultiline() {
            return mIsMultiline;
        }

        /**
         * @param label Set label
         */
        public void setLabel(String label) {
            mLabel = label;
        }

        /**
         * @return True when value is clickable, false otherwise
         */
        public boolean isClickable() {
            return mIsClickable;
        }

        /**
         * @return The resource id of the label
         */
        public Integer getLabelResource() {
            return mLabelResource;
        }
    }

    /**
     * Marks the item as multiline and not clickable; addIfNotEmptyMultiline adds items of this
     * type.
     */
    public class FormMultilineItem extends FormItem {

        public FormMultilineItem(Context context, @StringRes int labelResource, String value) {
            super(context, labelResource, value, false, true);
        }
    }

    /**
     * A label-less item whose content is a photo list plus a flag saying whether photos may be
     * deleted. It keeps the given list reference.
     */
    public class FormItemPhotos extends FormItem {

        private final ArrayList<TmPhoto> mPhotos;
        private final boolean mIsDeleteAllowed;

        public FormItemPhotos(Context context, ArrayList<TmPhoto> photos, boolean isDeleteAllowed) {
            // Goes through the value-only constructor with a null value, so label, value and label
            // resource are all null; the photos carry the content.
            super(context, null);
            mPhotos = photos;
            mIsDeleteAllowed = isDeleteAllowed;
        }

        public ArrayList<TmPhoto> getPhotos() {
            return mPhotos;
        }

        public boolean isDeleteAllowed() { return mIsDeleteAllowed; }

    }

}
