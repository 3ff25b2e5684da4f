/*
 * Shows an alert with a message read from the fragment's arguments and a single OK button that
 * finishes the hosting activity. Only newInstance sets the message; without arguments the dialog
 * shows an empty message.
 */
package builders.are.we.keyplan.uitzend.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        fragment.setArguments(arguments);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once, so the click handler finishes the activity the dialog was built for.
        final Activity activity = requireActivity();
        return new AlertDialog
                .Builder(activity)
                .setMessage(getArguments() != null ? getArguments().getString(ARG_MESSAGE) : "")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    activity.finish();
                })
                .create();
    }
}
