package builders.are.we.waf.libraries.utils;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Selects the spinner entry whose adapter item id matches a given id.
 */
public class FormUtils {
    public static void setSelectedItemForSpinnerById(Spinner spinner, SpinnerAdapter adapter, Long id) {
        if (id != null) {
            // Linear scan that selects the first position with an equal id; a null id or no match
            // leaves the current selection unchanged.
            for (int position = 0; position < adapter.getCount(); position++) {
                long adapterItemId = adapter.getItemId(position);

                if (id == adapterItemId) {
                    spinner.setSelection(position);
                    return;
                }
            }
        }
    }

    public static void setSelectedItemForSpinnerById(Spinner spinner, SpinnerAdapter adapter, Integer id) {
        if (id != null) {
            // Widens the Integer to Long and reuses the scan above.
            setSelectedItemForSpinnerById(spinner, adapter, Long.valueOf(id));
        }
    }
}
