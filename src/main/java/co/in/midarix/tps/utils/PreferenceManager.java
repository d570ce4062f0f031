/*
 * Keeps the app's local state in one private SharedPreferences file, reached through a lazily
 * created singleton. Objects are stored as Gson JSON strings and rebuilt on each read. The
 * session, the tracker driver and the selected-tracker map are the exceptions: they are cached in
 * fields after first load, and their setters keep cache and storage in step. Many keys get the
 * current user's id or the student's session detail id appended, so those methods read
 * getSession() first and need a logged-in user of the matching type. Every write goes through
 * apply(), which returns before the disk write completes.
 */
package co.in.midarix.tps.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.in.midarix.tps.model.Driver;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.LeaveManagement;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Subject;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PreferenceManager {
    /**
     * Created on the first sharedInstance() call and kept for the life of the process.
     */
    private static PreferenceManager mInstance;
    private SharedPreferences mPreferences;

    /**
     * Name of the single preference file that holds every key below; logout() clears all of it.
     */
    private static final String PREFERENCES_NAME = "ankSchoolPreferences";
    private String KEY_SESSION = "KEY_SESSION";
    private String KEY_USER_ROLES = "KEY_USER_ROLES";
    private String KEY_CLASSES = "KEY_CLASSES";
    private String KEY_USER = "KEY_USER";
    private String KEY_HOME_MENU_ITEMS = "KEY_HOME_MENU_ITEMS";
    private String KEY_CLASS_SUBJECTS = "KEY_CLASS_SUBJECTS";
    private String KEY_CLASS_STUDENTS = "KEY_CLASS_STUDENTS";
    private String KEY_ONLINE_EXAM_QUESTIONS = "KEY_ONLINE_EXAM_QUESTIONS";
    private String KEY_IS_EXAM_FINISHED = "KEY_IS_EXAM_FINISHED";
    /**
     * Keys ending in an underscore are prefixes with a version code or id appended:
     * KEY_PHOTO_CART_COUNT_ plus user id 42 gives KEY_PHOTO_CART_COUNT_42. Others, such as
     * KEY_EARNED_COINS_COUNT, get an id appended with no separator.
     */
    private String KEY_IS_UPDATE_MESSAGE_SHOWN = "KEY_IS_UPDATE_MESSAGE_SHOWN_";
    private String KEY_DAILY_QUIZ_50_50_OPTIONS = "KEY_DAILY_QUIZ_50_50_OPTIONS_";
    private String KEY_LEAVE_TYPES = "KEY_LEAVE_TYPES";
    private String KEY_PHOTO_CART_COUNT = "KEY_PHOTO_CART_COUNT_";
    private String KEY_EARNED_COINS_COUNT = "KEY_EARNED_COINS_COUNT";
    private String KEY_PHOTO_CART_ITEMS = "KEY_PHOTO_CART_ITEMS_";
    private String KEY_CLASS_ITEMS = "KEY_CLASS__ITEMS";
    private String KEY_CURRENT_HOMEWORK_ID = "KEY_CURRENT_HOMEWORK_ID";
    private String KEY_NEXT_HOMEWORK_ID = "KEY_NEXT_HOMEWORK_ID";

    /**
     * In-memory copy of the stored session. getSession() or setSession() fills it, and logout()
     * sets it to null so the next read reloads from storage.
     */
    private Session mSession;

    private PreferenceManager() {
        // Uses the application context from AppController, so AppController must exist before the
        // first call.
        mPreferences = AppController.sharedInstance().getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceManager sharedInstance() {
        if (mInstance == null) {
            synchronized (PreferenceManager.class) {
                if (mInstance == null) {
                    mInstance = new PreferenceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Clears every stored key, including per-user carts, trackers and badge counts, and drops the
     * cached session and selected trackers; the cached tracker driver stays in memory.
     */
    public void logout() {
        mSession = null;
        mSelectedTrackers = null;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Raw access by a key the caller supplies; returns defValue when the key is absent.
     */
    public String getString(String key, @Nullable String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, @Nullable String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    /**
     * While no session is stored this does not return null: a missing entry yields a new empty
     * Session, which is cached but not written until setSession() is called.
     */
    public Session getSession() {
        if (mSession == null) {
            synchronized (PreferenceManager.class) {
                if (mSession == null) {
                    String json = mPreferences.getString(KEY_SESSION, null);
                    if (json != null) {
                        mSession = new Gson().fromJson(json, Session.class);
                    } else {
                        mSession = new Session();
                    }
                }
            }
        }
        return mSession;
    }

    /**
     * Updates the cache and storage together, so getSession() returns this object without parsing
     * the JSON again.
     */
    public void setSession(Session mSession) {
        this.mSession = mSession;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_SESSION, new Gson().toJson(mSession));
        editor.apply();
    }

    /**
     * Parses the stored JSON on every call and returns null when no role has been saved.
     */
    public UserRole getUserRole() {
        UserRole mUserRole = null;
        String json = mPreferences.getString(KEY_USER_ROLES, null);
        if (json != null) {
            mUserRole = new Gson().fromJson(json, UserRole.class);
        }
        return mUserRole;
    }

    public void setUserRole(UserRole role) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_USER_ROLES, new Gson().toJson(role));
        editor.apply();
    }

    /**
     * Picks the class from the JSON text. If the text contains deSerializableKey anywhere, the
     * user is rebuilt as a Student, otherwise as a Teacher. Returns null when no user is stored.
     */
    public User getUser() {
        User dbUser = null;
        String json = mPreferences.getString(KEY_USER, null);
        if (json != null) {
            if (json.contains("deSerializableKey"))
                dbUser = new Gson().fromJson(json, Student.class);
            else
                dbUser = new Gson().fromJson(json, Teacher.class);
        }

        return dbUser;
    }

    /**
     * Saves the user, then sets its id as a Firebase Analytics user property; user must be
     * non-null because getId() is called on it.
     */
    public void setUser(User user) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_USER, new Gson().toJson(user));
        editor.apply();
        //setting user id to firebase analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppController.sharedInstance());
        firebaseAnalytics.setUserProperty(Key.ANALYTICS_USER_id, user.getId());
    }

    /**
     * Returns null when nothing is stored, because Gson yields null for null input; otherwise
     * parses whatever JSON text setSubjects() saved.
     */
    public List<Subject> getClassSubjects() {
        Type type = new TypeToken<List<Subject>>() {
        }.getType();
        return new Gson().fromJson(mPreferences.getString(KEY_CLASS_SUBJECTS, null), type);
    }

    /**
     * Stores the text unchanged; it must be a JSON array of Subject objects for getClassSubjects()
     * to parse it.
     */
    public void setSubjects(String subjects) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_CLASS_SUBJECTS, subjects);
        editor.apply();
    }

    /**
     * Returns null when nothing or an empty string is stored; otherwise returns the students
     * sorted by the full name that Utils.getFullName builds.
     */
    public List<Student> getClassStudents() {
        String json = mPreferences.getString(KEY_CLASS_STUDENTS, null);
        List<Student> studentDbList = null;
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<List<Student>>() {
            }.getType();
            studentDbList = new Gson().fromJson(json, type);
            // The comparison ignores case, so a name starting with anil sorts before one starting
            // with Bina.
            Collections.sort(studentDbList, new Comparator<Student>() {
                @Override
                public int compare(final Student object1, final Student object2) {
                    String fullName1 = Utils.getFullName(
                            object1.getFirstName(),
                            object1.getMiddleName(),
                            object1.getLastName());
                    String fullName2 = Utils.getFullName(
                            object2.getFirstName(),
                            object2.getMiddleName(),
                            object2.getLastName());
                    return fullName1.compareToIgnoreCase(fullName2);
                }
            });
        }
        return studentDbList;
    }

    /**
     * Same raw-JSON rule as setSubjects(); getClassStudents() parses this text as a Student list.
     */
    public void setClassStudents(String classStudents) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_CLASS_STUDENTS, classStudents);
        editor.apply();
    }

    /**
     * The key is the prefix, then the student's session detail id, an underscore and the exam
     * session id: detail 12 and exam 7 give KEY_ONLINE_EXAM_QUESTIONS12_7. The current user must
     * be a Student, or the cast throws ClassCastException.
     */
    public void setOnlineExamQuestions(String examSessionId, String questions) {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_ONLINE_EXAM_QUESTIONS + student.getStudentSessionDetailId() + "_" + examSessionId,
                questions);
        editor.apply();
    }

    /**
     * Stores a boolean using the same student-id-underscore-id key layout as
     * setOnlineExamQuestions(), under the KEY_IS_EXAM_FINISHED prefix.
     */
    public void setEventFinished(String events, boolean isFinished) {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_EXAM_FINISHED + student.getStudentSessionDetailId() + "_" + events, isFinished);
        editor.apply();
    }

    /**
     * Defaults to false, so each new version code starts with its message not yet shown.
     */
    public boolean isUpdateMessageShown(int versionCode) {
        return mPreferences.getBoolean(KEY_IS_UPDATE_MESSAGE_SHOWN + versionCode, false);
    }

    public void setUpdateMessageShown(int versionCode, boolean isShown) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_UPDATE_MESSAGE_SHOWN + versionCode, isShown);
        editor.apply();
    }

    /**
     * Uses the key exactly as given, while resetBadgeCount() prefixes it with the user id, so
     * callers must pass an already prefixed key for both to touch the same entry. A missing count
     * reads as 0, so the first call stores 1. No refresh broadcast is sent.
     */
    public void incrementBadgeCount(String key) {
        long badgeCount = sharedInstance().getLong(key, 0);
        badgeCount += 1;
        sharedInstance().putLong(key, badgeCount);
    }

    /**
     * Stores the int as a long under the unchanged key, with no refresh broadcast.
     */
    public void setBadgeCount(String key, int latestCount) {
        sharedInstance().putLong(key, latestCount);
    }

    /**
     * Writes and broadcasts a menu refresh only when the prefixed count is non-zero, so resetting
     * a badge that is already cleared does nothing.
     */
    public void resetBadgeCount(String key) {
        key = convertKeyBasedOnUserType(key);
        long badgeCount = sharedInstance().getLong(key, 0);
        if (badgeCount != 0) {
            sharedInstance().putLong(key, 0);
            BroadcastUtils.sendMenuRefreshBroadcast(AppController.sharedInstance());
        }
    }

    /**
     * prefixes the key with the current user's id, as the push service stores the count and the
     * home grid and drawer read it
     *
     * @param key badge key
     * @return prefixed key, or the key unchanged on failure
     */
    private String convertKeyBasedOnUserType(String key) {
        // Any failure, such as no current user, leaves the key unprefixed.
        String result = key;
        try {
            PreferenceManager preferenceManager = PreferenceManager.sharedInstance();
            Session session = preferenceManager.getSession();
            User currentUser = session.getCurrentUser();

            // For example, user id 42 and key homework give 42homework.
            result = currentUser.getId() + key;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns an empty list when no menu is stored.
     */
    public List<MenuItem> getHomeMenuItems() {
        Type type = new TypeToken<List<MenuItem>>() {
        }.getType();
        List<MenuItem> menuDbItems = new Gson().fromJson(mPreferences.getString(KEY_HOME_MENU_ITEMS, null), type);
        if (menuDbItems == null)
            return new ArrayList<>();
        // Sorts ascending by sequence, compared as integers, so sequence 2 comes before 10.
        Collections.sort(menuDbItems, new Comparator<MenuItem>() {
            @Override
            public int compare(final MenuItem object1, final MenuItem object2) {
                return Integer.valueOf(object1.getSequence()).compareTo(Integer.valueOf(object2.getSequence()));
            }
        });
        return menuDbItems;
    }

    /**
     * Stores raw JSON for getHomeMenuItems(); a null value removes the entry, which then reads
     * back as an empty list.
     */
    public void setHomeMenuItems(String homeMenuItems) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_HOME_MENU_ITEMS, homeMenuItems);
        editor.apply();
    }

    /**
     * Per-student value keyed by session detail id; returns null when none is stored and needs the
     * current user to be a Student.
     */
    public String getDailyQuiz5050Options() {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        return mPreferences.getString(KEY_DAILY_QUIZ_50_50_OPTIONS + student.getStudentSessionDetailId(), null);
    }

    public void setDailyQuiz5050Options(String options) {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_DAILY_QUIZ_50_50_OPTIONS + student.getStudentSessionDetailId(), options);
        editor.apply();
    }

    /**
     * A student with no stored count has 0 coins.
     */
    public int getEarnedCoins() {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        return mPreferences.getInt(KEY_EARNED_COINS_COUNT + student.getStudentSessionDetailId(), 0);
    }

    public void setEarnedCoins(int earnedCoins) {
        Student student = (Student) sharedInstance().getSession().getCurrentUser();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_EARNED_COINS_COUNT + student.getStudentSessionDetailId(), earnedCoins);
        editor.apply();
    }

    /**
     * Reads the count stored beside the cart items instead of parsing the list; every cart write
     * updates both in the same edit.
     */
    public long getPhotoCartCount() {
        User user = sharedInstance().getSession().getCurrentUser();
        return sharedInstance().getLong(KEY_PHOTO_CART_COUNT + user.getId(), 0);
    }

    /**
     * Putting null removes the items entry, so getPhotoCartItems() then returns an empty list; the
     * same edit sets the count to 0.
     */
    public void resetItemsInPhotoCart() {
        User user = sharedInstance().getSession().getCurrentUser();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_PHOTO_CART_ITEMS + user.getId(), null);
        editor.putLong(KEY_PHOTO_CART_COUNT + user.getId(), 0);
        editor.apply();
    }

    /**
     * Replaces the whole cart and sets the count to the list size in one edit, so a list of 3
     * stores count 3.
     */
    public void setItemsToPhotoCart(ArrayList<FileItem> photoCartItems) {
        User user = sharedInstance().getSession().getCurrentUser();
        String json = new Gson().toJson(photoCartItems);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_PHOTO_CART_ITEMS + user.getId(), json);
        editor.putLong(KEY_PHOTO_CART_COUNT + user.getId(), photoCartItems.size());
        editor.apply();
    }

    /**
     * Stored under one key for every user, unlike the photo cart.
     */
    public void setItemsToClass(ArrayList<SchoolClass> classItems) {
        String json = new Gson().toJson(classItems);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_CLASS_ITEMS, json);
        editor.apply();
    }

    /**
     * Returns an empty list rather than null when nothing is stored.
     */
    public ArrayList<SchoolClass> getItemsToClass() {
        Type type = new TypeToken<List<SchoolClass>>() {
        }.getType();
        String jsonItem = mPreferences.getString(KEY_CLASS_ITEMS, null);
        ArrayList<SchoolClass> schoolClasses = new Gson().fromJson(jsonItem, type);
        if (schoolClasses == null)
            return new ArrayList<>();
        else
            return schoolClasses;
    }

    /**
     * Reads the current cart, appends the item, and writes the list and its size back in one edit,
     * so a cart of 2 becomes 3. Duplicates are not checked, so adding the same item twice counts
     * it twice.
     */
    public void addItemToPhotoCart(FileItem fileItem) {
        User user = sharedInstance().getSession().getCurrentUser();
        ArrayList<FileItem> items = getPhotoCartItems();
        items.add(fileItem);
        String json = new Gson().toJson(items);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_PHOTO_CART_ITEMS + user.getId(), json);
        editor.putLong(KEY_PHOTO_CART_COUNT + user.getId(), items.size());
        editor.apply();
    }

    /**
     * Each call parses a new list, so changing the returned list leaves storage untouched until
     * setItemsToPhotoCart() or addItemToPhotoCart() saves it.
     */
    public ArrayList<FileItem> getPhotoCartItems() {
        User user = sharedInstance().getSession().getCurrentUser();
        Type type = new TypeToken<List<FileItem>>() {
        }.getType();
        String jsonItem = mPreferences.getString(KEY_PHOTO_CART_ITEMS + user.getId(), null);
        ArrayList<FileItem> fileItems = new Gson().fromJson(jsonItem, type);
        if (fileItems == null)
            return new ArrayList<>();
        else
            return fileItems;
    }

    /**
     * Returns null when nothing is stored; otherwise returns the leave types sorted by name,
     * ignoring case.
     */
    public List<LeaveManagement.LeaveType> getLeaveTypes() {
        String json = mPreferences.getString(KEY_LEAVE_TYPES, null);
        List<LeaveManagement.LeaveType> leaveTypes = null;
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<List<LeaveManagement.LeaveType>>() {
            }.getType();
            leaveTypes = new Gson().fromJson(json, type);
            Collections.sort(leaveTypes, new Comparator<LeaveManagement.LeaveType>() {
                @Override
                public int compare(final LeaveManagement.LeaveType object1, final LeaveManagement.LeaveType object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
        }
        return leaveTypes;
    }

    public void setLeaveTypes(String leaveTypes) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_LEAVE_TYPES, leaveTypes);
        editor.apply();
    }

    /**
     * Homework ids live under fixed keys, not per user, and read as null when unset.
     */
    public String getCurrentHomeWorkId() {
        return mPreferences.getString(KEY_CURRENT_HOMEWORK_ID, null);
    }

    public void setCurrentHomeWorkId(String currentHomeWorkId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_CURRENT_HOMEWORK_ID, currentHomeWorkId);
        editor.apply();
    }

    public String getNextHomeWorkId() {
        return mPreferences.getString(KEY_NEXT_HOMEWORK_ID, null);
    }

    public void setNextHomeWorkId(String currentHomeWorkId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_NEXT_HOMEWORK_ID, currentHomeWorkId);
        editor.apply();
    }

    /**
     * stores the admin's birthday wish together with
     * an expiry timestamp one day ahead
     *
     * @param wishKey    preference key of the wish
     * @param messageMap wish data
     */
    public void setBirthdayWishByAdmin(String wishKey, Map<String, String> messageMap) {
        //getting map
        Map<String, String> saveHashMap = new HashMap<>(messageMap);
        //adding additional expiring time
        saveHashMap.put(Key.TIMESTAMP, String.valueOf(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
        //saving it in preferences
        SharedPreferences.Editor editor = mPreferences.edit();
        // The caller's map is copied, so it stays unchanged. Any Key.TIMESTAMP entry in it is
        // replaced by the expiry, now plus 86,400,000 ms. The JSON overwrites any earlier wish
        // under the same key.
        editor.putString(wishKey, new Gson().toJson(saveHashMap));
        editor.apply();

        //sending local broadcast
        sendBirthdayWishBroadcast(true);
    }

    /**
     * Returns the stored map, including the expiry string, without checking the expiry. Returns
     * null when the key is absent or the text does not parse as a string map.
     */
    public Map<String, String> getBirthdayWishByAdmin(String wishKey) {
        try {
            String storedString = mPreferences.getString(wishKey, null);
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            return new Gson().fromJson(storedString, type);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Broadcasts false even when no wish was stored under the key.
     */
    public void removeBirthdayWishByAdmin(String wishKey) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(wishKey);
        editor.apply();

        //sending local broadcast
        sendBirthdayWishBroadcast(false);
    }

    /**
     * notifies listeners that a birthday wish
     * was stored or removed
     *
     * @param show true when a wish was stored
     */
    private void sendBirthdayWishBroadcast(boolean show) {
        Intent intent = new Intent(Key.BROADCAST_BIRTHDAY);
        // Receivers read the boolean under status, the same text as Key.STATUS.
        intent.putExtra("status", show);
        LocalBroadcastManager.getInstance(AppController.sharedInstance()).sendBroadcast(intent);
    }

    // Start GPS

    private static String TRACKER_DRIVER = "TRACKER_DRIVER";
    /**
     * Prefix with a mobile number appended, giving one last location per mobile.
     */
    private static final String LAST_LOCATION = "LAST_LOCATION";
    /**
     * Cached driver stamped with its owner's user id, so getTrackerDriver() can tell whether the
     * cache belongs to the current user.
     */
    private Driver mTrackerDriver;
    private static final String TRACKER_SELECTED = "TRACKER_SELECTED";
    /**
     * Stored under one fixed key, not per user; cached after first load and dropped by logout().
     */
    private HashMap<String, Boolean> mSelectedTrackers;

    /**
     * Stamps the driver with the current user's id, caches it, and stores it under TRACKER_DRIVER
     * plus that id; a null driver removes the stored entry. A current user is required because its
     * id is read either way.
     */
    public void setTrackerDriver(Driver trackerDriver) {
        User user = sharedInstance().getSession().getCurrentUser();
        if (trackerDriver != null) {
            trackerDriver.setOwnerId(user.getId());
        }
        this.mTrackerDriver = trackerDriver;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(TRACKER_DRIVER + user.getId(),
                trackerDriver == null ? null : new Gson().toJson(trackerDriver));
        editor.apply();
    }

    public Driver getTrackerDriver() {
        User user = sharedInstance().getSession().getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getId()))
            return null;
        // The cache is reused only when its owner id matches the current user, ignoring case.
        // Owner a1 matches user A1, but owner a1 with user b7 forces a reload from b7's key.
        if (mTrackerDriver == null || !user.getId().equalsIgnoreCase(mTrackerDriver.getOwnerId())) {
            //reset it
            mTrackerDriver = null;
            String data = mPreferences.getString(TRACKER_DRIVER + user.getId(), null);
            if (!TextUtils.isEmpty(data)) {
                mTrackerDriver = new Gson().fromJson(data, Driver.class);
                if (mTrackerDriver != null) {
                    mTrackerDriver.setOwnerId(user.getId());
                }
            }
        }
        return mTrackerDriver;
    }

    public void setLocation(String mobile,
                            String lat, String lng,
                            String bearing, String speed,
                            String timestamp) {
        // Builds a Location with an empty provider name from the string fields. It is saved as
        // JSON under LAST_LOCATION plus the mobile, replacing any earlier one.
        Location location = new Location("");
        location.setLatitude(Utils.parseDouble(lat, 0));
        location.setLongitude(Utils.parseDouble(lng, 0));
        location.setBearing(Utils.parseFloat(bearing, 0));
        location.setSpeed(Utils.parseFloat(speed, 0));
        location.setTime(Utils.parseLong(timestamp, 0));

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LAST_LOCATION + mobile, new Gson().toJson(location));
        editor.apply();
    }

    /**
     * Returns null for an empty mobile, a missing entry, or stored text that fails to parse.
     */
    public Location getLastLocation(String mobile) {
        if (TextUtils.isEmpty(mobile))
            return null;
        try {
            String data = mPreferences.getString(LAST_LOCATION + mobile, null);
            if (!TextUtils.isEmpty(data))
                return new Gson().fromJson(data, Location.class);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Never returns null: a missing or unparsable stored map becomes an empty map. The cached map
     * itself is returned, so edits to it show in later calls but reach storage only through
     * setSelectedTrackers().
     */
    public HashMap<String, Boolean> getSelectedTrackers() {
        if (mSelectedTrackers == null) {
            synchronized (PreferenceManager.class) {
                if (mSelectedTrackers == null) {
                    try {
                        String json = mPreferences.getString(TRACKER_SELECTED, null);
                        Type type = new TypeToken<HashMap<String, Boolean>>() {
                        }.getType();
                        mSelectedTrackers = new Gson().fromJson(json, type);
                    } catch (Exception ex) {
                    }
                    if (mSelectedTrackers == null)
                        mSelectedTrackers = new HashMap<>();
                }
            }
        }
        return this.mSelectedTrackers;
    }

    /**
     * Keeps the given map as the cache and writes its JSON to storage.
     */
    public void setSelectedTrackers(HashMap<String, Boolean> selectedTrackers) {
        this.mSelectedTrackers = selectedTrackers;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(TRACKER_SELECTED, new Gson().toJson(selectedTrackers));
        editor.apply();
    }

    //End GPS
}
