/*
 * Collects the server endpoint URLs, a few request values and the default timeout as compile-time
 * string and int constants. Almost every URL is URL_BASE followed by a path. Interface fields are
 * implicitly public static final and these concatenations are constant expressions, so classes
 * that use them inline the final strings when compiled and must be recompiled after any change
 * here. Some constants end in a slash so that a further path segment can be joined on directly,
 * and some names share the very same string.
 */
package co.in.midarix.tps.api;

/**
 * Interface containing the constants for the API URLs and request parameters etc.
 */
public interface APIConstant {
    /**
     * Four environment roots; only the one assigned to URL_BASE feeds the derived URLs below.
     */
    String URL_PRODUCTION = "https://backend.example/api/";
    String URL_STAGING = "https://staging-backend.example/api/";
    String URL_DEVELOPMENT = "https://dev-backend.example/api/";
    /**
     * Unlike the other three roots, this one uses plain http with an explicit port.
     */
    String URL_LOCAL = "http://172.16.1.110:3000/api/";


    /**
     * Changing this one assignment re-targets every URL_BASE-derived constant, e.g. assigning
     * URL_STAGING makes URL_LOGOUT the staging root followed by "user/logout".
     */
    String URL_BASE = URL_PRODUCTION;
    String URL_REQUEST_OTP = URL_BASE + "requestOTP";
    /**
     * Ends with a slash, so a path segment can be appended straight after it without adding a
     * separator.
     */
    String URL_GET_STUDENT_STAFF = URL_BASE + "user/student-teacher-list/";
    String URL_POST_DIGITS_CODE = URL_BASE + "v1/requestDigitOTP";
    String URL_VERIFY_OTP = URL_BASE + "verifyOTP";
    String URL_GET_USER_ROLE = URL_BASE + "user/roles-data";
    String URL_LOGOUT = URL_BASE + "user/logout";

    /**
     * Unversioned and "v1/" variants of the same resource both exist, so the version used depends
     * only on which constant a caller picks.
     */
    String URL_ALERT = URL_BASE + "alert";
    String URL_ALERT_V1 = URL_BASE + "v1/alert";
    String URL_ALERT_READ_BY = URL_BASE + "alert/read-by";
    String URL_ALERT_READ_BY_V1 = URL_BASE + "v1/alert/read-by";

    String URL_ATTENDANCE = URL_BASE + "attendance";
    String URL_ATTENDANCE_SCORE_CARD_TEACHER = URL_BASE + "attendance/date-range-class/";
    String URL_ATTENDANCE_SCORE_CARD_STUDENT = URL_BASE + "attendance/date-range/";
    String URL_ATTENDANCE_DASHBOARD = URL_BASE + "attendance/school";

    String URL_NEWS = URL_BASE + "news";
    String URL_NEWS_V1 = URL_BASE + "v1/news";
    String URL_NEWS_READ_BY = URL_BASE + "news/read-by";
    String URL_NEWS_READ_BY_V1 = URL_BASE + "v1/news/read-by";

    String URL_DAILY_DIARY = URL_BASE + "daily-diary";
    String URL_DAILY_DIARY_V1 = URL_BASE + "v1/daily-diary";
    String URL_DAILY_DIARY_READ_BY = URL_BASE + "daily-diary/read-by";
    String URL_DAILY_DIARY_READ_BY_V1 = URL_BASE + "v1/daily-diary/read-by";

    String URL_EVENTS = URL_BASE + "event";
    String URL_EVENTS_V1 = URL_BASE + "v1/event";

    /**
     * The query string is already embedded, so any further parameter must be joined with "&"
     * rather than "?".
     */
    String URL_FEEDBACK = URL_BASE + "feedback?is_mobile=true";

    String URL_SUGGESTION = URL_BASE + "app-feedback?is_mobile=true";
    String URL_GET_SERVER_VERSION_CODE = URL_BASE + "get-app-version/android";


    String URL_GET_MENUS = URL_BASE + "school-menus";
    /**
     * Plain values rather than URLs; they carry no URL_BASE prefix.
     */
    String TYPE_RECENT = "recent";
    String TYPE_ARCHIVE = "archive";

    String URL_GET_GALLERY = URL_BASE + "gallery";
    String URL_TAG_GALLERY = URL_BASE + "gallery/tags/";
    String URL_GET_IMAGE_WITH_SIZE = URL_BASE + "get-image-thumb";
    String URL_CLASS_TIME_TABLE = URL_BASE + "timetable/detail/";
    String URL_GET_CLASS_TEACHER = URL_BASE + "timetable/get_teachers";

