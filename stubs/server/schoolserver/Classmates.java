// Stands in for the school's server: the my-class paths beyond the class list and the student
// profiles (those are in SchoolServer): class monitors, birthday wishes between classmates and
// birthday party invitations, kept in memory from the seed's "myclass" section and what the app posts.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class Classmates implements SchoolServer.Module {

    private final SchoolServer mServer;
    private final Store mStore;
    private final JsonArray mMonitorTypes;
    /** {_id, class_id, monitor_type_id, student_session_detail_id: [...]} */
    private final JsonArray mMonitors;
    /** {wished_to, wished_by, message, date} */
    private final JsonArray mWishes = new JsonArray();
    /** model/BirthdayInvitationListModel as answered; userDetail is the host. */
    private final JsonArray mInvitations = new JsonArray();

    Classmates(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("myclass");
        mMonitorTypes = seed.getAsJsonArray("monitor_types");
        mMonitors = seed.getAsJsonArray("monitors");
        // A birthday {student_session_detail_id, year, day}: born in that year, on the month and
        // day that lies so many days from the server's start.
        for (JsonObject birthday : Store.objects(seed.getAsJsonArray("birthdays"))) {
            JsonObject student = store.studentBySsd(Store.str(birthday, "student_session_detail_id"));
            student.addProperty("dob", Store.str(birthday, "year") + Store.day(birthday.get("day").getAsInt()).substring(4));
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/monitor-types")) {
            mServer.user(c);
            return mMonitorTypes.deepCopy();
        } else if (c.is("GET", "/api/monitor/class/*")) {
            mServer.user(c);
            String classId = mServer.knownClass(c.param(0));
            JsonArray list = new JsonArray();
            for (JsonObject monitor : Store.objects(mMonitors)) {
                if (Store.str(monitor, "class_id").equals(classId)) {
                    list.add(monitorJson(monitor));
                }
            }
            return list;
        } else if (c.is("POST", "/api/monitor")) {
            return addMonitor(c);
        } else if (c.is("PUT", "/api/monitor/*")) {
            JsonObject monitor = monitor(c, c.param(0));
            monitor.add("student_session_detail_id", students(c.json(), Store.str(monitor, "class_id")));
            return monitorJson(monitor);
        } else if (c.is("DELETE", "/api/monitor/*")) {
            mMonitors.remove(monitor(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("POST", "/api/v1/birthday")) {
            return wish(c);
        } else if (c.is("GET", "/api/v1/birthday")) {
            return wishes(c);
        } else if (c.is("GET", "/api/v1/birthday/invitations")) {
            return invitations(c);
        } else if (c.is("POST", "/api/v1/birthday/invitations")) {
            return saveInvitation(c, null);
        } else if (c.is("PUT", "/api/v1/birthday/invitations/*")) {
            return saveInvitation(c, c.param(0));
        }
        return null;
    }

    // ---- monitors

    /** model/Monitor: the type and the students it is given to. */
    private JsonObject monitorJson(JsonObject monitor) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", Store.str(monitor, "_id"));
        json.add("monitor_type", Store.find(mMonitorTypes, Store.str(monitor, "monitor_type_id")).deepCopy());
        JsonArray students = new JsonArray();
        for (JsonElement ssdId : monitor.getAsJsonArray("student_session_detail_id")) {
            students.add(mStore.studentJson(mServer.student(ssdId.getAsString()), false));
        }
        json.add("students", students);
        return json;
    }

    /** Only the class teacher assigns a class's monitors. */
    private void checkClassTeacher(SchoolServer.Call c, String classId) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject schoolClass = mStore.classById(classId);
        if (schoolClass == null) {
            throw new SchoolServer.ApiError(404, "No class with id " + classId);
        }
        if (!mStore.isClassTeacher(teacher, schoolClass)) {
            throw new SchoolServer.ApiError(403, "Only the class teacher can assign monitors");
        }
    }

    /** The monitor with this id, for its class teacher. */
    private JsonObject monitor(SchoolServer.Call c, String id) {
        JsonObject monitor = Store.find(mMonitors, id);
        if (monitor == null) {
            throw new SchoolServer.ApiError(404, "No monitor with id " + id);
        }
        checkClassTeacher(c, Store.str(monitor, "class_id"));
        return monitor;
    }

    /** The body's student_session_detail_id list: at least one, each a student of the class. */
    private JsonArray students(JsonObject body, String classId) {
        JsonElement ids = body.get("student_session_detail_id");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new SchoolServer.ApiError(400, "Please choose a student");
        }
        for (JsonElement ssdId : ids.getAsJsonArray()) {
            if (!Store.str(mServer.student(ssdId.getAsString()), "class_id").equals(classId)) {
                throw new SchoolServer.ApiError(400, "The student is not in this class");
            }
        }
        return ids.getAsJsonArray();
    }

    /** Gives the students the type in the class: joins them to the class's monitor of that type, or makes one. */
    private JsonElement addMonitor(SchoolServer.Call c) {
        JsonObject body = c.json();
        String classId = Store.str(body, "class_id");
        checkClassTeacher(c, classId);
        String typeId = Store.str(body, "monitor_type_id");
        if (Store.find(mMonitorTypes, typeId) == null) {
            throw new SchoolServer.ApiError(404, "No monitor type with id " + typeId);
        }
        JsonArray ids = students(body, classId);
        for (JsonObject monitor : Store.objects(mMonitors)) {
            if (Store.str(monitor, "class_id").equals(classId) && Store.str(monitor, "monitor_type_id").equals(typeId)) {
                for (JsonElement ssdId : ids) {
                    if (!monitor.getAsJsonArray("student_session_detail_id").contains(ssdId)) {
                        monitor.getAsJsonArray("student_session_detail_id").add(ssdId);
                    }
                }
                return monitorJson(monitor);
            }
        }
        JsonObject monitor = new JsonObject();
        monitor.addProperty("_id", mStore.newId("mon"));
        monitor.addProperty("class_id", classId);
        monitor.addProperty("monitor_type_id", typeId);
        monitor.add("student_session_detail_id", ids);
        mMonitors.add(monitor);
        return monitorJson(monitor);
    }

    // ---- birthday wishes

    private JsonElement wish(SchoolServer.Call c) {
        JsonObject sender = mServer.user(c);
        JsonObject body = c.json();
        String to = Store.str(body, "wished_to");
        JsonObject student = mStore.userById(to);
        if (student == null || mStore.isTeacher(student)) {
            throw new SchoolServer.ApiError(404, "No student with id " + to);
        }
        String message = Store.str(body, "message").trim();
        if (message.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please write your wish");
        }
        JsonObject wish = new JsonObject();
        wish.addProperty("wished_to", to);
        wish.addProperty("wished_by", Store.str(sender, "_id"));
        wish.addProperty("message", message);
        wish.addProperty("date", Store.now());
        mWishes.add(wish);
        return new JsonObject();
    }

    /** model/WishList: the wishes the caller received, newest first, each with its sender. */
    private JsonElement wishes(SchoolServer.Call c) {
        String id = Store.str(mServer.user(c), "_id");
        JsonArray messages = new JsonArray();
        for (int i = mWishes.size() - 1; i >= 0; i--) {
            JsonObject wish = mWishes.get(i).getAsJsonObject();
            if (Store.str(wish, "wished_to").equals(id)) {
                JsonObject message = new JsonObject();
                message.add("user", userJson(mStore.userById(Store.str(wish, "wished_by"))));
                message.addProperty("date", Store.str(wish, "date"));
                message.addProperty("message", Store.str(wish, "message"));
                messages.add(message);
            }
        }
        JsonObject result = new JsonObject();
        result.add("messages", messages);
        return result;
    }

    /** model/User's name and picture, no token. */
    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "first_name", "middle_name", "last_name", "profile_image"}) {
            Store.putIfSet(json, key, Store.str(user, key));
        }
        return json;
    }

    // ---- birthday invitations

    /** The caller's own invitations (self_list=true) or those it is invited to. */
    private JsonElement invitations(SchoolServer.Call c) {
        String id = Store.str(mServer.user(c), "_id");
        boolean own = "true".equals(c.query.get("self_list"));
        JsonArray list = new JsonArray();
        for (JsonObject invitation : Store.objects(mInvitations)) {
            boolean host = Store.str(invitation.getAsJsonObject("userDetail"), "_id").equals(id);
            if (own ? host : invitation.getAsJsonArray("student_id").contains(new JsonPrimitive(id))) {
                list.add(invitation.deepCopy());
            }
        }
        return list;
    }

    private JsonElement saveInvitation(SchoolServer.Call c, String id) {
        JsonObject user = mServer.user(c);
        JsonObject invitation = id == null ? null : Store.find(mInvitations, id);
        if (id != null && invitation == null) {
            throw new SchoolServer.ApiError(404, "No invitation with id " + id);
        }
        if (invitation != null && !Store.str(invitation.getAsJsonObject("userDetail"), "_id").equals(Store.str(user, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only its host can change this invitation");
        }
        JsonObject body = c.json();
        String[] required = {"title", "invitation_date", "start_time", "address"};
        for (String key : required) {
            if (Store.str(body, key).trim().isEmpty()) {
                throw new SchoolServer.ApiError(400, key + " is required");
            }
        }
        if (!Store.str(body, "invitation_date").matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new SchoolServer.ApiError(400, "invitation_date must be a date as yyyy-MM-dd");
        }
        JsonArray guests = body.has("student_id") ? body.getAsJsonArray("student_id") : new JsonArray();
        for (JsonElement guest : guests) {
            JsonObject student = mStore.userById(guest.getAsString());
            if (student == null || mStore.isTeacher(student)) {
                throw new SchoolServer.ApiError(404, "No student with id " + guest.getAsString());
            }
        }
        if (invitation == null) {
            invitation = new JsonObject();
            invitation.addProperty("_id", mStore.newId("inv"));
            invitation.addProperty("school_id", Store.str(mStore.school, "_id"));
            invitation.addProperty("created_at", Store.now());
            invitation.addProperty("is_active", true);
            invitation.add("userDetail", userJson(user));
            mInvitations.add(invitation);
        }
        for (String key : new String[]{"title", "description", "invitation_date", "start_time", "end_time", "address"}) {
            invitation.addProperty(key, Store.str(body, key).trim());
        }
        invitation.addProperty("location_lat", Store.str(body, "lat"));
        invitation.addProperty("location_long", Store.str(body, "long"));
        invitation.add("student_id", guests);
        invitation.addProperty("updated_at", Store.now());
        return invitation.deepCopy();
    }
}
