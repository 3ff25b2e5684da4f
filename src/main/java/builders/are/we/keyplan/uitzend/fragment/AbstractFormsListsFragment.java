/*
 * Shows an expandable list in which each group of rows is filled by its own cursor loader;
 * concrete subclasses supply the groups, the loader per group, the empty text and how a loaded
 * cursor reaches the adapter. onCreateView builds the adapter by reflection from the class's type
 * argument, wires click and collapse listeners, then starts one loader per group. onLoadFinished
 * passes each cursor to onLoaderFinished and keeps it in mCursors, closing the one it replaces.
 * Subclasses then call onLoaderProcessed, which swaps the progress bar for the list once every
 * group has loaded. Swipe-to-refresh starts a synchronization, and a broadcast receiver registered
 * in onResume stops the spinner when the matching sync finishes.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.libraries.utils.InterfaceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Locale;

public abstract class AbstractFormsListsFragment<A extends AbstractExpandableListAdapter> extends AbstractFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "AbstractFormsListsFragment";

	/**
	 * Cursors keyed by loader id; a held cursor is closed when replaced by swapCursorForLoader,
	 * reset by resetCurrentCursor, or dropped in onDestroy.
	 */
	protected final SparseArray<Cursor> mCursors = new SparseArray<>();

	private BroadcastReceiver      mBroadcastReceiver;
	/**
	 * Id taken from the last SYNCHRONIZATION_STARTED broadcast; while null, a
	 * SYNCHRONIZATION_FINISHED broadcast does not stop the spinner.
	 */
	private Long                   mLastSynchronizationId = null;
	private ProgressBar            mLoadingDataProgressBar;
	/**
	 * Built on first use by getGroupList from setupGroups and then reused for the fragment's
	 * lifetime.
	 */
	private Group.GroupList		   mGroupList;

	protected ExpandableListView          mExpandableListView;
	protected TextView                    mEmptyTextView;
	/**
	 * Maps a group key to true when the user collapsed it; replaced in onCreateView by the state
	 * stored for this screen.
	 */
	private   HashMap<String, Boolean>    mCollapseState = new HashMap<>();
	protected SwipeRefreshLayout          mSwipeRefreshLayout;
	protected A                           mExpandableListAdapter;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_forms_lists, container, false);

		mExpandableListView    = null;
		// Stored under getTrackScreenName, so fragments returning the same screen name read and
		// write the same collapse state.
		mCollapseState = Preferences.getCollapseState(getActivity(), getTrackScreenName());

		// The root is either a SwipeRefreshLayout holding the list, empty text and progress bar,
		// or a bare ExpandableListView, in which case the swipe layout, empty text and progress
		// bar fields are not assigned here.
		if(view instanceof SwipeRefreshLayout)
		{
			mSwipeRefreshLayout = (SwipeRefreshLayout) view;

			mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mSwipeRefreshLayout.setRefreshing(false);
			mExpandableListView = view.findViewById(R.id.list);
			mEmptyTextView = view.findViewById(R.id.noResultsTextView);
			mEmptyTextView.setText(getEmptyText());
			mLoadingDataProgressBar = view.findViewById(R.id.loadingDataProgressBar);
		}
		else if(view instanceof ExpandableListView)
			mExpandableListView = (ExpandableListView) view;

		if(mExpandableListView != null && getContext() != null)
		{
			// Kept hidden until onLoaderProcessed finds that every group has loaded.
			mExpandableListView.setVisibility(View.GONE);

			final View footerView = new View(getContext());

			// An empty footer of fixed height leaves room below the last row; the taller dimension
			// is used when hasFloatingButton is true.
			footerView.setLayoutParams(new AbsListView.LayoutParams(0, (int) getContext().getResources().getDimension(hasFloatingButton()? R.dimen.height_footer_with_floating_action : R.dimen.height_footer_without_floating_action)));
			mExpandableListView.addFooterView(footerView);

			if(Build.VERSION.SDK_INT < 21)
				InterfaceUtils.changeEdgeEffect(getContext(), mExpandableListView, R.color.colorAccent);

			InterfaceUtils.moveExpandableListViewIndicatorToTheRight(getContext(), mExpandableListView);

			try
			{
				// Building the adapter calls getGroupList, so setupGroups runs here at the latest.
				mExpandableListAdapter = newAdapterInstance();

				mExpandableListView.setAdapter(mExpandableListAdapter);
				mExpandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
				{
					Log.d(TAG, String.format("onChildClick: %d %d %d", groupPosition, childPosition, id));
					// The clicked position is turned into the adapter's group id and then looked
					// up in the group list, rather than being used as an index into it.
					long groupId = mExpandableListAdapter.getGroupId(groupPosition);

					Group group = getGroupList().getByGroupId(groupId);

					if(group != null)
						onItemClicked(group, groupPosition, childPosition, id);
					else
						WabApplication.captureException(new Exception(String.format(Locale.getDefault(), "group cannot be determine for child at %d at group %d", childPosition, groupPosition)));

					// Returning false leaves the click unconsumed.
					return false;
				});
				mExpandableListView.setOnGroupCollapseListener(groupPosition -> setCollapseState(groupPosition, true));
				mExpandableListView.setOnGroupExpandListener(groupPosition -> setCollapseState(groupPosition, false));

				InterfaceUtils.fixSwipeRefreshLayoutWithExpandableListView(mSwipeRefreshLayout, mExpandableListView);

				// Loaders start only after the adapter is attached, so their callbacks always find
				// mExpandableListAdapter set.
				loadCursors();
			}
			catch(Exception exception)
			{
				// Any failure while building or wiring the adapter is reported and shown as a
				// generic toast, and the list stays hidden.
				WabApplication.captureException(exception);
				Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_LONG).show();
			}
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		trackScreen(getTrackScreenName());

		// A new receiver is made on every resume and unregistered in onPause, so broadcasts are
		// only handled while the fragment is resumed.
		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(TAG, intent.getAction());

				if(intent.getAction() != null)
				{
					switch(intent.getAction())
					{
						case Constants.BROADCASTS.SYNCHRONIZATION_STARTED:
							// Falls back to -1 when the broadcast carries no id.
							mLastSynchronizationId = intent.getLongExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, -1);
							break;

						case Constants.BROADCASTS.SYNCHRONIZATION_FINISHED:
							long synchronizationId = intent.getLongExtra(Constants.BROADCASTS.EXTRA.SYNCHRONIZATION_ID, -1);

							// Only the finish of the sync whose start was seen stops the spinner;
							// the primitive id is boxed for equals, and post runs the change on
							// the UI thread.
							if(mLastSynchronizationId != null && mLastSynchronizationId.equals(synchronizationId))
								mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
							break;
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.BROADCASTS.SYNCHRONIZATION_STARTED);
		filter.addAction(Constants.BROADCASTS.SYNCHRONIZATION_FINISHED);

		if(getActivity() != null)
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(getActivity() != null)
		{
			if(mBroadcastReceiver != null)
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

			// Collapse state is persisted on every pause, so it survives until the next
			// onCreateView reads it.
			Preferences.setCollapseState(getActivity(), getTrackScreenName(), mCollapseState);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// keyAt(0) is read again each pass because resetCurrentCursor removes that entry, so the
		// loop ends once the array is empty.
		while(mCursors.size() > 0)
			resetCurrentCursor(mCursors.keyAt(0));

		destroyLoaders();
	}

	protected void onItemClicked(Group group, int groupPosition, int childPosition, long id)
	{
		Log.d(TAG, String.format("onItemClicked: %s %s %d %d %d", group.getFilterType(), group.getEntryContext(), groupPosition, childPosition, id));
	}

	// Instantiates the adapter class given as type argument by the concrete subclass
	private A newAdapterInstance() throws InvocationTargetException, NoSuchMethodException, ClassNotFoundException, java.lang.InstantiationException, IllegalAccessException
	{
		// The first type argument of the direct generic superclass prints as, for example, "class
		// x.y.FooAdapter"; splitting on the space leaves "x.y.FooAdapter", whose (Context, User,
		// GroupList) constructor is called. This needs the concrete class to extend its parent
		// with an actual adapter class as argument.
		return ((A) Class.forName(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0].toString().split(" ")[1])
				.getDeclaredConstructor(Context.class, User.class, Group.GroupList.class).newInstance(getActivity(), getParentActivity().getWabApplication().getMe(), getGroupList()));
	}

	public Group.GroupList getGroupList()
	{
		if(mGroupList == null)
			mGroupList = setupGroups();
		return mGroupList;
	}

	/**
	 * Hook for groups that get no loader; load, reload and destroy all apply the same filter, so
	 * they act on the same set of loader ids.
	 */
	protected boolean shouldCreateLoader(Group group)
	{
		return true;
	}

	protected void loadCursors()
	{
		for(Group group : getGroupList())
			if(shouldCreateLoader(group))
				getLoaderManager().initLoader(group.getLoaderId(), null, this);
	}

	/**
	 * Unlike the initLoader calls in loadCursors, restartLoader drops any earlier result and
	 * queries again.
	 */
	public void reload()
	{
		reloadCursors();
	}

	protected void reloadCursors()
	{
		for(Group group : getGroupList())
			if(shouldCreateLoader(group))
				getLoaderManager().restartLoader(group.getLoaderId(), null, this);
	}

	protected void destroyLoaders()
	{
		for(Group group : getGroupList())
			if(shouldCreateLoader(group))
				getLoaderManager().destroyLoader(group.getLoaderId());
	}

	protected void resetLoader(Group group)
	{
		// onLoaderReset calls this for every group, clearing each group's content in the adapter.
		mExpandableListAdapter.resetListOrForm(group);
	}

	protected void onLoaderProcessed(@NonNull Group group)
	{
		// The group is marked loaded before the hasAllBeenLoaded check, so the last group to
		// arrive is what reveals the list.
		group.setHasBeenLoaded();

		collapseOrExpandListByGroup(group);

		if(getGroupList().hasAllBeenLoaded())
		{
			// The progress bar is only assigned when the root layout is a SwipeRefreshLayout.
			mLoadingDataProgressBar.setVisibility(View.GONE);
			mExpandableListView.setVisibility(View.VISIBLE);
		}

		updateEmptyStateAndRefreshState();
	}

	protected void updateEmptyStateAndRefreshState()
	{
		if(getGroupList().hasAllBeenLoaded())
		{
			if(mEmptyTextView != null)
			{
				// The empty text appears only after all groups loaded and the adapter still holds
				// no group at all.
				if(mExpandableListAdapter.getGroupCount() == 0)
					mEmptyTextView.setVisibility(View.VISIBLE);
				else
					mEmptyTextView.setVisibility(View.GONE);
			}

			if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
				mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	protected abstract Group.GroupList setupGroups();

	public User getMe()
	{
		return getParentActivity().getWabApplication().getMe();
	}

	protected void swapCursorForLoader(int loaderId, Cursor cursor)
	{
		// The previous cursor for this loader is closed unless the loader delivered the very same
		// object again; onLoadFinished calls this after onLoaderFinished has received the new
		// cursor.
		Cursor existingCursor = mCursors.get(loaderId);

		if(existingCursor != null && existingCursor != cursor)
			existingCursor.close();

		mCursors.put(loaderId, cursor);
	}

	protected void resetCurrentCursor(int loaderId)
	{
		Cursor cursor = mCursors.get(loaderId);

		if(cursor != null)
		{
			cursor.close();
		}
		mCursors.remove(loaderId);
	}

	public void setCollapseState(int groupPosition, boolean state)
	{
		// Reads mGroupList directly; it is already set because the adapter was built through
		// getGroupList.
		Group group = mGroupList.getByGroupId(mExpandableListAdapter.getGroupId(groupPosition));

		if(group != null)
			mCollapseState.put(group.getKey(), state);
	}

	protected boolean getCollapseState(Group group)
	{
		Boolean isCollapse = mCollapseState.get(group.getKey());

		// A group with no stored state counts as expanded.
		return isCollapse == null ? false : isCollapse;
	}

	@Override
	@NonNull
	public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Loader ids come from the groups, so the group is found by its loader id.
		Group group = getGroupList().getByLoaderId(id);

		return group != null? createLoader(group) : null;
	}

	abstract protected CursorLoader createLoader(Group group);

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Group group = getGroupList().getByLoaderId(loader.getId());

		if(group != null)
			onLoaderFinished(group, cursor);

		// The cursor is stored even when no group matches the loader id.
		swapCursorForLoader(loader.getId(), cursor);
	}

	abstract protected void onLoaderFinished(@NonNull Group group, Cursor cursor);

	@Override
	public final void onLoaderReset(@NonNull Loader<Cursor> loader)
	{
		// Every group is reset, not only the one owning this loader.
		for(Group group : getGroupList())
			resetLoader(group);

		resetCurrentCursor(loader.getId());
	}

	protected void collapseOrExpandListByGroup(Group group)
	{
		Integer position = mExpandableListAdapter.getGroupPositionByGroupId(group.getGroupId());

		if(position != null)
		{
			// A stored collapse or a group flagged to always start collapsed wins; otherwise the
			// group is expanded, and this runs as each group finishes loading.
			if(getCollapseState(group) || group.isAlwaysStartCollapsed())
				mExpandableListView.collapseGroup(position);
			else
				mExpandableListView.expandGroup(position);
		}
	}

	protected abstract String getTrackScreenName();

	abstract protected boolean hasFloatingButton();

	protected abstract String getEmptyText();

	@Override
	public void onRefresh()
	{
		// The spinner shown by the swipe gesture stays until the receiver sees the matching
		// finished broadcast or updateEmptyStateAndRefreshState stops it.
		if(getActivity() != null)
			((WabApplication) getActivity().getApplication()).startSynchronizationService(true);
	}

	public void hideSwipeToRefreshAndCancelListener()
	{
		// Clearing the id makes the receiver ignore the finish of the current sync.
		mLastSynchronizationId = null;
		mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
	}

	public A getExpandableListAdapter()
	{
		return mExpandableListAdapter;
	}

	/**
	 * Turns a loaded cursor into models off the main thread; the fragment is held through a
	 * WeakReference so a pending task does not keep it alive, and results are dropped once the
	 * fragment or its activity is gone.
	 */
	public abstract static class GroupProcessing<T, A extends AbstractFormsListsFragment> extends AsyncTask<Cursor, Void, T>
	{
		private final WeakReference<A> fragmentReference;
		private Cursor mCursor;
		private Group mGroup;

		@Nullable
		protected A getFragment()
		{
			return fragmentReference.get();
		}

		abstract T loadingModels(Cursor cursor);
		abstract void onFinishedLoadingModels(@NonNull A fragment, @NonNull Group group, @NonNull T list);

		GroupProcessing(A fragment, Group group)
		{
			fragmentReference = new WeakReference<>(fragment);
			mGroup = group;
		}

		@Override
		protected final T doInBackground(Cursor... cursors)
		{
			A fragment = getFragment();
			if(fragment == null || fragment.getActivity() == null)
			{
				return null;
			}

			// Only the first cursor passed to execute is used.
			mCursor = cursors[0];

			// The cursor may have been closed by swapCursorForLoader or onDestroy before the task
			// ran; a closed or stale cursor gives null, which onPostExecute ignores.
			if(mCursor.isClosed())
				return null;

			try
			{
				return loadingModels(mCursor);
			}
			catch(StaleDataException ignored)
			{
			}

			return null;
		}

		@Override
		protected final void onPostExecute(T list)
		{
			super.onPostExecute(list);

			A fragment = getFragment();
			// A null list, from a missing fragment or an unusable cursor, skips
			// onFinishedLoadingModels entirely.
			if(fragment == null || fragment.getActivity() == null || list == null)
			{
				return;
			}

			onFinishedLoadingModels(fragment, mGroup, list);
		}
	}

	/**
	 * Implemented by the host activity; AbstractMainContextFragment.onAttach rejects a context
	 * that doesn't implement it.
	 */
	public interface OnMainContextFragmentInteractionListener
	{
		void onObjectClicked(PmObject pmObject, FilterType filterType, EntryContext entryContext);
		void onAssignClicked(FilterType filterType);
	}
}