    String URL_ADD_MONITORS = URL_BASE + "monitor";

    String URL_ADD_MONITOR_TYPES = URL_BASE + "monitor-types";


    /**
     * Same path as URL_ADD_MONITORS apart from the trailing slash, which lets an id be appended.
     */
    String URL_DELETE_MONITOR = URL_BASE + "monitor/";

    String URL_GET_MONITORS = URL_BASE + "monitor/class/";

    String URL_MY_TIME_TABLE = URL_BASE + "timetable/my-time-table";


    String URL_NOTIFICATION_SETTING = URL_BASE + "notification-settings";
    String URL_NOTIFICATION_LIST = URL_BASE + "teacher-notification-list";


    String URL_ONLINE_EXAMS_LIST = URL_BASE + "online-exams";
    String URL_ONLINE_EXAM_QUESTION = URL_BASE + "online-exam/question";
    String URL_ONLINE_EXAM_RESULT = URL_BASE + "online-exam/result";
    String URL_ONLINE_EXAM_ANSWER = URL_BASE + "online-exam/answers";
    String URL_ONLINE_EXAM_GLOBAL_RULES = URL_BASE + "school/rules/exam";


    String URL_DAILY_QUIZZES = URL_BASE + "daily-quizzes";
    String URL_DAILY_QUIZ_QUESTION = URL_BASE + "daily-quiz/question";
    String URL_DAILY_QUIZ_RESULT = URL_BASE + "daily-quiz/result";
    String URL_DAILY_QUIZ_GLOBAL_RULES = URL_BASE + "school/rules/quiz";
    String URL_ONLINE_EXAM = URL_BASE + "online-exam";
    String URL_SAVE_ONLINE_EXAM_QUESTION = URL_BASE + "online-exam-response";
    String URL_FINISH_ONLINE_EXAM = URL_BASE + "online-exam/end-exam";
    String URL_GET_EXAM_REMAINING_TIME = URL_BASE + "online-exam/check-exam-time/";
    String URL_DAILY_QUIZ = URL_BASE + "daily-quiz";
    String URL_DAILY_QUIZ_FIFTY_50 = URL_BASE + "daily-quiz/getfifty-50";
    String URL_DAILY_QUIZ_AUDIENCE_POLL = URL_BASE + "audience-poll";
    String URL_SAVE_DAILY_QUIZ_RESPONSE = URL_BASE + "daily-quiz-response";


    /**
     * URL_ADD_NEW_CHILD and URL_VERIFY_STUDENT are the identical string, so the URL alone cannot
     * tell the two operations apart.
     */
    String URL_ADD_NEW_CHILD = URL_BASE + "temp-user";
    String URL_VERIFY_STUDENT = URL_BASE + "temp-user";

    String URL_GET_CALENDAR = URL_BASE + "calendar";
    String URL_FILE_UPLOAD = URL_BASE + "recent-upload";
    String URL_DELETE_GALLERY = URL_BASE + "gallery/delete";

    String URL_PHOTO_ORDER = URL_BASE + "file-order";

    String URL_DELETE_RECENT_UPLOADS = URL_BASE + "recent-upload/delete";

    /**
     * URL_ENQUIRY and URL_ENQUIRY_ADD resolve to the same path.
     */
    String URL_ENQUIRY = URL_BASE + "enquiry";
    String URL_ENQUIRY_ADD = URL_BASE + "enquiry";

    String URL_UPLOAD_PROFILE_IMAGE = URL_BASE + "user/update-profile-image";


    String URL_LEAVE_MANAGEMENT_BASE = URL_BASE + "leave-management";
    String URL_LEAVE_REPORTING_TO = URL_BASE + "leave-management/reportto";
    String URL_LEAVE_APPROVE_REJECT = URL_BASE + "leave-management/status/";


    /**
     * Carries a fixed query parameter, so extra parameters need "&".
     */
    String URL_GET_LEAVE_TYPE = URL_BASE + "leave-type?leave_type=true";


    String URL_PARENT_CONSENT = URL_BASE + "parent-consent";
    String URL_PARENT_CONSENT_RESPONSE = URL_BASE + "parent-consent-response";
    String URL_PARENT_CONSENT_RESPONSE_V1 = URL_BASE + "v1/parent-consent-response";


    String URL_ALL_TEACHERS = URL_BASE + "teachers-list";

    String URL_ALL_CLASSES = URL_BASE + "classes";
    String URL_CLASSES_FOR_TEACHER = URL_BASE + "classes-list-for-teacher";
    String URL_GET_CLASS_LIST_USING_CODE = URL_BASE + "school/class-from-school-code";

