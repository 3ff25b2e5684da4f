package builders.are.we.keyplan.uitzend.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Settings are held in fields set by the constructor and kept in the arguments, so the framework
 * can rebuild this fragment after a restart; the listener is not kept.
 */
@SuppressLint("ValidFragment")
public class SingleButtonDialogFragment extends DialogFragment {
    protected String title;
    protected String message;
    protected int positiveButtonTitle;
    protected OnSingleButtonDialogFragmentListener mListener;
    protected boolean isCancelable;

    public interface OnSingleButtonDialogFragmentListener {
        /**
         * Receives the button id that the dialog reports for the click.
         */
        void OnClicked(int which);
    }

    /**
     * Used by the framework to rebuild the dialog; the settings come back from the arguments.
     */
    public SingleButtonDialogFragment() {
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
        Bundle arguments = new Bundle();
        arguments.putInt("positiveButtonTitle", positiveButtonTitle);
        arguments.putString("message", message);
        arguments.putString("title", title);
        arguments.putBoolean("cancelable", cancelable);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            positiveButtonTitle = getArguments().getInt("positiveButtonTitle");
            message = getArguments().getString("message");
            title = getArguments().getString("title");
            isCancelable = getArguments().getBoolean("cancelable");
        }
        // The fragment's own setting decides whether back or a tap outside closes the dialog.
        setCancelable(isCancelable);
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
