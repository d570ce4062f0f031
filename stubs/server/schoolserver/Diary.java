// The daily diary paths of the stand-in school server: a class's teachers write notes for a day
// (to the whole class or to some of its children), edit and delete them; a parent reads the
// child's notes of a day and marks them read; a teacher sees which children's parents read one.
// Starts from the seed's "diary" section; keeps what the app posts in memory.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;

class Diary implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /**
     * {_id, class_id, subject_id, teacher_id, student_session_id ("" = the whole class), note,
     * visible_date (yyyy-MM-dd), is_high_priority, image, audio, attachments, created_at,
     * read_by: [{student_id, time}]}, oldest first.
     */
    private final JsonArray mEntries = new JsonArray();

    Diary(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("diary");
        if (seed.has("entries")) {
            for (JsonObject item : Store.objects(seed.getAsJsonArray("entries"))) {
                JsonObject entry = item.deepCopy();
                int offset = entry.remove("visible_offset").getAsInt();
                entry.addProperty("visible_date", Store.day(offset));
                entry.addProperty("created_at", Store.day(Math.min(offset, 0)) + "T08:00:00.000Z");
                for (String key : new String[]{"image", "audio", "attachments", "read_by"}) {
                    if (!entry.has(key)) {
                        entry.add(key, new JsonArray());
                    }
                }
                for (JsonObject read : Store.objects(entry.getAsJsonArray("read_by"))) {
                    read.addProperty("time", Store.day(Math.min(offset, 0)) + "T15:00:00.000Z");
                }
                mEntries.add(entry);
            }
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/daily-diary")) {
            return parentList(c);
        } else if (c.is("PUT", "/api/daily-diary/read-by")) {
            return markRead(c);
        } else if (c.is("GET", "/api/daily-diary/*")) {
            return teacherList(c, c.param(0));
        } else if (c.is("POST", "/api/daily-diary")) {
            return create(c);
        } else if (c.is("PUT", "/api/daily-diary/*")) {
            JsonObject entry = writable(c, c.param(0));
            fill(entry, c.json());
            return json(entry, null);
        } else if (c.is("DELETE", "/api/daily-diary/*")) {
            mEntries.remove(writable(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("GET", "/api/v1/daily-diary/read-by/*")) {
            return readBy(c, c.param(0));
        }
        return null;
    }

    // ---- reading

    /** The day asked for (created_date, yyyy-MM-dd): an entry shows on its visible date. */
    private static String day(SchoolServer.Call c) {
        String day = c.query.get("created_date");
        return day == null ? Store.day(0) : date(day);
    }

    /** A parent (the child's token): the class's notes for all and the child's own of that day, each with the child's read flag. */
    private JsonElement parentList(SchoolServer.Call c) {
        JsonObject child = mServer.user(c);
        if (mStore.isTeacher(child)) {
            throw new SchoolServer.ApiError(400, "Please choose a class");
        }
        String day = day(c);
        JsonArray list = new JsonArray();
        for (JsonObject entry : newestFirst()) {
            if (Store.str(entry, "visible_date").equals(day) && seenBy(entry, child)) {
                list.add(json(entry, child));
            }
        }
        return list;
    }

    /** A teacher: the class's notes of that day; with student_session_id, those the child's parent sees. */
    private JsonElement teacherList(SchoolServer.Call c, String classId) {
        mServer.teacher(c);
        mServer.knownClass(classId);
        String ssdId = c.query.get("student_session_id");
        JsonObject child = ssdId == null ? null : mServer.student(ssdId);
        String day = day(c);
        JsonArray list = new JsonArray();
        for (JsonObject entry : newestFirst()) {
            boolean shown = Store.str(entry, "visible_date").equals(day)
                    && ("all".equals(classId) || Store.str(entry, "class_id").equals(classId));
            if (shown && (child == null || seenBy(entry, child))) {
                list.add(json(entry, null));
            }
        }
        return list;
    }

    private boolean seenBy(JsonObject entry, JsonObject child) {
        String ssd = Store.str(entry, "student_session_id");
        return Store.str(entry, "class_id").equals(Store.str(child, "class_id"))
                && (ssd.isEmpty() || ssd.equals(Store.str(child, "student_session_detail_id")));
    }

    /** Marks the notes the child's parent has seen (data: [ids]) read, once each; a teacher's list sends them too and marks nothing. */
    private JsonElement markRead(SchoolServer.Call c) {
        JsonObject child = mServer.user(c);
        JsonElement ids = c.json().get("data");
        if (ids == null || !ids.isJsonArray()) {
            throw new SchoolServer.ApiError(400, "data must list the diary ids read");
        }
        if (mStore.isTeacher(child)) {
            return new JsonObject();
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject entry = entry(id.getAsString());
            if (!seenBy(entry, child)) {
                throw new SchoolServer.ApiError(403, "This diary note is not for " + Store.str(child, "first_name"));
            }
            if (readTime(entry, child) == null) {
                JsonObject read = new JsonObject();
                read.addProperty("student_id", Store.str(child, "_id"));
                read.addProperty("time", Store.now());
                entry.getAsJsonArray("read_by").add(read);
            }
        }
        return new JsonObject();
    }

    /** model/ReadByResponse: the note's class with the children whose parents read it, in reading order. */
    private JsonElement readBy(SchoolServer.Call c, String id) {
        mServer.teacher(c);
        JsonObject entry = entry(id);
        JsonArray readers = new JsonArray();
        for (JsonObject read : Store.objects(entry.getAsJsonArray("read_by"))) {
            readers.add(mStore.readerJson(mStore.userById(Store.str(read, "student_id")), Store.str(read, "time")));
        }
        JsonArray result = new JsonArray();
        result.add(mStore.readByJson(mStore.classById(Store.str(entry, "class_id")), readers));
        return result;
    }

    // ---- writing

    /** One note per child chosen (student_session_id: [ssd ids]), or one for the whole class when none is. */
    private JsonElement create(SchoolServer.Call c) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject body = c.json();
        JsonObject schoolClass = mStore.classById(Store.str(body, "class_id"));
        if (schoolClass == null) {
            throw new SchoolServer.ApiError(404, "No class with id " + Store.str(body, "class_id"));
        }
        mayWrite(teacher, schoolClass);
        String subjectId = Store.str(body, "subject_id");
        if (!schoolClass.getAsJsonArray("subject_ids").contains(new JsonPrimitive(subjectId))) {
            throw new SchoolServer.ApiError(400, "Please choose a subject of the class");
        }
        JsonElement ssdIds = body.get("student_session_id");
        if (ssdIds == null || !ssdIds.isJsonArray()) {
            throw new SchoolServer.ApiError(400, "Please choose the students");
        }
        JsonArray ssds = ssdIds.getAsJsonArray().deepCopy();
        if (ssds.size() == 0) {
            ssds.add("");
        }
        JsonArray created = new JsonArray();
        for (JsonElement ssd : ssds) {
            if (!ssd.getAsString().isEmpty()
                    && !Store.str(mServer.student(ssd.getAsString()), "class_id").equals(Store.str(schoolClass, "_id"))) {
                throw new SchoolServer.ApiError(400, "The student " + ssd.getAsString() + " is not in this class");
            }
        }
        for (JsonElement ssd : ssds) {
            JsonObject entry = new JsonObject();
            entry.addProperty("_id", mStore.newId("dia"));
            entry.addProperty("class_id", Store.str(schoolClass, "_id"));
            entry.addProperty("subject_id", subjectId);
            entry.addProperty("teacher_id", Store.str(teacher, "_id"));
            entry.addProperty("student_session_id", ssd.getAsString());
            entry.addProperty("created_at", Store.now());
            entry.add("read_by", new JsonArray());
            fill(entry, body);
            mEntries.add(entry);
            created.add(json(entry, null));
        }
        return created;
    }

    /** The fields a note's writer may change: note (required), visible_date, is_high_priority, image, audio, attachments. */
    private static void fill(JsonObject entry, JsonObject body) {
        String note = Store.str(body, "note").trim();
        if (note.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please write the note");
        }
        entry.addProperty("note", note);
        String visible = Store.str(body, "visible_date");
        entry.addProperty("visible_date", visible.isEmpty() ? Store.day(0) : date(visible));
        entry.addProperty("is_high_priority", body.has("is_high_priority") && body.get("is_high_priority").getAsBoolean());
        for (String key : new String[]{"image", "audio", "attachments"}) {
            JsonElement value = body.get(key);
            entry.add(key, value != null && value.isJsonArray() ? value.deepCopy() : new JsonArray());
        }
    }

    /** The note, when the caller may change it: the school admin or a teacher of its class. */
    private JsonObject writable(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject entry = entry(id);
        mayWrite(teacher, mStore.classById(Store.str(entry, "class_id")));
        return entry;
    }

    private void mayWrite(JsonObject teacher, JsonObject schoolClass) {
        if (!mStore.isAdmin(teacher) && !mStore.isClassTeacher(teacher, schoolClass)
                && mStore.teaching(teacher, Store.str(schoolClass, "_id")) == null) {
            throw new SchoolServer.ApiError(403, "Only the class's teachers can write in its diary");
        }
    }

    // ---- helpers

    private static String date(String text) {
        try {
            return LocalDate.parse(text).toString();
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, "Dates are written yyyy-MM-dd, not " + text);
        }
    }

    private JsonObject entry(String id) {
        JsonObject entry = Store.find(mEntries, id);
        if (entry == null) {
            throw new SchoolServer.ApiError(404, "No diary note with id " + id);
        }
        return entry;
    }

    private List<JsonObject> newestFirst() {
        List<JsonObject> list = Store.objects(mEntries);
        Collections.reverse(list);
        return list;
    }

    private String readTime(JsonObject entry, JsonObject child) {
        for (JsonObject read : Store.objects(entry.getAsJsonArray("read_by"))) {
            if (Store.str(read, "student_id").equals(Store.str(child, "_id"))) {
                return Store.str(read, "time");
            }
        }
        return null;
    }

    /** model/Diary; the student for a note to one child, and read_flag for the child reading (none: left out). */
    private JsonObject json(JsonObject entry, JsonObject reader) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "note", "visible_date", "created_at", "student_session_id"}) {
            Store.putIfSet(json, key, Store.str(entry, key));
        }
        JsonObject subject = Store.find(mStore.subjects, Store.str(entry, "subject_id"));
        json.addProperty("subject_name", subject == null ? "" : Store.str(subject, "subject_name"));
        json.addProperty("is_high_priority", entry.get("is_high_priority").getAsBoolean());
        for (String key : new String[]{"image", "audio", "attachments"}) {
            json.add(key, entry.get(key).deepCopy());
        }
        String ssd = Store.str(entry, "student_session_id");
        if (!ssd.isEmpty() && mStore.studentBySsd(ssd) != null) {
            json.add("student", mStore.studentJson(mStore.studentBySsd(ssd), false));
        }
        if (reader != null) {
            json.addProperty("read_flag", readTime(entry, reader) != null);
        }
        return json;
    }
}