    String URL_MY_CLASS = URL_BASE + "v1/user/my-class";
    String URL_MY_CLASS_STUDENT_DETAIL = URL_BASE + "v1/user/student-profile";

    String URL_CHALLENGE = URL_BASE + "v1/challenge-of-the-day";
    String URL_CHALLENGE_FOR_TODAY = URL_BASE + "v1/challenge-of-the-day/today";
    String URL_CHALLENGE_FOR_TODAY_RESPONSE = URL_BASE + "v1/challenge-of-the-day/response";
    String URL_CHALLENGE_LIST = URL_BASE + "v1/challenge-of-the-day/list/";

    /**
     * A value rather than a URL; APIKey declares a constant of the same name holding the header
     * name "device-type".
     */
    String DEVICE_TYPE = "android";
    /**
     * The default timeout in milliseconds.
     */
    int INITIAL_TIME_OUT_MS = 60000;
    /**
     * The MIME value, whereas APIKey.CONTENT_TYPE holds the header name "Content-Type".
     */
    String CONTENT_TYPE = "application/json";


    /**
     * Built on URL_BASE like the URL_ constants despite lacking that prefix.
     */
    String SUBJECTS_FOR_CLASS = URL_BASE + "class-subjects-for-teacher";
    String STUDENTS_FOR_CLASS = URL_BASE + "student-for-class";


    /**
     * Written out with the production root instead of URL_BASE, so it stays on that root when
     * URL_BASE is switched to another environment.
     */
    String DOWNLOADS = "https://backend.example/api/downloads";

    /**
     * Ends with a slash, so a segment is appended directly; SELF_STUDY_DELETE_QUESTION and
     * SELF_STUDY_ANSWER_LIST are the identical string.
     */
    String SELF_STUDY_ASK_QUESTION_QUESTION_LIST = URL_BASE + "self-study-ask-a-question/question/list/";
    String SELF_STUDY_SUBMIT_QUESTION = URL_BASE + "self-study-ask-a-question/question";
    String SELF_STUDY_UPDATE_QUESTION = URL_BASE + "self-study-ask-a-question/";
    String SELF_STUDY_DELETE_QUESTION = URL_BASE + "self-study-ask-a-question/question/";


    String SELF_STUDY_ANSWER_LIST = URL_BASE + "self-study-ask-a-question/question/";
    String SELF_STUDY_SUBMIT_ANSWER = URL_BASE + "self-study-ask-a-question/answer";

    String SELF_STUDY_DELETE_ANSWER = URL_BASE + "self-study-ask-a-question/answer/";

    /**
     * No trailing slash, so this path is used as is.
     */
    String SELF_STUDY_SUBMITLIKE_DISLIKE = URL_BASE + "self-study-ask-a-question/question-like-dislike";


    String SELF_STUDY_RANDOM_QUESTIONS = URL_BASE + "self-study-random-questions";
    String SELF_STUDY_SYNC_POINTS = URL_BASE + "self-study-sync-points";
    /**
     * SELF_STUDY_HOMEWORK and SELF_STUDY_QUESTIONS are the same string with a trailing slash for
     * an appended segment.
     */
    String SELF_STUDY_HOMEWORK = URL_BASE + "self-study/";
    String SELF_STUDY_QUESTIONS = URL_BASE + "self-study/";
    String SELF_STUDY_SUBJECTS_FOR_CLASS = URL_BASE + "search-self-study/";
    String SELF_STUDY_FIRST_HOMEWORK_ID = URL_BASE + "search-self-study-first/";


    /**
     * All van tracking endpoints sit under the "v1/" prefix.
     */
    String URL_TRACKER_SELECT = URL_BASE + "v1/track-the-van/select-driver";
    String URL_TRACKER_PICK_DROP = URL_BASE + "v1/track-the-van/pick-up-drop";
    String URL_TRACKER_DRIVERS = URL_BASE + "v1/track-the-van/drivers";


    /**
     * URL_WISH_LIST equals URL_SEND_WISH and URL_INVITATION_LIST equals URL_ADD_EDIT_INVITATION,
     * so each pair shares one path.
     */
    String URL_WISH_LIST = URL_BASE + "v1/birthday";
    String URL_SEND_WISH = URL_BASE + "v1/birthday";
    String URL_INVITATION_LIST = URL_BASE + "v1/birthday/invitations";
    String URL_ADD_EDIT_INVITATION = URL_BASE + "v1/birthday/invitations";


}
