/*
 * Fills the expandable list with PmObject rows: each group's loader queries the PmObject content
 * URI, filtered by the current user and the group's filter type and entry context. A
 * PmObjectsLoader task turns the cursor into a PmObject list, hands it to the adapter, and only
 * then reports the group as processed. Row clicks go to the host activity through
 * OnMainContextFragmentInteractionListener, which onAttach requires.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.AbstractObjectExpandableListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.PmObjectContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.model.PmObject;

import java.util.ArrayList;
import java.util.Locale;

public abstract class AbstractMainContextFragment<A extends AbstractObjectExpandableListAdapter> extends AbstractFormsListsFragment<A>
{
	/**
	 * Set in onAttach from the host activity and cleared in onDetach.
	 */
	protected OnMainContextFragmentInteractionListener mListener;

	@Override
	protected void onItemClicked(Group group, int groupPosition, int childPosition, long id)
	{
		super.onItemClicked(group, groupPosition, childPosition, id);
		// The child's type picks the action: a PmObject is opened, row 0 of an ASSIGN group starts
		// assigning, and anything else is reported as an exception.
		Object child = mExpandableListAdapter.getChild(groupPosition, childPosition);

		if(child instanceof PmObject)
		{
			mListener.onObjectClicked((PmObject) child, group.getFilterType(), group.getEntryContext());
		}
		else if(group.getEntryContext() == EntryContext.ASSIGN && childPosition == 0)
		{
			mListener.onAssignClicked(group.getFilterType());
		}
		else
		{
			WabApplication.captureException(new Exception(String.format(Locale.getDefault(), "PmObject cannot be determined for child at %d at group %d", childPosition, groupPosition)));
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Throwing here makes a host without the listener fail at attach time rather than on the
		// first click.
		if(context instanceof OnMainContextFragmentInteractionListener)
			mListener = (OnMainContextFragmentInteractionListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement OnMainContextFragmentInteractionListener");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	protected CursorLoader createLoader(Group group)
	{
		// A null projection returns all columns; the where clause is built inline from user,
		// filter type and entry context, so no selection arguments are passed, and sorting depends
		// only on the filter type.
		return new CursorLoader(requireActivity(), WabContentProviderInfo.CONTENT_URI_PM_OBJECT, null, PmObjectContract.QueryHelper.getWhereForOverview(getMe(), group.getFilterType(), group.getEntryContext()), null, PmObjectContract.QueryHelper.getSortQuery(group.getFilterType()));
	}

	@Override
	protected void onLoaderFinished(@NonNull Group group, Cursor cursor)
	{
		// The cursor is processed on a background task, so the group counts as loaded only after
		// its models reach the adapter.
		new PmObjectsLoader(this, group).execute(cursor);
	}

	@Override
	public A getExpandableListAdapter()
	{
		return super.getExpandableListAdapter();
	}

	@Override
	protected boolean hasFloatingButton()
	{
		return true;
	}

	static class PmObjectsLoader extends AbstractFormsListsFragment.GroupProcessing<ArrayList<PmObject>, AbstractMainContextFragment>
	{
		PmObjectsLoader(AbstractMainContextFragment fragment, Group group)
		{
			super(fragment, group);
		}

		@Override
		ArrayList<PmObject> loadingModels(Cursor cursor)
		{
			// Converts the rows with the flag passed as false.
			return PmObject.createMany(cursor, false);
		}

		@Override
		void onFinishedLoadingModels(@NonNull AbstractMainContextFragment fragment, @NonNull Group group, @NonNull ArrayList<PmObject> list)
		{
			// The list goes into the adapter before onLoaderProcessed, so the group has a position
			// when its collapse state is applied and the empty check counts it.
			fragment.getExpandableListAdapter().changeList(group, fragment.mExpandableListView, list);
			fragment.onLoaderProcessed(group);
		}
	}
}
