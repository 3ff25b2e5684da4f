/*
 * Shows an OK/Cancel alert whose message comes from the fragment's arguments and passes the
 * pressed button on to an optional listener. newInstance puts the message in the arguments bundle
 * and the listener in a field. onCreateDialog reads the message back and wires both buttons to the
 * listener, skipping the call when none is set.
 */
package builders.are.we.keyplan.uitzend.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

public class ConfirmationDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public interface ConfirmationDialogListener {
        void onOkClicked();

        void onCancelClicked();
    }

    /**
     * Kept only in memory, not in the arguments, so a fragment rebuilt by the framework has no
     * listener until setConfirmationDialogListener is called again; until then, button clicks only
     * close the dialog.
     */
    private ConfirmationDialogListener mListener;

    public static ConfirmationDialogFragment newInstance(String message, @Nullable ConfirmationDialogListener listener) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        fragment.setArguments(arguments);
        fragment.setConfirmationDialogListener(listener);

        return fragment;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ConfirmationDialogFragment setConfirmationDialogListener(@Nullable ConfirmationDialogListener listener) {
        mListener = listener;

        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog
                .Builder(requireActivity())
                .setMessage(getArguments() != null ? getArguments().getString(ARG_MESSAGE) : "")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onOkClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onCancelClicked();
                    }
                })
                .create();
    }
}
