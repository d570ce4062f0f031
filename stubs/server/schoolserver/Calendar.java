// Stands in for the school server's calendar and time table paths: the school's events and
// holidays, each class's periods a day, and a teacher's week drawn from the classes' periods.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class Calendar implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /** model/SchoolCalendar items, their dates made from the seed's day offsets. */
    private final JsonArray mEvents = new JsonArray();
    /** The bell timings of period 1, 2, ... */
    private final JsonArray mBells;
    /** Per class id, per day name, its periods in order: [subject id, teacher id], or [] for a free period. */
    private final JsonObject mClasses;

    Calendar(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        for (JsonObject event : Store.objects(store.section("calendar").getAsJsonArray("events"))) {
            JsonObject item = event.deepCopy();
            item.remove("offset");
            item.addProperty("event_date", Store.day(event.get("offset").getAsInt()));
            mEvents.add(item);
        }
        JsonObject timetable = store.section("timetable");
        mBells = timetable.getAsJsonArray("bell_timings");
        mClasses = timetable.getAsJsonObject("classes");
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/calendar")) {
            mServer.user(c);
            return mEvents.deepCopy();
        } else if (c.is("GET", "/api/timetable/detail/*")) {
            mServer.user(c);
            return classTimeTable(mServer.knownClass(c.param(0)));
        } else if (c.is("GET", "/api/timetable/my-time-table")) {
            mServer.user(c);
            return week(c.query.containsKey("user_id") ? c.query.get("user_id") : "");
        }
        return null;
    }

    /** {timeTable: [model/TimeTable]}: a day each, with its periods (a free period has no subject or teacher). */
    private JsonElement classTimeTable(String classId) {
        JsonArray days = new JsonArray();
        JsonObject week = mClasses.has(classId) ? mClasses.getAsJsonObject(classId) : new JsonObject();
        for (Map.Entry<String, JsonElement> day : week.entrySet()) {
            JsonArray periods = new JsonArray();
            JsonArray slots = day.getValue().getAsJsonArray();
            for (int i = 0; i < slots.size(); i++) {
                JsonArray slot = slots.get(i).getAsJsonArray();
                JsonObject period = new JsonObject();
                period.addProperty("_id", classId + "-" + day.getKey() + "-" + (i + 1));
                period.addProperty("period_number", i + 1);
                period.addProperty("bell_timings", mBells.get(i).getAsString());
                if (slot.size() > 0) {
                    // The app shows subject_id as the subject's name.
                    period.addProperty("subject_id", subjectName(slot.get(0).getAsString()));
                    JsonObject teacher = mStore.userById(slot.get(1).getAsString());
                    if (teacher != null) {
                        JsonObject user = new JsonObject();
                        user.addProperty("_id", Store.str(teacher, "_id"));
                        user.addProperty("first_name", Store.str(teacher, "first_name"));
                        user.addProperty("last_name", Store.str(teacher, "last_name"));
                        period.add("teacher_id", user);
                    }
                }
                periods.add(period);
            }
            JsonObject item = new JsonObject();
            item.addProperty("_id", classId + "-" + day.getKey());
            item.addProperty("day_name", day.getKey());
            item.add("periods", periods);
            days.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("timeTable", days);
        return result;
    }

    /** model/WeekTimeTable of a teacher: per day the periods they teach, with the classes and subjects. */
    private JsonElement week(String teacherId) {
        JsonObject teacher = mStore.userById(teacherId);
        if (teacher == null || !mStore.isTeacher(teacher)) {
            throw new SchoolServer.ApiError(404, "No teacher with id " + teacherId);
        }
        Map<String, TreeMap<Integer, JsonObject>> days = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> schoolClass : mClasses.entrySet()) {
            JsonObject info = mStore.classById(schoolClass.getKey());
            String className = Store.str(info, "class_name") + " " + Store.str(info, "section_name");
            for (Map.Entry<String, JsonElement> day : schoolClass.getValue().getAsJsonObject().entrySet()) {
                JsonArray slots = day.getValue().getAsJsonArray();
                for (int i = 0; i < slots.size(); i++) {
                    JsonArray slot = slots.get(i).getAsJsonArray();
                    if (slot.size() == 0 || !slot.get(1).getAsString().equals(teacherId)) {
                        continue;
                    }
                    if (!days.containsKey(day.getKey())) {
                        days.put(day.getKey(), new TreeMap<Integer, JsonObject>());
                    }
                    JsonObject period = days.get(day.getKey()).get(i + 1);
                    if (period == null) {
                        period = new JsonObject();
                        period.addProperty("period_number", i + 1);
                        period.add("classes", new JsonArray());
                        period.add("subjects", new JsonArray());
                        days.get(day.getKey()).put(i + 1, period);
                    }
                    period.getAsJsonArray("classes").add(className);
                    period.getAsJsonArray("subjects").add(subjectName(slot.get(0).getAsString()));
                }
            }
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, TreeMap<Integer, JsonObject>> day : days.entrySet()) {
            JsonArray periods = new JsonArray();
            for (JsonObject period : day.getValue().values()) {
                periods.add(period);
            }
            result.add(day.getKey(), periods);
        }
        return result;
    }

    private String subjectName(String subjectId) {
        JsonObject subject = Store.find(mStore.subjects, subjectId);
        return subject == null ? "" : Store.str(subject, "subject_name");
    }
}
