/*
 * Holds shared string constants used as field names, broadcast action names and analytics property
 * names. Interface fields are implicitly public static final, so any class reads them as Key.NAME
 * without an instance.
 */
package co.in.midarix.tps.utils;

public interface Key {
    String TITLE = "title";
    String SEARCH_TERM = "search_terms";
    String BODY = "body";
    String NOTIFICATION = "notification";
    String NAME = "name";
    String MOBILE = "mobile";
    String DRIVER_MOBILE = "driver_mobile";
    String SCHOOL_ID = "school_id";
    String SCHOOL_CLASS = "class";
    String APP_UPDATE = "app_update";
    String PARENT_ID = "parent_id";
    String USER_ID = "user_id";
    String END_DATE = "end_date";
    String START_DATE = "start_date";
    String STATUS = "status";
    String CLASS_ID = "class_id";
    String TYPE = "type";
    String SCHOOL = "school";
    String STUDENT = "student";
    String TEACHER = "teacher";
    String MY_TAG_PIC = "my-photo-in-gallery";
    String FILE = "file";
    String BROADCAST_RELOAD_CONTENT = "BROADCAST_RELOAD_CONTENT";
    String PROFILE_UPLOAD_SUCCESS_NOTIFICATION = "PROFILE_UPLOAD_SUCCESS_NOTIFICATION";
    String MENU_REFRESH_BROADCAST = "MENU_REFRESH_BROADCAST";
    /**
     * PreferenceManager uses this as the action of the local broadcast it sends when an admin
     * birthday wish is stored or removed.
     */
    String BROADCAST_BIRTHDAY = "BROADCAST_BIRTHDAY";
    String MENU_ITEM_CHANGED_BROADCAST = "MENU_ITEM_CHANGED_BROADCAST";
    String FILES = "files";
    String LEVEL = "level";
    String FILE_UPLOAD_SUCCESS_NOTIFICATION = "FILE_UPLOAD_SUCCESS_NOTIFICATION";
    String FILE_UPLOAD_PROGRESS_NOTIFICATION = "FILE_UPLOAD_PROGRESS_NOTIFICATION";
    String MIN_REQUIRED_VERSION = "min_required_version";
    String TAB_NAME = "tab_name";
    String NOTIFICATION_SETTINGS = "notification_setting";
    String USER_CLASS_UPDATE_NOTIFICATION = "USER_CLASS_UPDATE_NOTIFICATION";
    String BROADCAST_TPS_TRACKER = "BROADCAST_TPS_TRACKER";
    String OTP_BROADCAST = "OTP_BROADCAST";
    String NOTIFICATION_LABEL = "notification_label";
    String SPEED = "speed";
    /**
     * PreferenceManager writes a birthday wish's expiry time, in epoch milliseconds, under this
     * field.
     */
    String TIMESTAMP = "timestamp";
    String BEARING = "bearing";
    String LAT = "lat";
    String LNG = "lng";
    String ACTION_ID = "action_id";
    String LMS_LEAVE_APPLIED_BY = "leave_applied_by";
    String ANALYTICS_USER_TYPE = "UserType";
    /**
     * Same text as USER_ID; setUser passes it to Firebase Analytics as the name of the user
     * property that holds the user's id.
     */
    String ANALYTICS_USER_id = "user_id";
    String ANALYTICS_USER_NAME = "UserName";
    String ANALYTICS_USER_SCHOOL = "School";
}
