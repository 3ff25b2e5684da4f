/*
 * Plain holder of view references for one form item: label and value text views, three alternative
 * table rows for single-line, multiline and value-only layouts, and a photo list with its adapter
 * and row. Every field starts null, as the class has no constructor.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import android.support.v7.widget.RecyclerView;
import android.widget.TableRow;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.adapter.PhotoAdapter;

public class FormItemViewHolder extends BaseViewHolder {
    public TextView labelTextView;
    public TextView multilineLabelTextView;

    public TextView valueTextView;
    public TextView multilineValueTextView;
    public TextView fullWidthValueTextView;

    public TableRow labelValueTableRow;
    public TableRow labelMultilineValueTableRow;
    public TableRow onlyValueTableRow;

    public RecyclerView photosRecyclerView;
    public PhotoAdapter mPhotosRecyclerViewAdapter;
    public TableRow photosRecyclerViewTableRow;
}
