/*
 * Models a school event or notice with a title, visibility date, target class, student and teacher
 * ids, session and content blocks. The content blocks are text or images, and image blocks lazily
 * wrap themselves as FileItem so they can share file handling. The only setter is for the read
 * flag, and only the explicit constructor fills id and title. URLs for image content are built
 * from the session's image base URL or a thumbnail endpoint at call time.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Event implements Serializable {
    private String _id;
    private String school_id;
    private String user_id;
    private String title;
    private String updated_at;
    private String created_at;
    private String updated_by;
    private String visible_date;
    private String __v;
    private boolean is_active;
    private List<Content> content;
    private boolean read_flag;
    private List<String> class_id;
    private List<String> alert_student_id;
    private List<String> alert_teacher_id;
    private String session_year;
    private List<FileItem> attachments;

    /**
     * The read flag is the only state on the outer class that callers can change after
     * construction.
     */
    public boolean isRead() {
        return read_flag;
    }

    public void setRead(boolean read_flag) {
        this.read_flag = read_flag;
    }

    /**
     * Sets only id and title; every other field keeps its Java default, null or false, until set
     * some other way.
     */
    public Event(String _id, String title) {
        this._id = _id;
        this.title = title;
    }

    public String getId() {
        return _id;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getCreatedAt(){
        return created_at;
    }

    public String getTitle() {
        return title;
    }

    public String getVisibleDate() {
        return visible_date;
    }

    public String getSchoolId() {
        return school_id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getUpdatedBy() {
        return updated_by;
    }

    public String getVersion() {
        return __v;
    }

    public boolean isActive() {
        return is_active;
    }

    public List<Content> getContents() {
        return content;
    }

    /**
     * Returns a new empty list on null without storing it, so changes to that returned list do not
     * reach the event.
     */
    public List<String> getClassIds() {
        if (class_id == null) {
            return new ArrayList<>();
        }
        return class_id;
    }

    /**
     * Unlike getClassIds, stores the new empty list in the field, so later calls return the same
     * list and changes made through it persist.
     */
    public List<String> getAlertStudentIds() {
        if (alert_student_id == null) {
            alert_student_id = new ArrayList<>();
        }
        return alert_student_id;
    }

    /**
     * Returns the alert_teacher_id list, creating and storing an empty list on first call when it
     * is null.
     */
    public List<String> getTeacherIds() {
        if (alert_teacher_id == null) {
            alert_teacher_id = new ArrayList<>();
        }
        return alert_teacher_id;
    }

    public String getSessionYear() {
        return session_year;
    }

    public List<FileItem> getAttachments() {
        return attachments;
    }

    /**
     * One block of event content; type is compared against TYPE_TEXT or TYPE_IMAGE, and
     * description holds either the text itself or, for images, the image path.
     */
    public static class Content implements Serializable {
        public static final String TYPE_TEXT = "text";
        public static final String TYPE_IMAGE = "images";

        private String type;
        private String description;
        /**
         * Transient, so it is not written by Java serialization; after a round trip it is null and
         * getFileItem rebuilds it for image content.
         */
        private transient FileItem mFileItem;

        public Content(String type, String description, FileItem fileItem) {
            this.type = type;
            this.description = description;
            this.mFileItem = fileItem;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Prefixes the description with the current session's image base URL at call time, so it
         * needs an active session and follows changes to that base URL.
         */
        public String getUrl() {
            return PreferenceManager.sharedInstance().getSession().getImageBaseURL() + description;
        }

        /**
         * Passes the description and requested width as query parameters without encoding them.
         */
        public String getThumbUrl(int width) {
            return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + description + "&img_width=" + width;
        }

        public FileItem getFileItem() {
            // Only image content gets a FileItem, built as title null, path description, type
            // images; for text content the result stays null. The case-insensitive check also
            // accepts, for example, IMAGES.
            if (mFileItem == null && TYPE_IMAGE.equalsIgnoreCase(type)) {
                mFileItem = new FileItem(null, description, TYPE_IMAGE);
            }
            return mFileItem;
        }
    }
}
