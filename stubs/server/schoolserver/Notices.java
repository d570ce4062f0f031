// Stands in for the school server's events, news and alerts: what teachers and school admins post
// to one class, chosen classes, the whole school, chosen children or (alerts) chosen teachers; the
// lists each user is given, recent (visible today or later) and archived, paged; who has read a
// news item or an alert. Starts from the seed's "notices" section; keeps what the app posts.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Notices implements SchoolServer.Module {

    private final SchoolServer mServer;
    private final Store mStore;
    /**
     * model/Event as stored per kind ("event", "news", "alert"), oldest first, plus read_by:
     * [{student_id, time}] (news, alerts).
     */
    private final Map<String, JsonArray> mItems = new HashMap<>();

    Notices(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("notices");
        for (String kind : new String[]{"event", "news", "alert"}) {
            JsonArray items = new JsonArray();
            if (seed.has(kind)) {
                for (JsonObject seeded : Store.objects(seed.getAsJsonArray(kind))) {
                    JsonObject item = seeded.deepCopy();
                    item.addProperty("visible_date", Store.day(item.remove("visible_offset").getAsInt()));
                    item.addProperty("created_at", Store.day(-item.remove("days_ago").getAsInt()) + "T09:00:00.000Z");
                    if (!item.has("read_by")) {
                        item.add("read_by", new JsonArray());
                    }
                    for (JsonObject read : Store.objects(item.getAsJsonArray("read_by"))) {
                        read.addProperty("time", Store.day(-read.remove("days_ago").getAsInt()) + "T10:00:00.000Z");
                    }
                    items.add(item);
                }
            }
            mItems.put(kind, items);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/v1/*/*/*/*/*") && isEventOrNews(c.param(0))) {
            return classList(c, c.param(0), c.param(1), c.param(2), c.param(3), c.param(4));
        } else if (c.is("GET", "/api/*/*") && isEventOrNews(c.param(0))) {
            JsonArray result = new JsonArray();
            result.add(itemJson(visible(c, c.param(0), c.param(1)), mServer.user(c)));
            return result;
        } else if (c.is("POST", "/api/*") && isEventOrNews(c.param(0))) {
            return create(c, c.param(0));
        } else if (c.is("PUT", "/api/news/read-by")) {
            return markRead(c, "news");
        } else if (c.is("PUT", "/api/*") && isEventOrNews(c.param(0))) {
            return update(c, c.param(0));
        } else if (c.is("DELETE", "/api/*/*") && isEventOrNews(c.param(0))) {
            mItems.get(c.param(0)).remove(owned(c, c.param(0), c.param(1)));
            return new JsonObject();
        } else if (c.is("GET", "/api/v1/news/read-by/*")) {
            return readBy(c, "news", c.param(0));
        } else if (c.is("GET", "/api/v1/alert/read-by/*")) {
            return readBy(c, "alert", c.param(0));
        } else if (c.is("GET", "/api/v1/alert/*")) {
            return parentAlerts(c, c.param(0));
        } else if (c.is("GET", "/api/v1/alert/*/*/*/*")) {
            return classList(c, "alert", c.param(0), c.param(1), c.param(2), c.param(3));
        } else if (c.is("GET", "/api/v1/alert/*/*/*")) {
            return teacherAlerts(c, c.param(0), c.param(1), c.param(2));
        } else if (c.is("POST", "/api/alert")) {
            return create(c, "alert");
        } else if (c.is("PUT", "/api/alert/read-by")) {
            return markRead(c, "alert");
        } else if (c.is("PUT", "/api/alert")) {
            return update(c, "alert");
        } else if (c.is("DELETE", "/api/alert/*")) {
            mItems.get("alert").remove(owned(c, "alert", c.param(0)));
            return new JsonObject();
        } else if (c.is("GET", "/api/teachers-list")) {
            return teachersList(c);
        }
        return null;
    }

    private static boolean isEventOrNews(String kind) {
        return "event".equals(kind) || "news".equals(kind);
    }

    private static String noun(String kind) {
        return "event".equals(kind) ? "event" : "news".equals(kind) ? "news item" : "alert";
    }

    // ---- who is given what

    private static List<String> strings(JsonObject item, String key) {
        List<String> list = new ArrayList<>();
        if (item.has(key) && item.get(key).isJsonArray()) {
            for (JsonElement value : item.getAsJsonArray(key)) {
                list.add(value.getAsString());
            }
        }
        return list;
    }

    /** A child is given what names its class, unless the item names children and not this one. */
    private static boolean forStudent(JsonObject item, JsonObject student) {
        List<String> children = strings(item, "alert_student_id");
        return strings(item, "class_id").contains(Store.str(student, "class_id"))
                && (children.isEmpty() || children.contains(Store.str(student, "student_session_detail_id")));
    }

    /** A class's list ("all": every class); a school admin's also holds the alerts sent to teachers. */
    private boolean forClass(JsonObject item, String classId, JsonObject teacher) {
        List<String> classes = strings(item, "class_id");
        if (classes.isEmpty()) {
            return mStore.isAdmin(teacher);
        }
        return "all".equals(classId) || classes.contains(classId);
    }

    private static boolean inList(JsonObject item, String type) {
        boolean recent = Store.str(item, "visible_date").compareTo(Store.day(0)) >= 0;
        if ("recent".equals(type)) {
            return recent;
        } else if ("archive".equals(type)) {
            return !recent;
        }
        throw new SchoolServer.ApiError(404, "No list named " + type);
    }

    private List<JsonObject> newestFirst(String kind) {
        List<JsonObject> list = Store.objects(mItems.get(kind));
        Collections.reverse(list);
        return list;
    }

    // ---- lists

    /** Events, news or a teacher's class alerts of a class ("all": the school), a page of them. */
    private JsonElement classList(SchoolServer.Call c, String kind, String type, String classId, String start, String end) {
        JsonObject user = mServer.user(c);
        mServer.knownClass(classId);
        boolean teacher = mStore.isTeacher(user);
        if (!teacher && ("alert".equals(kind) || !Store.str(user, "class_id").equals(classId))) {
            throw new SchoolServer.ApiError(403, "You can only see your own class");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : newestFirst(kind)) {
            if (inList(item, type) && (teacher ? forClass(item, classId, user) : forStudent(item, user))) {
                list.add(item);
            }
        }
        return page(list, user, start, end);
    }

    /** A parent's alerts: those sent to the child's class or to the child, all in one page. */
    private JsonElement parentAlerts(SchoolServer.Call c, String type) {
        JsonObject student = mServer.studentUser(c);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : newestFirst("alert")) {
            if (inList(item, type) && forStudent(item, student)) {
                list.add(item);
            }
        }
        return page(list, student, "1", String.valueOf(list.size() + 1));
    }

    /** The alerts sent to the calling teacher (?is_teacher_alert=true). */
    private JsonElement teacherAlerts(SchoolServer.Call c, String type, String start, String end) {
        JsonObject teacher = mServer.teacher(c);
        if (!"true".equals(c.query.get("is_teacher_alert"))) {
            throw new SchoolServer.ApiError(404, "Not found: /api/v1/alert/" + type + "/" + start + "/" + end);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : newestFirst("alert")) {
            if (inList(item, type) && strings(item, "alert_teacher_id").contains(Store.str(teacher, "_id"))) {
                list.add(item);
            }
        }
        return page(list, teacher, start, end);
    }

    /** {data, total}: rows start to end, counted from 1 (the app asks for 1 to 101, then 101 to 201). */
    private JsonElement page(List<JsonObject> list, JsonObject user, String start, String end) {
        int from;
        int to;
        try {
            from = Integer.parseInt(start);
            to = Integer.parseInt(end);
        } catch (NumberFormatException e) {
            throw new SchoolServer.ApiError(400, "The page must be given as numbers");
        }
        JsonArray data = new JsonArray();
        for (int i = Math.max(from, 1) - 1; i < Math.min(to - 1, list.size()); i++) {
            data.add(itemJson(list.get(i), user));
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        result.addProperty("total", list.size());
        return result;
    }

    /** model/Event as the app reads it: read_flag for a child, who read it left out. */
    private JsonObject itemJson(JsonObject item, JsonObject user) {
        JsonObject json = item.deepCopy();
        json.remove("read_by");
        json.addProperty("school_id", Store.str(mStore.school, "_id"));
        json.addProperty("read_flag", !mStore.isTeacher(user) && readAt(item, user) != null);
        return json;
    }

    private static JsonObject readAt(JsonObject item, JsonObject student) {
        for (JsonObject read : Store.objects(item.getAsJsonArray("read_by"))) {
            if (Store.str(read, "student_id").equals(Store.str(student, "_id"))) {
                return read;
            }
        }
        return null;
    }

    private JsonObject find(String kind, String id) {
        JsonObject item = Store.find(mItems.get(kind), id);
        if (item == null) {
            throw new SchoolServer.ApiError(404, "No " + noun(kind) + " with id " + id);
        }
        return item;
    }

    /** An item the caller is given: any for a teacher, those of its class for a child. */
    private JsonObject visible(SchoolServer.Call c, String kind, String id) {
        JsonObject user = mServer.user(c);
        JsonObject item = find(kind, id);
        if (!mStore.isTeacher(user) && !forStudent(item, user)) {
            throw new SchoolServer.ApiError(404, "No " + noun(kind) + " with id " + id);
        }
        return item;
    }

    // ---- read by

    /** A parent has read these ({data:[ids]}); the first reading is kept. A teacher's reading is not listed. */
    private JsonElement markRead(SchoolServer.Call c, String kind) {
        JsonObject student = mServer.user(c);
        JsonElement ids = c.json().get("data");
        if (ids == null || !ids.isJsonArray()) {
            throw new SchoolServer.ApiError(400, "data must list the ids read");
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject item = visible(c, kind, id.getAsString());
            if (!mStore.isTeacher(student) && readAt(item, student) == null) {
                JsonObject read = new JsonObject();
                read.addProperty("student_id", Store.str(student, "_id"));
                read.addProperty("time", Store.now());
                item.getAsJsonArray("read_by").add(read);
            }
        }
        return new JsonObject();
    }

    /** model/ReadByResponse list: per class of the item (?class_id: that one), the children who read it. */
    private JsonElement readBy(SchoolServer.Call c, String kind, String id) {
        mServer.teacher(c);
        JsonObject item = find(kind, id);
        String only = c.query.containsKey("class_id") ? mServer.knownClass(c.query.get("class_id")) : "all";
        JsonArray result = new JsonArray();
        for (String classId : strings(item, "class_id")) {
            JsonObject schoolClass = mStore.classById(classId);
            if (schoolClass == null || !("all".equals(only) || only.equals(classId))) {
                continue;
            }
            JsonArray readers = new JsonArray();
            for (JsonObject read : Store.objects(item.getAsJsonArray("read_by"))) {
                JsonObject student = mStore.userById(Store.str(read, "student_id"));
                if (student != null && Store.str(student, "class_id").equals(classId)) {
                    readers.add(mStore.readerJson(student, Store.str(read, "time")));
                }
            }
            result.add(mStore.readByJson(schoolClass, readers));
        }
        return result;
    }

    // ---- post, edit, delete

    private JsonElement create(SchoolServer.Call c, String kind) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject body = c.json();
        String label = Store.str(body, "notification_label");
        JsonObject item = new JsonObject();
        item.addProperty("_id", mStore.newId("event".equals(kind) ? "ev" : "news".equals(kind) ? "nw" : "al"));
        item.addProperty("user_id", Store.str(teacher, "_id"));
        item.addProperty("notification_label", label);
        item.addProperty("is_active", true);
        item.addProperty("created_at", Store.now());
        item.add("read_by", new JsonArray());
        if ("teacher".equals(label)) {
            if (!"alert".equals(kind) || !mStore.isAdmin(teacher)) {
                throw new SchoolServer.ApiError(403, "Only a school admin can alert teachers");
            }
            List<String> teachers = strings(body, "alert_teacher_id");
            if (teachers.isEmpty()) {
                throw new SchoolServer.ApiError(400, "Please select at least one teacher");
            }
            for (String id : teachers) {
                JsonObject user = mStore.userById(id);
                if (user == null || !mStore.isTeacher(user)) {
                    throw new SchoolServer.ApiError(404, "No teacher with id " + id);
                }
            }
            item.add("class_id", new JsonArray());
            item.add("alert_teacher_id", body.get("alert_teacher_id").deepCopy());
        } else {
            item.add("class_id", classIds(body, teacher, "student".equals(label)));
            item.add("alert_student_id", "alert".equals(kind) ? children(body, item) : new JsonArray());
        }
        fill(item, body, kind);
        mItems.get(kind).add(item);
        for (String id : strings(item, "alert_teacher_id")) {
            mStore.notifyTeacher(id, "Alert: " + Store.str(item, "title"), Store.str(item.getAsJsonArray("content").get(0).getAsJsonObject(), "description"));
        }
        return itemJson(item, teacher);
    }

    /** The classes sent, each known and (for a teacher who is not an admin) taught; one for children. */
    private JsonArray classIds(JsonObject body, JsonObject teacher, boolean oneClass) {
        List<String> ids = strings(body, "class_id");
        if (ids.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please select at least one class");
        } else if (oneClass && ids.size() > 1) {
            throw new SchoolServer.ApiError(400, "Children are chosen from one class");
        }
        List<JsonObject> allowed = mStore.isAdmin(teacher) ? Store.objects(mStore.classes) : mStore.classesOfTeacher(teacher);
        JsonArray list = new JsonArray();
        for (String id : ids) {
            JsonObject schoolClass = mStore.classById(id);
            if (schoolClass == null) {
                throw new SchoolServer.ApiError(404, "No class with id " + id);
            } else if (!allowed.contains(schoolClass)) {
                throw new SchoolServer.ApiError(403, "You do not teach class " + Store.str(schoolClass, "class_name")
                        + " " + Store.str(schoolClass, "section_name"));
            }
            list.add(id);
        }
        return list;
    }

    /** The children an alert names (none: the whole class), each of its class. */
    private JsonArray children(JsonObject body, JsonObject item) {
        String classId = item.getAsJsonArray("class_id").get(0).getAsString();
        JsonArray list = new JsonArray();
        for (String ssdId : strings(body, "alert_student_id")) {
            if (!Store.str(mServer.student(ssdId), "class_id").equals(classId)) {
                throw new SchoolServer.ApiError(400, "The student " + ssdId + " is not in this class");
            }
            list.add(ssdId);
        }
        return list;
    }

    private JsonElement update(SchoolServer.Call c, String kind) {
        JsonObject body = c.json();
        JsonObject item = owned(c, kind, Store.str(body, "id"));
        JsonObject teacher = mServer.teacher(c);
        if (isEventOrNews(kind)) {
            JsonArray classes = classIds(body, teacher, false);
            fill(item, body, kind);
            item.add("class_id", classes);
            item.addProperty("notification_label", Store.str(body, "notification_label"));
        } else {
            fill(item, body, kind);
        }
        return itemJson(item, teacher);
    }

    /** Title, visible date, content and (alerts) attachments, checked as the forms check them. */
    private void fill(JsonObject item, JsonObject body, String kind) {
        String title = Store.str(body, "title").trim();
        if (title.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the title");
        }
        String date = Store.str(body, "visible_date");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new SchoolServer.ApiError(400, "The visible date must be yyyy-MM-dd");
        }
        JsonArray content = new JsonArray();
        for (JsonObject part : objects(body, "content")) {
            String type = Store.str(part, "type");
            String description = Store.str(part, "description").trim();
            if (!"text".equals(type) && !"images".equals(type)) {
                throw new SchoolServer.ApiError(400, "Content must be text or images, not " + type);
            } else if (description.isEmpty()) {
                throw new SchoolServer.ApiError(400, "alert".equals(kind) ? "Please enter the description" : "A content item is empty");
            } else if ("images".equals(type)) {
                mServer.storedFile(description);
            }
            JsonObject kept = new JsonObject();
            kept.addProperty("type", type);
            kept.addProperty("description", description);
            content.add(kept);
        }
        if ("alert".equals(kind) && content.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please enter the description");
        }
        JsonArray attachments = new JsonArray();
        for (JsonObject file : objects(body, "attachments")) {
            String path = Store.str(file, "path");
            mServer.storedFile(path);
            JsonObject kept = new JsonObject();
            kept.addProperty("path", path);
            kept.addProperty("title", Store.str(file, "title"));
            kept.addProperty("file_type", Store.str(file, "file_type").isEmpty() ? SchoolServer.fileType(path) : Store.str(file, "file_type"));
            attachments.add(kept);
        }
        item.addProperty("title", title);
        item.addProperty("visible_date", date);
        item.addProperty("updated_at", Store.now());
        item.add("content", content);
        if ("alert".equals(kind)) {
            item.add("attachments", attachments);
        }
    }

    private static List<JsonObject> objects(JsonObject body, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray(key)) {
                if (!element.isJsonObject()) {
                    throw new SchoolServer.ApiError(400, key + " must hold objects");
                }
                list.add(element.getAsJsonObject());
            }
        }
        return list;
    }

    /** An item the calling teacher may change: its own, or any for a school admin. */
    private JsonObject owned(SchoolServer.Call c, String kind, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject item = find(kind, id);
        if (!mStore.isAdmin(teacher) && !Store.str(item, "user_id").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the teacher who posted this " + noun(kind) + " can change it");
        }
        return item;
    }

    /** model/Teacher list of the school's teachers (not the admin records) for the alert's picker. */
    private JsonElement teachersList(SchoolServer.Call c) {
        mServer.teacher(c);
        JsonArray list = new JsonArray();
        for (JsonObject teacher : Store.objects(mStore.teachers)) {
            if (!mStore.isAdmin(teacher)) {
                JsonObject json = mStore.personJson(teacher);
                json.addProperty("is_school_admin", false);
                list.add(json);
            }
        }
        return list;
    }
}
