package builders.are.we.keyplan.uitzend.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Settings are held in final fields set by the constructor, not in arguments, so this fragment
 * cannot be rebuilt by the framework after a restart.
 */
@SuppressLint("ValidFragment")
public class SingleButtonDialogFragment extends DialogFragment {
    protected final String title;
    protected final String message;
    protected final int positiveButtonTitle;
    protected final OnSingleButtonDialogFragmentListener mListener;
    protected final boolean isCancelable;

    public interface OnSingleButtonDialogFragmentListener {
        /**
         * Receives the button id that the dialog reports for the click.
         */
        void OnClicked(int which);
    }

    public SingleButtonDialogFragment(int positiveButtonTitle, String message, String title, boolean cancelable) {
        this(positiveButtonTitle, message, title, cancelable, null);
    }

    /**
     * The positive button title is a string resource id, while the message and title are plain
     * strings.
     */
    public SingleButtonDialogFragment(int positiveButtonTitle, String message, String title, boolean cancelable, @Nullable OnSingleButtonDialogFragmentListener dialogFragmentListener) {
        this.positiveButtonTitle = positiveButtonTitle;
        this.message = message;
        this.title = title;
        this.isCancelable = cancelable;
        this.mListener = dialogFragmentListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog
                .Builder(requireActivity())
                .setTitle(title)
                .setCancelable(isCancelable)
                .setMessage(message)
                .setPositiveButton(positiveButtonTitle, (dialog, which) -> {

                    if (mListener != null) {
                        mListener.OnClicked(which);
                    }
                })
                .create();
    }
}
