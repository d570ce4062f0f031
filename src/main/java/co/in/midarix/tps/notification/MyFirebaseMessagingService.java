/*
 * Handles incoming FCM messages in three ways. Tracker-topic messages store a location in
 * PreferenceManager and rebroadcast it locally. App-update messages show a notification that opens
 * the store page. All other messages are matched by their "level" field against the signed-in
 * session's students, teachers or school admins, and matching ones bump badge counts before a
 * notification opens HomeActivity with the message data. Tracker topics are unsubscribed once no
 * selected tracker is stored for them, and static helpers subscribe and unsubscribe tracker
 * topics.
 */
package co.in.midarix.tps.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.utils.BroadcastUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Topic senders arrive as this prefix plus the topic name, so TOPIC_TPS_TRACKER_FULL is
     * "/topics/tracker" and any topic beginning with it counts as a tracker.
     */
    public static final String TOPIC = "/topics/";
    public static final String TOPIC_TPS_TRACKER = "tracker";
    public static final String TOPIC_TPS_TRACKER_FULL = TOPIC + TOPIC_TPS_TRACKER;

    /**
     * Called when message is received.
     *
     * @param remoteMessage The remote message data from FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> map = remoteMessage.getData();
        Log.e("map", "" + map.toString());

        String topic = remoteMessage.getFrom();
        if (topic.startsWith(TOPIC_TPS_TRACKER_FULL)) {
            // Strips only the "/topics/" prefix, so "/topics/tracker98" gives "tracker98". This id
            // is both the key into the selected trackers and the topic name passed to unsubscribe.
            String topicId = topic.substring(TOPIC.length());
            // Only trackers still selected are processed. For any other tracker the topic is
            // dropped, so its messages stop arriving.
            if (PreferenceManager.sharedInstance().getSelectedTrackers().get(topicId) != null) {
                String mobile = map.get("mobile");
                if (!TextUtils.isEmpty(mobile)) {
                    PreferenceManager.sharedInstance().setLocation(mobile, map.get("lat"), map.get("lng"), map.get("bearing"), map.get("speed"), map.get("timestamp"));
                    // Listeners receive only the mobile and read the stored location from
                    // PreferenceManager.
                    Intent intent = new Intent("BROADCAST_TPS_TRACKER");
                    intent.putExtra("mobile", map.get("mobile"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else unsubscribeFromTracker(topicId);
            // Tracker messages end here, whatever the branch, and never touch badges or
            // notifications.
            return;
        }

        String type = map.get("type");
        // Checked before the session, so update notices appear even when no one is signed in.
        if ("app_update".equalsIgnoreCase(type)) {
            showAppUpdateNotification(map);
            return;
        }

        Session session = PreferenceManager.sharedInstance().getSession();
        // Without a session that has an auth token, the message is dropped silently.
        if (session == null || TextUtils.isEmpty(session.getXAuthToken())) return;
        UserRole role = session.getUserRole();
        if (role == null) return;

        List<Student> students = role.getStudents();
        List<Teacher> teachers = role.getTeachers();
        List<Teacher> schoolAdmins = role.getSchoolAdmin();

        // Each case resets this flag and returns when no person matched, so only a matched message
        // reaches sendNotification.
        boolean[] shouldShowNotification = {false};
        int level = Utils.parseInt(map.get("level"), 0);
        // A level outside 1 to 4 falls to default and drops the message.
        switch (level) {
            case MyFirebaseMessagingService.LEVEL_STUDENT: {// user/students
                if (students == null) return;
                shouldShowNotification[0] = false;
                String userId = map.get("user_id");
                // Stops at the first student with this id and a non-empty token. The badge key is
                // the id followed by the type, e.g. "S12" and "attendance" give "S12attendance".
                for (Student student : students) {
                    if (student.getId().equalsIgnoreCase(userId) && !TextUtils.isEmpty(student.getToken())) {
                        String key = student.getId() + type;
                        // Attendance and challenge badges are set to 1 rather than counted, so
                        // repeated messages still show one pending item.
                        if ("attendance".equalsIgnoreCase(type) || "challenge-of-the-day".equalsIgnoreCase(type)) { //attendance/challenge-of-the-day
                            PreferenceManager.sharedInstance().setBadgeCount(key, 1);
                        } else if ("birthday_wish".equalsIgnoreCase(type)) { // birthday-wish
                            // A birthday wish stores the message only when an admin sent it, and
                            // adds no badge.
                            String sentByAdmin = map.get("is_sent_by_admin");
                            if ("true".equalsIgnoreCase(sentByAdmin))
                                PreferenceManager.sharedInstance().setBirthdayWishByAdmin(key, map);
                        } else if ("birthday".equalsIgnoreCase(type)) { // birthday
                            // Birthday messages count toward the child's "my-class" badge instead
                            // of a type badge.
                            PreferenceManager.sharedInstance().incrementBadgeCount(student.getId() + "my-class");
                        } else
                            PreferenceManager.sharedInstance().incrementBadgeCount(key);
                        shouldShowNotification[0] = true;
                        break;
                    }
                }
                if (!shouldShowNotification[0]) return;
                break;
            }
            case MyFirebaseMessagingService.LEVEL_CLASS: {// user/class
                if (students == null) return;
                shouldShowNotification[0] = false;
                String classId = map.get("class_id");
                // There is no break here, so every child in the class with a token gets a badge,
                // e.g. two siblings in one class both count up, yet only one notification is
                // posted.
                for (Student student : students) {
                    if (student.getClassId().equalsIgnoreCase(classId) && !TextUtils.isEmpty(student.getToken())) {
                        String key = student.getId() + type;
                        if ("challenge-of-the-day".equalsIgnoreCase(type))
                            PreferenceManager.sharedInstance().setBadgeCount(key, 1);
                        else PreferenceManager.sharedInstance().incrementBadgeCount(key);
                        shouldShowNotification[0] = true;
                    }
                }
                if (!shouldShowNotification[0]) return;
                break;
            }
            case MyFirebaseMessagingService.LEVEL_SCHOOL: {// user/school
                if (students == null) return;
                shouldShowNotification[0] = false;
                String schoolId = map.get("school_id");
                // Like the class case, every matching child is counted. The badge always
                // increments here, with no set-to-1 types.
                for (Student student : students) {
                    if (student.getSchoolId().equalsIgnoreCase(schoolId) && !TextUtils.isEmpty(student.getToken())) {
                        String key = student.getId() + type;
                        PreferenceManager.sharedInstance().incrementBadgeCount(key);
                        shouldShowNotification[0] = true;
                    }
                }
                if (!shouldShowNotification[0]) return;
                break;
            }
            case MyFirebaseMessagingService.LEVEL_TEACHER:
                // van tracking messages are shown without checking the teacher
                if ("track-the-van".equalsIgnoreCase(type)) break;
                if (teachers == null) return;
                shouldShowNotification[0] = false;
                String userId = map.get("user_id");
                for (Teacher teacher : teachers) {
                    if (teacher.getId().equalsIgnoreCase(userId)) {
                        shouldShowNotification[0] = true;
                        break;
                    }
                }
                // When no teacher has this id, the school admins are searched with the same
                // user_id. If neither list matches, the message is dropped.
                if (!shouldShowNotification[0]) {
                    if (schoolAdmins == null) return;
                    for (Teacher schoolAdmin : schoolAdmins) {
                        if (schoolAdmin.getId().equalsIgnoreCase(userId)) {
                            shouldShowNotification[0] = true;
                            break;
                        }
                    }
                    if (!shouldShowNotification[0]) return;
                }
                // A teacher's or school admin's badge is keyed like a student's: their id and the type.
                PreferenceManager.sharedInstance().incrementBadgeCount(userId + type);
                break;
            default:
                return;
        }
        // Reached only after a case matched a person, or for van tracking.
        sendNotification(map);
    }

    /**
     * Values of the message's "level" field. The switch uses these constants, so changing them
     * changes which incoming levels are handled.
     */
    public static final int LEVEL_STUDENT = 1;
    public static final int LEVEL_CLASS = 2;
    public static final int LEVEL_SCHOOL = 3;
    public static final int LEVEL_TEACHER = 4;

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param map FCM message body received.
     */
    public void sendNotification(Map<String, String> map) {

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Title and body come from the "title" and "body" keys. A tap runs the per-message intent
        // built below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(map.get("title"))
                .setContentText(map.get("body"))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setSound(defaultSoundUri)
                .setContentIntent(createPendingIntentForNotifications(map));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must be set before build() so the built notification carries its id.
        setChannel(notificationManager, notificationBuilder);


        // A random id lets messages stack, each opening its own screen, instead of replacing one
        // another.
        notificationManager.notify(rnd.nextInt(), notificationBuilder.build());
        BroadcastUtils.sendMenuRefreshBroadcast(this);
    }

    /** Since android Oreo a notification needs a channel. */
    private static void setChannel(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder) {
        // Before Oreo no channel is used. Creating a channel that already exists does not make a
        // second channel, so calling this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-02",
                    "Channel Name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("channel-02");
        }
    }

    private int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }

    /**
     * Shared by notification ids and PendingIntent request codes.
     */
    private static final Random rnd = new Random();

    private PendingIntent createPendingIntentForNotifications(Map<String, String> map) {
        Intent intent = new Intent(this, HomeActivity.class);
        // A running home gets the tap in onNewIntent, which routes it or restarts for another child.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Copied into a HashMap so the data goes in as a Serializable extra that HomeActivity can
        // read back.
        intent.putExtra("notification", new HashMap<>(map));
        // PendingIntents with the same intent and request code are treated as one, and
        // FLAG_UPDATE_CURRENT would overwrite the earlier extras. A random request code keeps each
        // notification's data separate.
        return PendingIntent.getActivity(this, rnd.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Unlike sendNotification, this uses BigTextStyle so a long body expands, sets no colour, and
     * its tap opens the store listing via ACTION_VIEW.
     */
    private void showAppUpdateNotification(Map<String, String> map) {

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.in.midarix.tps&hl=en")),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(map.get("title"))
                .setContentText(map.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(map.get("body")))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setChannel(notificationManager, notificationBuilder);

        notificationManager.notify(rnd.nextInt(), notificationBuilder.build());
    }

    /**
     * The topic name is the given string itself. onMessageReceived treats its messages as a
     * tracker only if that name begins with TOPIC_TPS_TRACKER.
     */
    public static void subscribeToTracker(String mobile) {
        FirebaseMessaging.getInstance().subscribeToTopic(mobile);
    }

    /**
     * Also called by onMessageReceived with the topic id once a tracker is no longer selected.
     */
    public static void unsubscribeFromTracker(String mobile) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(mobile);
    }
}
