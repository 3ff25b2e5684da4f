/*
 * Base fragment that routes dialogs, toasts, analytics and permission results through the host
 * activity, which getParentActivity expects to be an AbstractActivity. The dialog overloads
 * resolve string resources and all end in displayFragmentDialog, which adds the dialog through the
 * host's support fragment manager.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.AbstractActivity;
import builders.are.we.keyplan.uitzend.fragment.dialog.ConfirmationDialogFragment;
import builders.are.we.keyplan.uitzend.fragment.dialog.ErrorDialogFragment;
import builders.are.we.keyplan.uitzend.fragment.dialog.SingleButtonDialogFragment;

import rebus.permissionutils.PermissionManager;

public abstract class AbstractFragment extends Fragment
{
	/**
	 * Tag shared by the fatal error and confirmation dialogs.
	 */
	private static final String FRAGMENT_DIALOG  = "dialog";

	protected void displayMessageDialog(int titleStringId, int messageStringId)
	{
		displayMessageDialog(getString(titleStringId), getString(messageStringId), null);
	}

	protected void displayMessageDialog(String title, String message)
	{
		displayMessageDialog(title, message, null);
	}

	protected void displayMessageDialog(int titleStringId, int messageStringId, @Nullable SingleButtonDialogFragment.OnSingleButtonDialogFragmentListener listener)
	{
		displayMessageDialog(getString(titleStringId), getString(messageStringId), listener);
	}

	protected void displayFragmentDialog(DialogFragment dialogFragment, String tag)
	{
		// Uses the activity's fragment manager, not the child manager, so the dialog belongs to
		// the host activity.
		FragmentTransaction fragmentTransaction = getParentActivity().getSupportFragmentManager().beginTransaction();

		fragmentTransaction.add(dialogFragment, tag);
		// commitAllowingStateLoss lets the dialog be added even after the activity saved its
		// state, at the cost of the dialog possibly not being restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	protected void displayMessageDialog(String title, String message, @Nullable SingleButtonDialogFragment.OnSingleButtonDialogFragmentListener listener)
	{
		// Every message dialog uses the SingleButtonDialogFragment class string as its tag, with
		// the OK string as the button text.
		displayFragmentDialog(new SingleButtonDialogFragment(R.string.core_ok, message, title, true, listener), SingleButtonDialogFragment.class.toString());
	}

	public AbstractActivity getParentActivity()
	{
		// Returns null when detached; a host that isn't an AbstractActivity makes the cast throw.
		return (AbstractActivity) getActivity();
	}

	protected void trackScreen(String name)
	{
		getParentActivity().trackScreen(name);
	}

	public void trackEvent(String category, String action, String label, long value)
	{
		getParentActivity().trackEvent(category, action, label, value);
	}

	public void trackEvent(String category, String action, String label)
	{
		// Events without a value are tracked with 0.
		trackEvent(category, action, label, 0);
	}

	protected void showToast(int stringID)
	{
		showToast(getString(stringID));
	}

	protected void showToast(String message)
	{
		Activity activity = this.getActivity();

		if(activity != null)
			activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
	}

	protected void displayFatalError(int messageStringId)
	{
		displayFragmentDialog(ErrorDialogFragment.newInstance(getString(messageStringId)), FRAGMENT_DIALOG);
	}

	protected void displayConfirm(String messageText, @Nullable ConfirmationDialogFragment.ConfirmationDialogListener listener)
	{
		displayFragmentDialog(ConfirmationDialogFragment.newInstance(messageText, listener), FRAGMENT_DIALOG);
	}

	protected void displayConfirm(int titlePluralId, int quantity, @Nullable ConfirmationDialogFragment.ConfirmationDialogListener listener)
	{
		// The quantity both picks the plural form and fills the format argument, so 3 gives the
		// plural text with 3 inserted.
		String text = getResources().getQuantityString(titlePluralId, quantity, quantity);

		displayConfirm(text, listener);
	}

	protected void displayConfirm(int textId, @Nullable ConfirmationDialogFragment.ConfirmationDialogListener listener)
	{
		displayConfirm(getString(textId), listener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards results to PermissionManager so it can complete requests it started from this
		// fragment.
		PermissionManager.handleResult(this, requestCode, permissions, grantResults);
	}
}
