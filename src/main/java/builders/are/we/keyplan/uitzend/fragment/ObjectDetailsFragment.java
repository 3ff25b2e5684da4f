/*
 * Shows a single PmObject with its tasks in an expandable list. newInstance puts the object id,
 * filter type and entry context into the arguments, and onCreate reads them back before the groups
 * are built. The details group loads the object row, and PmObjectLoader turns it into mObject and
 * fills both the details group and the info group, so the info group gets no loader of its own.
 * Every other group loads tasks through TasksLoader. Clicks are ignored until mObject exists; task
 * clicks go to the host activity, and the emergency number row starts a phone call.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.activity.AbstractActivity;
import builders.are.we.keyplan.uitzend.adapter.AbstractExpandableListAdapter.Group;
import builders.are.we.keyplan.uitzend.adapter.ObjectDetailsExpandableListAdapter;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.PmObjectContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.enums.SubFilterType;
import builders.are.we.keyplan.uitzend.form.AbstractForm;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmTask;

import java.util.ArrayList;
import java.util.Locale;

public class ObjectDetailsFragment extends AbstractFormsListsFragment<ObjectDetailsExpandableListAdapter> {

    /**
     * These keys must match between newInstance and onCreate.
     */
    private static final String ARG_OBJECT_ID = "argObjectId";
    private static final String ARG_FILTER_TYPE = "argFilterType";
    private static final String ARG_ENTRY_CONTEXT = "argEntryContext";
    private static final String TRACK_SCREEN = "PmObject";
    private static final String TAG = ObjectDetailsFragment.class.getSimpleName();

    private int mObjectId;
    private FilterType mFilterType;
    private EntryContext mEntryContext;

    /**
     * Is null until PmObjectLoader delivers the object. It is cleared again whenever the details
     * group's loader is created or reset, so clicks never act on a stale object.
     */
    private PmObject mObject;

    /**
     * These are boxed Longs compared with equals, and they stay null until setupGroups runs. Every
     * check therefore guards against null first.
     */
    private Long mObjectInfoGroupId;
    private Long mObjectDetailsGroupId;
    /**
     * Kept as a field because PmObjectLoader fills this group directly instead of through a
     * loader.
     */
    private Group mObjectInfoGroup;

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    protected OnObjectDetailsFragmentInteractionListener mListener;

    /**
     * The enums are stored as Serializable extras and cast back in onCreate.
     */
    public static ObjectDetailsFragment newInstance(int objectId, FilterType filterType, EntryContext entryContext) {
        ObjectDetailsFragment fragment = new ObjectDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OBJECT_ID, objectId);
        args.putSerializable(ARG_FILTER_TYPE, filterType);
        args.putSerializable(ARG_ENTRY_CONTEXT, entryContext);
        fragment.setArguments(args);
        return fragment;
    }

    public ObjectDetailsFragment() {
    }

    @Override
    protected Group.GroupList setupGroups() {
        Group.GroupList groupList = new Group.GroupList();
        // This group holds the object info form. It has no query of its own and is filled when the
        // details group finishes loading.
        mObjectInfoGroup = new Group(getString(R.string.object_details_info_header), mFilterType, mEntryContext, PmObject.class.getSimpleName());
        groupList.add(mObjectInfoGroup);
        mObjectInfoGroupId = mObjectInfoGroup.getGroupId();

        Group objectGroup = new Group(getString(R.string.object_details_header), mFilterType, mEntryContext, PmObject.class.getSimpleName());
        // The details group starts collapsed, and its loader is the one that fetches the PmObject
        // itself.
        objectGroup.setAlwaysStartCollapsed(true);
        groupList.add(objectGroup);
        mObjectDetailsGroupId = objectGroup.getGroupId();

        String myObjectsTitle = getString(mFilterType == FilterType.MY_OBJECTS
                ? R.string.object_list_group_title_my_objects
                : R.string.object_list_group_title_todo);

        if (mFilterType != FilterType.DEPARTMENT && mEntryContext != EntryContext.ASSIGN) {
            groupList.add(new Group(
                    myObjectsTitle,
                    mFilterType,
                    SubFilterType.USER,
                    mEntryContext,
                    PmObject.class.getSimpleName()
            ));
        }

        // Every filter except MY_OBJECTS gets the department task group.
        if (mFilterType != FilterType.MY_OBJECTS) {
            groupList.add(new Group(
                    getString(R.string.object_list_group_title_department),
                    mFilterType,
                    SubFilterType.USER_DEPARTMENTS,
                    mEntryContext,
                    PmObject.class.getSimpleName()
            ));
        }

        // The history group always uses FilterType.HISTORY, whatever filter opened the screen.
        groupList.add(new Group(getString(R.string.object_details_history_header), FilterType.HISTORY, mEntryContext, PmObject.class.getSimpleName()));
        return groupList;
    }

    @Override
    protected boolean shouldCreateLoader(final Group group) {
        // The info group never gets a loader. Every other group falls back to the base class
        // decision.
        return !(mObjectInfoGroupId != null && mObjectInfoGroupId.equals(group.getGroupId()))
                && super.shouldCreateLoader(group);
    }

    @Override
    protected CursorLoader createLoader(Group group) {
        CursorLoader cursorLoader = null;
        // The details group queries the single object URI. "LIMIT 1" is appended to the sort order
        // so the cursor holds at most one row.
        if (mObjectDetailsGroupId != null && mObjectDetailsGroupId.equals(group.getGroupId())) {
            // retrieve the PmObject itself
            cursorLoader = new CursorLoader(
                    requireActivity(),
                    PmObject.getSingleUri(mObjectId),
                    null,
                    null,
                    null,
                    PmObjectContract.QueryHelper.getDefaultSortQuery() + " LIMIT 1"
            );
            // Reset the loaded object as the data will be reloaded
            mObject = null;
        } else if (!(mObjectInfoGroupId != null && mObjectInfoGroupId.equals(group.getGroupId()))) {
            // retrieve the Tasks
            cursorLoader = new CursorLoader(
                    requireActivity(),
                    WabContentProviderInfo.CONTENT_URI_TM_TASK,
                    null,
                    TmTaskContract.QueryHelper.getWhereForObject(
                            mObjectId,
                            getMe().getRmEmployeeId().intValue(),
                            group.getFilterType(),
                            group.getSubFilterType(),
                            group.getEntryContext()),
                    null,
                    TmTaskContract.QueryHelper.getSortQuery(group.getFilterType())
            );
        }
        // The info group reaches this point with a null loader, because shouldCreateLoader already
        // keeps it from being requested.
        Log.d(TAG, "createLoader - " + this.getClass().getSimpleName() + " - " + group.getFilterType());
        return cursorLoader;
    }

    @Override
    protected void onLoaderFinished(@NonNull Group group, Cursor cursor) {
        // This dispatch mirrors createLoader: the details cursor becomes a PmObject, the info
        // group is skipped, and everything else becomes tasks.
        if (mObjectDetailsGroupId != null && mObjectDetailsGroupId.equals(group.getGroupId())) {
            new PmObjectLoader(this, group).execute(cursor);
        } else if (!(mObjectInfoGroupId != null && mObjectInfoGroupId.equals(group.getGroupId()))) {
            new TasksLoader(this, group).execute(cursor);
        }
    }

    @Override
    protected void resetLoader(Group group) {
        // The base reset runs first. Clearing mObject for the details group keeps clicks disabled
        // until the object is reloaded.
        super.resetLoader(group);
        if (mObjectDetailsGroupId != null && mObjectDetailsGroupId.equals(group.getGroupId())) {
            mObject = null;
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.core_no_results);
    }

    @Override
    protected String getTrackScreenName() {
        return TRACK_SCREEN;
    }

    @Override
    protected boolean hasFloatingButton() {
        // The detail screen shows the floating action button.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays 0 and the filter and entry context stay null.
        if (getArguments() != null) {
            mObjectId = getArguments().getInt(ARG_OBJECT_ID);
            mFilterType = (FilterType) getArguments().getSerializable(ARG_FILTER_TYPE);
            mEntryContext = (EntryContext) getArguments().getSerializable(ARG_ENTRY_CONTEXT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching fails at once rather
        // than later on a click.
        if (context instanceof OnObjectDetailsFragmentInteractionListener) {
            mListener = (OnObjectDetailsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnObjectDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void onItemClicked(final Group group, int groupPosition, int childPosition, long id) {
        // The base click handling runs before anything specific to this screen.
        super.onItemClicked(group, groupPosition, childPosition, id);
        // While the object is still loading, clicks do nothing here.
        if (mObject != null) {
            Object child = mExpandableListAdapter.getChild(groupPosition, childPosition);
            if (child instanceof TmTask) {
                // Passes the group's own filter and entry context rather than the screen's, so a
                // history task is reported with FilterType.HISTORY.
                mListener.onObjectDetailsTaskClicked(
                        mObject,
                        (TmTask) child,
                        group.getFilterType(),
                        group.getEntryContext()
                );
            } else if (child instanceof AbstractForm.FormItem
                    && ((AbstractForm.FormItem) child).getLabelResource() != null
                    && ((AbstractForm.FormItem) child).getLabelResource() == R.string.object_details_emergency_phone_number) {
                // The number is read into a final local so the permission callback can use it
                // later.
                final String phoneNumber = ((AbstractForm.FormItem) child).getValue();
                // The call starts only from granted(), after the CALL_PHONE permission check or
                // request succeeds.
                getParentActivity().checkOrAskCallPhonePermission(new AbstractActivity.SimpleGrantedPermissionGrantedCallback() {
                    @Override
                    public void granted() {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // Builds a tel: URI by prefixing the raw value with "tel:".
                        intent.setData(Uri.parse(String.format("tel:%1$s", phoneNumber)));
                        startActivity(intent);
                    }
                });
            } else {
                // Any other child, including form rows other than the emergency number, is
                // reported with its child and group positions.
                WabApplication.captureException(new Exception(String.format(
                        Locale.getDefault(),
                        "TmTask cannot be determined for child at %d at group %d",
                        childPosition,
                        groupPosition
                )));
            }
        }

    }

    /**
     * Turns a task cursor into TmTask models through GroupProcessing. It then swaps the group's
     * children and reports the group as processed.
     */
    static class TasksLoader extends GroupProcessing<ArrayList<TmTask>, ObjectDetailsFragment> {

        public TasksLoader(ObjectDetailsFragment caller, Group group) {
            super(caller, group);
        }

        @Override
        ArrayList<TmTask> loadingModels(@NonNull Cursor cursor) {
            return TmTask.createMany(cursor, false);
        }

        @Override
        void onFinishedLoadingModels(@NonNull ObjectDetailsFragment fragment, @NonNull Group group, @NonNull ArrayList<TmTask> tasks) {
            fragment.mExpandableListAdapter.changeList(group, fragment.mExpandableListView, tasks);
            fragment.onLoaderProcessed(group);
        }
    }

    /**
     * Turns the details cursor into one PmObject. It then builds the forms for both the details
     * group and the info group.
     */
    static class PmObjectLoader extends GroupProcessing<PmObject, ObjectDetailsFragment> {

        public PmObjectLoader(ObjectDetailsFragment caller, Group group) {
            super(caller, group);
        }

        @Override
        PmObject loadingModels(@NonNull Cursor cursor) {
            return PmObject.createOneByCursor(cursor, false);
        }

        @Override
        void onFinishedLoadingModels(@NonNull ObjectDetailsFragment fragment, @NonNull Group group, @NonNull PmObject pmObject) {
            // The object is stored first because both forms and the click handling read
            // fragment.mObject.
            fragment.mObject = pmObject;

            // Set the form underneath the object details.
            fragment.mExpandableListAdapter.changeForm(
                    group,
                    fragment.mExpandableListView,
                    new ObjectDetailsForm(
                            fragment.getActivity(),
                            fragment.mObject));

            // Fill the group that holds the actual object info
            fragment.mObjectInfoGroup.setHasBeenLoaded();
            // The info group gets its own form from the same object.
            fragment.mExpandableListAdapter.changeForm(
                    fragment.mObjectInfoGroup,
                    fragment.mExpandableListView,
                    new ObjectForm(
                            fragment.getActivity(),
                            fragment.mObject));

            // Applies the expand or collapse state to the info group now that it has content.
            fragment.collapseOrExpandListByGroup(fragment.mObjectInfoGroup);

            // Only the details group is reported as processed, because the info group never had a
            // loader.
            fragment.onLoaderProcessed(group);
        }
    }

    /**
     * Adds a row for each technical field only when it has a value, so a missing brand or supplier
     * leaves no empty row.
     */
    static class ObjectDetailsForm extends AbstractForm<PmObject> {
        ObjectDetailsForm(Context context, PmObject pmObject) {
            super(pmObject);
            addIfNotEmpty(context, R.string.object_details_brand, pmObject.getBrand());
            addIfNotEmpty(context, R.string.object_details_type, pmObject.getType());
            addIfNotEmpty(context, R.string.object_details_serial_number, pmObject.getSerialNumber());
            addIfNotEmpty(context, R.string.object_details_build_year, pmObject.getBuildYear());
            addIfNotEmpty(context, R.string.object_details_supplier, pmObject.getSupplier());
            addIfNotEmpty(context, R.string.object_details_supplier_identifier, pmObject.getSupplierIdentifier());
        }
    }

    /**
     * Adds the main descriptive rows. The emergency number row is the one that onItemClicked turns
     * into a phone call, and notes use a multiline row.
     */
    static class ObjectForm extends AbstractForm<PmObject> {
        ObjectForm(Context context, PmObject pmObject) {
            super(pmObject);
            addIfNotEmpty(context, R.string.object_details_name, pmObject.getDisplayName(context));
            addIfNotEmpty(context, R.string.object_details_location, pmObject.getPmLocation().getDisplayName(context));
            addIfNotEmpty(context, R.string.object_details_place_description, pmObject.getPlaceDescription());
            addIfNotEmpty(context, R.string.object_details_group, pmObject.getPmGroup().getDisplayName(context));
            addIfNotEmpty(context, R.string.object_details_subgroup, pmObject.getPmSubgroup().getDisplayName(context));
            addIfNotEmpty(context, R.string.object_details_emergency_phone_number, pmObject.getEmergencyPhoneNumber(), true);
            addIfNotEmptyMultiline(context, R.string.object_details_notes, pmObject.getNotes());
        }
    }

    /**
     * Implemented by the host activity to open a task, receiving the object together with the
     * filter and entry context of the clicked group.
     */
    public interface OnObjectDetailsFragmentInteractionListener {
        void onObjectDetailsTaskClicked(PmObject object, TmTask tmTask, FilterType filterType, EntryContext entryContext);
    }
}
