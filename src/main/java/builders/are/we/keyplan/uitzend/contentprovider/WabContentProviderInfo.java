/*
 * Registers the provider's 14 entities. Each entity has a path-segment name and a public content
 * URI. It also has two UriMatcher patterns, added by addUris, and a TABLES entry naming its
 * contract class. WabContentProvider calls addUris in its static initializer, resolves contracts
 * through TABLES, and uses these URIs for related notifications. A new entity needs all four
 * pieces so that matching, contract lookup and notification line up.
 */
package builders.are.we.keyplan.uitzend.contentprovider;

import android.content.UriMatcher;
import android.net.Uri;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.database.contract.PmGroupContract;
import builders.are.we.keyplan.uitzend.database.contract.PmLocationContract;
import builders.are.we.keyplan.uitzend.database.contract.PmObjectContract;
import builders.are.we.keyplan.uitzend.database.contract.PmSubgroupContract;
import builders.are.we.keyplan.uitzend.database.contract.RmDepartmentContract;
import builders.are.we.keyplan.uitzend.database.contract.RmEmployeeContract;
import builders.are.we.keyplan.uitzend.database.contract.RmEmployeeDepartmentContract;
import builders.are.we.keyplan.uitzend.database.contract.SettingContract;
import builders.are.we.keyplan.uitzend.database.contract.TmPhotoContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTaskTypeContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTimeRegistrationContract;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTypeContract;
import builders.are.we.keyplan.uitzend.database.contract.UserContract;

import java.util.HashMap;
import java.util.Map;

public final class WabContentProviderInfo {
    /**
     * These names are the first URI path segment and the TABLES keys. collectUrisToNotify switches
     * on the same strings as literals, so a rename must be mirrored there.
     */
    private static final String ENTITY_PM_GROUP = "PmGroup";
    private static final String ENTITY_PM_LOCATION = "PmLocation";
    private static final String ENTITY_PM_OBJECT = "PmObject";
    private static final String ENTITY_PM_SUBGROUP = "PmSubgroup";
    /**
     * Writes to RmDepartment also notify the TmTask and RmEmployeeDepartment collections.
     */
    private static final String ENTITY_RM_DEPARTMENT = "RmDepartment";
    /**
     * Writes to RmEmployee also notify TmTask and RmEmployeeDepartment; writes to
     * RmEmployeeDepartment notify RmEmployee, RmDepartment and User.
     */
    private static final String ENTITY_RM_EMPLOYEE = "RmEmployee";
    private static final String ENTITY_RM_EMPLOYEE_DEPARTMENT = "RmEmployeeDepartment";
    /**
     * Writes to Setting also notify PmObject and User.
     */
    private static final String ENTITY_SETTING = "Setting";
    private static final String ENTITY_TM_PHOTO = "TmPhoto";
    /**
     * TmTask writes notify RmDepartment. Writes to TmTaskTaskType, TmTaskTimeRegistration,
     * TmPhoto, PmObject, PmGroup, RmEmployee and RmDepartment all notify TmTask.
     */
    private static final String ENTITY_TM_TASK = "TmTask";
    private static final String ENTITY_TM_TASK_TASK_TYPE = "TmTaskTaskType";
    private static final String ENTITY_TM_TASK_TIME_REGISTRATION = "TmTaskTimeRegistration";
    private static final String ENTITY_TM_TASK_TYPE = "TmTaskType";
    private static final String ENTITY_USER = "User";

