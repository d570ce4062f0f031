// Stands in for the school server's feedback paths: feedback to the school (passed on to its
// admins as notifications), app suggestions, each user's notification settings, and the list of
// notifications sent to a teacher (Store.notifications).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Feedback implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /** The notification settings the school offers: {_id, name, slug}. */
    private final JsonArray mSettings;
    /** Per user id, the ids of the settings turned off (all are on until the user saves). */
    private final Map<String, Set<String>> mOff = new HashMap<>();
    private final JsonArray mFeedback = new JsonArray();
    private final JsonArray mSuggestions = new JsonArray();

    Feedback(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("notification_settings");
        mSettings = seed.getAsJsonArray("settings");
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("off").entrySet()) {
            Set<String> off = new HashSet<>();
            for (JsonElement id : entry.getValue().getAsJsonArray()) {
                off.add(id.getAsString());
            }
            mOff.put(entry.getKey(), off);
        }
        // Notifications sent before the start, oldest first: {teacher_id, title, message, days_ago}.
        for (JsonObject sent : Store.objects(seed.getAsJsonArray("sent_to_teachers"))) {
            JsonObject notification = sent.deepCopy();
            notification.remove("days_ago");
            notification.addProperty("created_at", Store.day(-sent.get("days_ago").getAsInt()) + "T09:30:00.000Z");
            store.notifications.add(notification);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("POST", "/api/feedback")) {
            return feedback(c);
        } else if (c.is("POST", "/api/app-feedback")) {
            return suggestion(c);
        } else if (c.is("GET", "/api/notification-settings")) {
            return settings(mServer.user(c));
        } else if (c.is("POST", "/api/notification-settings")) {
            return saveSettings(c);
        } else if (c.is("GET", "/api/teacher-notification-list")) {
            return notificationList(mServer.teacher(c));
        }
        return null;
    }

    /** Keeps the feedback and tells each school admin of it; an anonymous sender is not named. */
    private JsonElement feedback(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        JsonObject body = c.json();
        JsonObject item = posted(body, "title", "description");
        boolean anonymous = body.has("is_anonymous") && body.get("is_anonymous").getAsBoolean();
        item.addProperty("is_anonymous", anonymous);
        String from = anonymous ? "Anonymous" : (Store.str(user, "first_name") + " " + Store.str(user, "last_name")).trim();
        JsonObject stored = item.deepCopy();
        stored.addProperty("user_id", Store.str(user, "_id"));
        mFeedback.add(stored);
        for (JsonObject teacher : Store.objects(mStore.teachers)) {
            if (mStore.isAdmin(teacher)) {
                mStore.notifyTeacher(Store.str(teacher, "_id"), "Feedback: " + Store.str(item, "title"),
                        from + ": " + Store.str(item, "description"));
            }
        }
        return item;
    }

    private JsonElement suggestion(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        JsonObject item = posted(c.json(), "title", "description", "category");
        JsonObject stored = item.deepCopy();
        stored.addProperty("user_id", Store.str(user, "_id"));
        mSuggestions.add(stored);
        return item;
    }

    /** A new item of the posted fields, each required (400 when empty), with its id and time. */
    private JsonObject posted(JsonObject body, String... fields) {
        JsonObject item = new JsonObject();
        item.addProperty("_id", mStore.newId("fb"));
        for (String field : fields) {
            String value = Store.str(body, field).trim();
            if (value.isEmpty()) {
                throw new SchoolServer.ApiError(400, "Please enter the " + field);
            }
            item.addProperty(field, value);
        }
        item.addProperty("created_at", Store.now());
        return item;
    }

    /** model/NotificationSettingItem per setting, with the user's choice. */
    private JsonElement settings(JsonObject user) {
        Set<String> off = mOff.get(Store.str(user, "_id"));
        JsonArray list = new JsonArray();
        for (JsonObject setting : Store.objects(mSettings)) {
            JsonObject item = setting.deepCopy();
            item.addProperty("wants_notification", off == null || !off.contains(Store.str(setting, "_id")));
            list.add(item);
        }
        return list;
    }

    /** The ids sent are the settings wanted; alerts, which the app does not offer, stay on. */
    private JsonElement saveSettings(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        JsonElement chosen = c.json().get("notification_setting");
        if (chosen == null || !chosen.isJsonArray()) {
            throw new SchoolServer.ApiError(400, "notification_setting must be a list of ids");
        }
        Set<String> wanted = new HashSet<>();
        for (JsonElement id : chosen.getAsJsonArray()) {
            if (Store.find(mSettings, id.getAsString()) == null) {
                throw new SchoolServer.ApiError(404, "No notification setting with id " + id.getAsString());
            }
            wanted.add(id.getAsString());
        }
        Set<String> off = new HashSet<>();
        for (JsonObject setting : Store.objects(mSettings)) {
            String id = Store.str(setting, "_id");
            if (!wanted.contains(id) && !"alerts".equals(Store.str(setting, "slug"))) {
                off.add(id);
            }
        }
        mOff.put(Store.str(user, "_id"), off);
        return settings(user);
    }

    /** model/Notification: what was sent to this teacher, newest first. */
    private JsonElement notificationList(JsonObject teacher) {
        JsonArray list = new JsonArray();
        for (int i = mStore.notifications.size() - 1; i >= 0; i--) {
            JsonObject notification = mStore.notifications.get(i).getAsJsonObject();
            if (Store.str(notification, "teacher_id").equals(Store.str(teacher, "_id"))) {
                JsonObject item = notification.deepCopy();
                item.remove("teacher_id");
                list.add(item);
            }
        }
        return list;
    }
}
