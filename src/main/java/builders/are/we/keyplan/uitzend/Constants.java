/*
 * Collects the app's shared constant values in nested interfaces, so callers write names such as
 * Constants.BROADCASTS.ME_UPDATED. The groups are activity request codes, local broadcast actions
 * with their extra keys, MIME type strings, intent extra keys, notification IDs and a directory
 * name. WabApplication uses NEW_DATABASE_VERSION, ME_UPDATED and the OFFLINE_MODE notification ID.
 */
package builders.are.we.keyplan.uitzend;

public final class Constants {

    /**
     * Each request code must differ from the others, so that a returned result can be matched to
     * the request that started it.
     */
    public interface REQUEST_CODES {

        int AUTHENTICATION = 6;
        int SELECT_LOCATIONS = 7;
        int PICK_IMAGE = 234;

    }

    /**
     * Every action string starts with the application ID, which keeps it apart from actions sent
     * by other apps.
     */
    public interface BROADCASTS {

        String USER_UNAUTHORIZED = "builders.are.we.keyplan.uitzend.user.unauthorized.BROADCAST";
        String SERVER_UNREACHABLE = "builders.are.we.keyplan.uitzend.server.unreachable.BROADCAST";
        String TIMEZONE_CHANGED = "builders.are.we.keyplan.uitzend.timezone.changed.BROADCAST";
        String NEW_DATABASE_VERSION = "builders.are.we.keyplan.uitzend.new.database.version.BROADCAST";
        String ME_UPDATED = "builders.are.we.keyplan.uitzend.me.updated.BROADCAST";
        String SYNCHRONIZATION_STARTED = "builders.are.we.keyplan.uitzend.synchronization.started.BROADCAST";
        String SYNCHRONIZATION_FINISHED = "builders.are.we.keyplan.uitzend.synchronization.finished.BROADCAST";

        public interface EXTRA {
            String SYNCHRONIZATION_ID = "builders.are.we.keyplan.uitzend.synchronization.id.EXTRA";
            String SYNCHRONIZATION_SUCCESS = "builders.are.we.keyplan.uitzend.synchronization.success.EXTRA";
        }
    }

    public interface MIME_TYPES {

        String APPLICATION_PDF = "application/pdf";
        String APPLICATION_DOC = "application/msword";
        String APPLICATION_RTF = "application/rtf";

        String IMAGE_JPEG = "image/jpeg";

        String TEXT_PLAIN = "text/plain";
    }

    public interface INTENT_DATA {

        String FILTER_TYPE = "builders.are.we.keyplan.uitzend.filter.type.INTENT_DATA";
        String PARENT_FILTER_TYPE = "builders.are.we.keyplan.uitzend.parent.filter.type.INTENT_DATA";
        String OBJECT_ID = "builders.are.we.keyplan.uitzend.object.id.INTENT_DATA";
        String ENTRY_CONTEXT = "builders.are.we.keyplan.uitzend.entry.context.INTENT_DATA";
        String TASK_ID = "builders.are.we.keyplan.uitzend.task.id.INTENT_DATA";
        String TASK_CURRENT_USER_ALLOWED_TO_ADD_REMOVE_PHOTO = "builders.are.we.keyplan.uitzend.task.current.user.allowed.to.add.remove.photo.INTENT_DATA";
    }

    /**
     * A notify call with an ID replaces any notification already shown under that ID, and cancel
     * with the same ID removes it; showOfflineNotification and hideOfflineNotification rely on
     * this for OFFLINE_MODE.
     */
    public interface NOTIFICATIONS {

        int NEW_MESSAGE = 0;
        int SYNCHRONIZATION_IN_PROGRESS = 1;
        int OFFLINE_MODE = 2;
    }

    public interface DIRECTORY {

        String PHOTOS = "photos";
    }
}