    public static final Uri CONTENT_URI_PM_GROUP = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_PM_GROUP);
    public static final Uri CONTENT_URI_PM_LOCATION = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_PM_LOCATION);
    /**
     * The provider notifies this URI after every write to any entity, on top of the related URIs.
     */
    public static final Uri CONTENT_URI_PM_OBJECT = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_PM_OBJECT);
    public static final Uri CONTENT_URI_PM_SUBGROUP = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_PM_SUBGROUP);
    public static final Uri CONTENT_URI_RM_DEPARTMENT = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_RM_DEPARTMENT);
    public static final Uri CONTENT_URI_RM_EMPLOYEE = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_RM_EMPLOYEE);
    public static final Uri CONTENT_URI_RM_EMPLOYEE_DEPARTMENT = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_RM_EMPLOYEE_DEPARTMENT);
    public static final Uri CONTENT_URI_SETTING = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_SETTING);
    public static final Uri CONTENT_URI_TM_PHOTO = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_TM_PHOTO);
    /**
     * Written to by many other entities' notifications, so observers of this URI refresh after
     * changes to those entities as well.
     */
    public static final Uri CONTENT_URI_TM_TASK = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_TM_TASK);
    public static final Uri CONTENT_URI_TM_TASK_TASK_TYPE = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_TM_TASK_TASK_TYPE);
    public static final Uri CONTENT_URI_TM_TASK_TIME_REGISTRATION = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_TM_TASK_TIME_REGISTRATION);
    public static final Uri CONTENT_URI_TM_TASK_TYPE = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_TM_TASK_TYPE);
    /**
     * Notified after writes to Setting and RmEmployeeDepartment as well as to User itself.
     */
    public static final Uri CONTENT_URI_USER = Uri.parse(WabContentProvider.CONTENT_URI_BASE + ENTITY_USER);

    public static void addUris(UriMatcher uriMatcher) {
        // PmGroup
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_GROUP, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_GROUP + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // PmLocation
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_LOCATION, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_LOCATION + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // PmObject
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_OBJECT, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_OBJECT + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // PmSubgroup
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_SUBGROUP, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_PM_SUBGROUP + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // RmDepartment
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_DEPARTMENT, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_DEPARTMENT + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // RmEmployee
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_EMPLOYEE, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_EMPLOYEE + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // RmEmployeeDepartment
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_EMPLOYEE_DEPARTMENT, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_RM_EMPLOYEE_DEPARTMENT + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // Setting
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_SETTING, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_SETTING + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // TmPhoto
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_PHOTO, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_PHOTO + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // TmTask
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // TmTaskTaskType
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TASK_TYPE, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TASK_TYPE + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // TmTaskTimeRegistration
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TIME_REGISTRATION, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TIME_REGISTRATION + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // TmTaskType
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TYPE, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_TM_TASK_TYPE + "/*", WabContentProvider.REQUEST_SINGLE_ID);
        // User
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_USER, WabContentProvider.REQUEST_BASE);
        uriMatcher.addURI(WabApplication.getContentProviderAuthority(), ENTITY_USER + "/*", WabContentProvider.REQUEST_SINGLE_ID);
    }

    /**
     * Double-brace initialization makes an anonymous HashMap subclass filled at class load. Values
     * are fully qualified names that WabContentProvider passes to Class.forName. A matched entity
     * missing here makes getTableHelper report an error and return null.
     */
    public static final Map<String, String> TABLES = new HashMap<String, String>() {{
        put(ENTITY_PM_GROUP, PmGroupContract.class.getName());
        put(ENTITY_PM_LOCATION, PmLocationContract.class.getName());
        put(ENTITY_PM_OBJECT, PmObjectContract.class.getName());
        // PmSubgroup and PmLocation have no case in collectUrisToNotify, so their writes notify
        // only their own URI and PmObject.
        put(ENTITY_PM_SUBGROUP, PmSubgroupContract.class.getName());
        put(ENTITY_RM_DEPARTMENT, RmDepartmentContract.class.getName());
        put(ENTITY_RM_EMPLOYEE, RmEmployeeContract.class.getName());
        put(ENTITY_RM_EMPLOYEE_DEPARTMENT, RmEmployeeDepartmentContract.class.getName());
        put(ENTITY_SETTING, SettingContract.class.getName());
        put(ENTITY_TM_PHOTO, TmPhotoContract.class.getName());
        put(ENTITY_TM_TASK, TmTaskContract.class.getName());
        put(ENTITY_TM_TASK_TASK_TYPE, TmTaskTaskTypeContract.class.getName());
        put(ENTITY_TM_TASK_TIME_REGISTRATION, TmTaskTimeRegistrationContract.class.getName());
        put(ENTITY_TM_TASK_TYPE, TmTaskTypeContract.class.getName());
        // Each contract named here needs a public constructor taking WabSQLiteHelper, because
        // getTableHelper creates it through that constructor.
        put(ENTITY_USER, UserContract.class.getName());
    }};
}
