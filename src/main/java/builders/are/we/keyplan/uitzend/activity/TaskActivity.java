/*
 * Shows one task inside a TaskDetailsFragment and offers the actions the current user may take on
 * it from the toolbar menu. onCreateExtended reads the task id, photo permission, filter type and
 * entry context from the launching intent and builds the toolbar subtitle. onResume then attaches
 * the fragment with those same values. mTask stays null until setTask is called, and until then
 * updateMenu leaves the menu alone. Menu picks go through onMenuItemClicked, which hands the
 * saving work to the nested Actions helpers, and a picked photo comes back through
 * onActivityResult.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.fragment.TaskDetailsFragment;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.libraries.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class TaskActivity extends AbstractActivity
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Task actions that offer a retry dialog when saving fails
	 */
	private static class Actions
	{
		////////////////////////////////////////////////////////////////////////////////////////////
		static void doStartTimer( final Context context, final TmTask task, final User user )
		{
			// If the save throws, the exception is reported and a yes/no dialog appears. Yes calls
			// this same method again with the same arguments, so the user can retry as often as
			// they like, and No just closes the dialog.
			try
			{
				task.startTimer( user );
			}
			catch ( Exception e )
			{
				WabApplication.captureException( e );
				new AlertDialog.Builder( context ).setMessage( R.string.core_data_saved_failed ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doStartTimer( context, task, user ) ).setNegativeButton( R.string.core_no, null ).show();
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		static void doStopTimer( final Context context, final TmTask task, final User user )
		{
			try
			{
				// A failed pause offers the same retry dialog as doStartTimer, and the retry calls
				// doStopTimer again.
				task.stopTimer( user );
			}
			catch ( Exception e )
			{
				WabApplication.captureException( e );
				new AlertDialog.Builder( context ).setMessage( R.string.core_data_saved_failed ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doStopTimer( context, task, user ) ).setNegativeButton( R.string.core_no, null ).show();
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		static void doCompleteTask( final TaskActivity activity, final TmTask task, final String notes, final User user )
		{
			try
			{
				// The timer is stopped before the task is completed so running time is closed off
				// first. If either call throws, the activity stays open and the retry repeats both
				// steps with the same notes.
				task.stopTimer( user );
				task.complete( notes );
				// Synchronization starts and the activity finishes only after both saves
				// succeeded, so a failure leaves the user on this screen with the retry dialog.
				activity.getWabApplication().startSynchronizationService( true );
				activity.finish();
			}
			catch ( Exception e )
			{
				WabApplication.captureException( e );
				new AlertDialog.Builder( activity ).setMessage( R.string.core_data_saved_failed ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doCompleteTask( activity, task, notes, user ) ).setNegativeButton( R.string.core_no, null ).show();
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		static void doCancelTask( final TaskActivity activity, final TmTask task, final User user )
		{
			try
			{
				// Cancel follows the same order as doCompleteTask: stop the timer, change the task
				// state, start sync, then finish.
				task.stopTimer( user );
				task.cancel();
				activity.getWabApplication().startSynchronizationService( true );
				activity.finish();
			}
			catch ( Exception e )
			{
				WabApplication.captureException( e );
				new AlertDialog.Builder( activity ).setMessage( R.string.core_data_saved_failed ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doCancelTask( activity, task, user ) ).setNegativeButton( R.string.core_no, null ).show();
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		static void doDeleteTask( final TaskActivity activity, final TmTask task )
		{
			try
			{
				// Unlike complete and cancel, deletion does not stop the timer first. On success
				// it syncs and closes the screen, and on failure it offers the retry dialog.
				task.delete();
				activity.getWabApplication().startSynchronizationService( true );
				activity.finish();
			}
			catch ( Exception e )
			{
				WabApplication.captureException( e );
				new AlertDialog.Builder( activity ).setMessage( R.string.core_data_saved_failed ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doDeleteTask( activity, task ) ).setNegativeButton( R.string.core_no, null ).show();
			}
		}
	}

	/**
	 * Log tag used for the lifecycle and camera-result messages below.
	 */
	private static final String TAG               = TaskActivity.class.getSimpleName();
	/**
	 * Screen name handed back by getAnalyticsActivityName.
	 */
	public static final  String TRACK_SCREEN      = "TmTask";

	/**
	 * Task id from the intent, -1 when the extra is absent. It is passed to the fragment and to
	 * TmPhoto.handleAddPhoto.
	 */
	private              Integer                    mTaskId;
	/**
	 * Passed to the fragment only; menu visibility for adding photos is decided by the task
	 * instead.
	 */
	private              boolean                    mCurrentUserAllowedToAddRemovePhoto;
	private              FilterType                 mFilterType;
	private              EntryContext               mEntryContext;
	/**
	 * Set only when onResume creates the fragment. It is used to refresh the details after a start
	 * or pause.
	 */
	private              TaskDetailsFragment        mTaskDetailsFragment;
	/**
	 * Kept from onCreateOptionsMenu so that setTask can update item visibility later.
	 */
	private              Menu                       mMenu;
	/**
	 * Null until setTask supplies it. While null, no menu action runs and updateMenu does nothing.
	 */
	private              TmTask                     mTask;

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override protected void onCreateExtended( final Bundle savedInstanceState )
	{
		super.onCreateExtended( savedInstanceState );
		setContentView( R.layout.activity_task );
		setSupportActionBar( ( Toolbar ) findViewById( R.id.toolbar ) );

		// The same extra key is used when launching EditTaskActivity, so both screens read the id
		// the same way.
		this.mTaskId = getIntent().getIntExtra( Constants.INTENT_DATA.TASK_ID, -1 );
		this.mCurrentUserAllowedToAddRemovePhoto = getIntent().getBooleanExtra( Constants.INTENT_DATA.TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO, false );
		this.mFilterType = ( FilterType ) getIntent().getSerializableExtra( Constants.INTENT_DATA.FILTER_TYPE );
		this.mEntryContext = ( EntryContext ) getIntent().getSerializableExtra( Constants.INTENT_DATA.ENTRY_CONTEXT );

		// This is the filter of the list the user came from. It is compared with mFilterType to
		// decide whether a history label belongs in the subtitle.
		final FilterType parentFilterType = ( FilterType ) getIntent().getSerializableExtra( Constants.INTENT_DATA.PARENT_FILTER_TYPE );

		final ActionBar supportActionBar = getSupportActionBar();
		if ( supportActionBar != null )
		{
			supportActionBar.setDisplayHomeAsUpEnabled( true );
			supportActionBar.setDisplayShowHomeEnabled( true );

			Log.d( TAG, String.format( "activity started: %d %s %s", this.mTaskId, this.mFilterType.toString(), this.mEntryContext.toString() ) );

			final List<String> subtitle = new ArrayList<>();
			if ( parentFilterType != this.mFilterType )
			{
				switch( this.mFilterType )
				{
					case HISTORY:
					{
						subtitle.add( getString( R.string.tasks_history ) );
						break;
					}
					default:
					{
						break;
					}
				}
			}
			switch( this.mEntryContext )
			{
				case TODAY:
				{
					// In the object overview, TODAY and LATER mean rentable and all objects, so
					// the object strings replace the task strings.
					subtitle.add( getString( this.mFilterType == FilterType.MY_OBJECTS ? R.string.object_overview_rentable : R.string.my_tasks_today ) );
					break;
				}
				case LATER:
				{
					subtitle.add( getString( this.mFilterType == FilterType.MY_OBJECTS ? R.string.object_overview_all : R.string.my_tasks_later ) );
					break;
				}
				case ASSIGN:
				{
					subtitle.add( getString( R.string.my_tasks_to_assign ) );
					break;
				}
				default:
				{
					break;
				}
			}
			// The parent list's name goes last, so the subtitle reads from the most specific part
			// to the broadest.
			switch( parentFilterType )
			{
				case DEPARTMENT:
				{
					subtitle.add( getString( R.string.menu_department_tasks ) );
					break;
				}
				case MY_OBJECTS:
				{
					subtitle.add( getString( R.string.menu_object_overview ) );
					break;
				}
				case TODO:
				{
					subtitle.add( getString( R.string.menu_my_tasks ) );
					break;
				}
				default:
				{
					break;
				}
			}
			// If no case added anything, the subtitle is an empty string.
			supportActionBar.setSubtitle( TextUtils.join( " - ", subtitle ) );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override protected void onResume()
	{
		super.onResume();

		final FragmentManager manager = getSupportFragmentManager();
		// The fragment is added only when none with this tag is attached yet, so resuming again
		// does not stack a second copy in the container; a restored one is taken over.
		this.mTaskDetailsFragment = (TaskDetailsFragment) manager.findFragmentByTag( TaskDetailsFragment.class.getSimpleName() );
		if ( this.mTaskDetailsFragment == null )
		{
			this.mTaskDetailsFragment = TaskDetailsFragment.newInstance( this.mTaskId, this.mFilterType, this.mEntryContext, this.mCurrentUserAllowedToAddRemovePhoto );
			final FragmentTransaction transaction = manager.beginTransaction();
			transaction.add( R.id.container, this.mTaskDetailsFragment, TaskDetailsFragment.class.getSimpleName() );
			transaction.commit();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override public boolean onCreateOptionsMenu( final Menu menu )
	{
		getMenuInflater().inflate( R.menu.task_activity_actions, menu );
		this.mMenu = menu;
		// updateMenu is called both here and from setTask, so visibility is applied by whichever
		// of the two happens last.
		updateMenu();
		return super.onCreateOptionsMenu( menu );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override public boolean onOptionsItemSelected( final MenuItem item )
	{
		final boolean handled;
		int id = item.getItemId();
		if ( id == android.R.id.home )
		{
			// The up arrow simply finishes this activity rather than navigating to a parent.
			finish();
			handled = true;
		}
		else
		{
			// Items this activity does not act on fall through to the superclass.
			handled = onMenuItemClicked( item ) || super.onOptionsItemSelected( item );
		}
		return handled;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private void updateMenu()
	{
		// Both the task and the menu are needed, because visibility depends on the task's
		// permissions for the current user.
		if ( this.mTask != null && this.mMenu != null )
		{
			for ( int i = 0; i < this.mMenu.size(); i++ ) updateMenuItem( this.mMenu.getItem( i ) );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean onMenuItemClicked( final MenuItem item )
	{
		boolean handled = false;
		boolean needsUpdate = false;
		final User me = getWabApplication().getMe();
		// With no task loaded yet or no current user, nothing is handled and false is returned, so
		// the superclass gets the item.
		if ( this.mTask != null && me != null )
		{
			if ( item.getItemId() == R.id.action_task_start )
			{
				trackEvent( "task_start", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				// Start and pause save immediately, so the details are refreshed below. This also
				// happens when the save failed and the retry dialog is showing.
				needsUpdate = true;
				Actions.doStartTimer( this, this.mTask, me );
			}
			else if ( item.getItemId() == R.id.action_task_pause )
			{
				trackEvent( "task_pause", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				needsUpdate = true;
				Actions.doStopTimer( this, this.mTask, me );
			}
			else if ( item.getItemId() == R.id.action_task_complete )
			{
				trackEvent( "task_complete", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				// Completing asks for optional notes in a dialog first; the actual save happens in
				// the positive button.
				final AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.task_details_complete_title );
				final View view = getLayoutInflater().inflate( R.layout.dialog_task_complete, getCoordinatorLayout(), false );
				final EditText notesEditText = ( EditText ) view.findViewById( R.id.taskNotesTextView );
				builder.setView( view );
				builder.setPositiveButton( R.string.task_details_action_complete, ( dialog, which ) -> {
					trackEvent( "task_complete", "confirm", this.mTask.getPrimaryKeyValue() );
					dialog.dismiss();
					Log.d( TAG, notesEditText.getText().toString() );
					// The current user is fetched again at confirm time rather than reusing the
					// one read when the menu item was picked.
					Actions.doCompleteTask( this, this.mTask, notesEditText.getText().toString(), getWabApplication().getMe() );
				} );
				builder.setNegativeButton( R.string.core_cancel, ( dialog, which ) -> {
					trackEvent( "task_complete", "cancel", this.mTask.getPrimaryKeyValue() );
					dialog.cancel();
				} );
				final AlertDialog dialog = builder.create();
				dialog.setOnShowListener( new DialogInterface.OnShowListener()
				{

					////////////////////////////////////////////////////////////////////////////////

					@Override public void onShow( final DialogInterface dialogInterface )
					{
						// Show the keyboard for the notes field once the dialog is visible
						Runnable showKeyboard = new Runnable()
						{

							////////////////////////////////////////////////////////////////////////////////

							@Override public void run()
							{
								// The runnable polls every 100 ms until the dialog reports it is
								// showing. Only then does it focus the notes field and request the
								// soft keyboard, since asking earlier has no visible window to
								// attach to.
								if ( dialog.isShowing() )
								{
									notesEditText.requestFocus();
									InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
									if ( imm != null ) imm.showSoftInput( notesEditText, InputMethodManager.SHOW_IMPLICIT );
								}
								else
								{
									notesEditText.postDelayed( this, 100 );
								}
							}
						};
						notesEditText.postDelayed( showKeyboard, 100 );
					}
				} );

				dialog.show();
			}
			else if ( item.getItemId() == R.id.action_task_cancel )
			{
				trackEvent( "task_cancel", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				// Cancelling always asks for confirmation, and doCancelTask runs only on Yes.
				new AlertDialog.Builder( this ).setTitle( R.string.task_details_confirm_dialog_title ).setMessage( R.string.task_details_cancel_dialog_message ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> Actions.doCancelTask( this, this.mTask, getWabApplication().getMe() ) ).setNegativeButton( R.string.core_no, null ).show();
			}
			else if ( item.getItemId() == R.id.action_add_photo )
			{
				trackEvent( "task_add_file", "", this.mTask.getPrimaryKeyValue() );
				// The camera writes to a temporary file exposed through the FileProvider authority
				// string. The result arrives in onActivityResult under the same request code.
				handled = true;
				// Camera request code, handled in onActivityResult
				IntentUtils.pickImage( this, getString( R.string.task_details_add_photo ), FileProvider.getUriForFile( this, getString( R.string.file_provider_authority ), TmPhoto.getTemporalFile( this ) ), Constants.REQUEST_CODES.PICK_IMAGE );
			}
			else if ( item.getItemId() == R.id.action_task_edit )
			{
				trackEvent( "task_edit", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				Intent intent = new Intent( this, EditTaskActivity.class );
				// The edit screen gets the task's own id rather than mTaskId from this activity's
				// intent.
				intent.putExtra( Constants.INTENT_DATA.TASK_ID, this.mTask.getTmTaskId() );
				startActivity( intent );
			}
			else if ( item.getItemId() == R.id.action_task_delete )
			{
				trackEvent( "task_delete", "", this.mTask.getPrimaryKeyValue() );
				handled = true;
				// Both the confirm and the cancel button of the delete dialog are recorded as
				// separate events before anything else happens.
				new AlertDialog.Builder( this ).setTitle( R.string.task_details_confirm_dialog_title ).setMessage( R.string.task_details_delete_dialog_message ).setPositiveButton( R.string.core_yes, ( dialog, which ) -> {
					trackEvent( "task_delete", "confirm", this.mTask.getPrimaryKeyValue() );
					Actions.doDeleteTask( this, this.mTask );
				} ).setNegativeButton( R.string.core_no, ( dialog, which ) -> {
					trackEvent( "task_delete", "cancel", this.mTask.getPrimaryKeyValue() );
				} ).show();
			}
		}

		// Only start and pause set needsUpdate. Complete, cancel and delete finish the activity on
		// success, so refreshing the fragment there would have no use.
		if ( handled && this.mTaskDetailsFragment != null && needsUpdate )
		{
			this.mTaskDetailsFragment.onRefresh();
		}

		return handled;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private void updateMenuItem( final MenuItem item )
	{
		// Every item starts hidden, so any unknown item, a missing user or a completed task
		// (non-null completed datetime) leaves it invisible.
		boolean visible = false;
		final User me = getWabApplication().getMe();
		if ( this.mTask != null && me != null && this.mTask.getCompletedDatetime() == null )
		{
			int id = item.getItemId();
			if ( id == R.id.action_task_start )
			{
				visible = this.mTask.isAllowedToStartTimer( me );
			}
			else if ( id == R.id.action_task_pause )
			{
				visible = this.mTask.isAllowedToStopTimer( me );
			}
			else if ( id == R.id.action_task_complete )
			{
				visible = this.mTask.isAllowedToComplete( me );
			}
			else if ( id == R.id.action_task_cancel )
			{
				visible = this.mTask.isAllowedToCancel( me );
			}
			else if ( id == R.id.action_add_photo )
			{
				visible = this.mTask.isAllowedToAddPhoto( me );
			}
			else if ( id == R.id.action_task_edit )
			{
				// Edit and delete share one rule: only the employee who manages the task sees
				// them.
				visible = this.mTask.isManagedByCurrentEmployee( me );
			}
			else if ( id == R.id.action_task_delete )
			{
				visible = this.mTask.isManagedByCurrentEmployee( me );
				// The delete title is rebuilt with a span in the error colour over its whole
				// length, each time visibility is updated.
				SpannableString s = new SpannableString( getString( R.string.task_details_action_delete ) );
				s.setSpan( new ForegroundColorSpan( ContextCompat.getColor( this, R.color.error ) ), 0, s.length(), 0 );
				item.setTitle( s );
			}
		}

		item.setVisible( visible );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public void setTask( final TmTask task )
	{
		this.mTask = task;
		// A null task clears the title to an empty string instead of keeping the previous one.
		if ( this.mTask != null ) setTitle( this.mTask.getTitle() );
		else setTitle( "" );
		updateMenu();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Other request codes are ignored, and RESULT_OK adds the photo to mTaskId, then starts
		// synchronization so the upload is queued.
		if ( requestCode == Constants.REQUEST_CODES.PICK_IMAGE )
		{
			Log.d( TAG, "onActivityResult: CAMERA_REQUEST" );
			if ( resultCode == Activity.RESULT_OK )
			{
				Log.d( TAG, "onActivityResult: RESULT_OK" );
				TmPhoto.handleAddPhoto( data, this, mTaskId );
				getWabApplication().startSynchronizationService( true );
			}
			else if ( resultCode == Activity.RESULT_CANCELED )
			{
				// A cancelled pick only logs; no file is handled and no sync starts.
				Log.d( TAG, "onActivityResult: RESULT_CANCELED" );
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override protected String getAnalyticsActivityName() {return TRACK_SCREEN;}
}
