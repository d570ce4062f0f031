/*
 * Holds the literal header names, JSON field names and section identifiers used when building
 * requests and reading responses, all as compile-time string constants. Header names and body keys
 * sit side by side, so only each value shows which kind it is. Many values repeat path segments
 * found in APIConstant, such as "leave-management" or "daily-diary".
 */
package co.in.midarix.tps.api;

/**
 * Interface containing the keys used in API requests and responses.
 */
public interface APIKey {

    String SELF_STUDY_ANSWER = "answer";
    String ATTACHMENTS = "attachments";
    String MONITOR = "monitor";

    /**
     * Header names, not values; the matching values for content type and device type are in
     * APIConstant.
     */
    String CONTENT_TYPE = "Content-Type";
    String DEVICE_TYPE = "device-type";
    String DEVICE_ID = "device-id";
    String X_AUTH_TOKEN = "x-auth-token";

    String X_VERIFY_CREDENTIALS_AUTHORIZATION = "x-verify-credentials-authorization";
    String X_AUTH_SERVICE_PROVIDER = "x-auth-service-provider";
    /**
     * Differs from the lowercase pair above only in letter case.
     */
    String X_AUTH_SERVICE_PROVIDER_DIGITS = "X-Auth-Service-Provider";
    String X_VERIFY_CREDENTIALS_AUTHORIZATION_DIGITS = "X-Verify-Credentials-Authorization";

    String MOBILE = "mobile";
    String OTP = "otp";
    String IMAGE_BASE_URL = "imgBaseUrl";

    String TIME_TABLE = "time_table";


    /**
     * Keys for parts of a response body, such as its error list, message, data and status code.
     */
    String ERRORS = "errors";
    String MESSAGE = "message";
    String TIMESTAMP = "timestamp";

    /**
     * A question id has two key spellings, "ques_id" and "question_id", which are not
     * interchangeable.
     */
    String SELF_STUDY_QUESTION_ID = "ques_id";
    String SELF_STUDY_QUESTION_ID_FULL = "question_id";
    String SELF_STUDY_QUESTION_TITLE = "question_title";
    String SELF_STUDY_QUESTION_DESCRIPTION = "question_desc";
    String SELF_STUDY_CLASS_ID = "class_id";
    String SELF_STUDY_SUBJECT_ID = "subject_id";
    String SELF_STUDY_ANSWER_ID = "answer_id";
    String SELF_STUDY_TYPE = "type";
    String TYPE_TEXT = "text";
    String DATA = "data";
    String STATUS = "statusCode";

    String ONLINE_EXAM = "online-exam";
    String DAILY_QUIZ = "daily-quiz";

    /**
     * Plural "alerts", unlike the singular "alert" in APIConstant.URL_ALERT.
     */
    String ALERT = "alerts";
    String BIRTHDAY_NOTIFY = "birthday";
    String BIRTHDAY_INVITE = "birthday_invite";
    String BIRTHDAY_WISH = "birthday_wish";
    String IS_SENT_BY_ADMIN = "is_sent_by_admin";
    String WISHED_TO = "wished_to";

    String STUDENT_SESSION_ID = "student_session_id";
    String EVENT = "event";
    String FILE = "file";
    String FILES = "files";
    String DOWNLOADS = "downloads";
    String CLASSES = "classes";
    String MY_CLASS = "my-class";
    String RESULT = "result";


    String FACILITY = "facility";
    String MORAL_EDUCATION = "moral-education";
    String PARENT_CONSENT = "parent-consent";
    String ORDERS = "orders";

    String LMS = "leave-management";
    String GALLERY = "gallery";
    String ATTENDANCE = "attendance";
    String CALENDRA = "calendar";
    String TOTAL_DOWNLOADS = "total_downloads";
    /**
     * The camel-case "timeTable" is a separate key from TIME_TABLE's "time_table".
     */
    String TIMETABLE = "timeTable";
    String ENQUIRY = "enquiry";
    String FEEDBACK = "feedback";
    String SUGGESTION = "app-feedback";
    String NEWS = "news";

    String DIARY = "daily-diary";
    String SYNCPOINTS = "points";
    String SELF_STUDY = "self-study";
    String TOTAL = "total";
    String SELFSTUDIES = "selfStudies";

    String CHALLENGE_OF_THE_DAY = "challenge-of-the-day";
    String CHALLENGES = "challenges";
    String NOTIFICATION_SETTING = "notification-settings";

    String CREATED_DATE = "created_date";

    String TRACK_THE_VAN = "track-the-van";
    String TITLE = "title";

}
