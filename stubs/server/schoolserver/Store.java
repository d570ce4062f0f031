// Stands in for the school's server: the data it holds in memory (a fresh copy of seed.json per
// start, plus whatever the app posts), the tokens it has issued, the OTPs it has sent and the files
// uploaded to it, and the JSON shapes the app's models read.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {

    /** A login token (requestOTP) or an account token (verifyOTP). */
    static class Ticket {
        final boolean login;
        final String mobile;
        final String otp;

        Ticket(boolean login, String mobile, String otp) {
            this.login = login;
            this.mobile = mobile;
            this.otp = otp;
        }
    }

    /** A stored upload. */
    static class Upload {
        final String name;
        final String type;
        final byte[] data;

        Upload(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    final JsonObject school;
    final JsonObject appVersion;
    final JsonArray subjects;
    final JsonArray classes;
    final JsonArray teachers;
    final JsonArray students;
    final JsonObject menus;
    /** The whole seed: a module reads its own section from it. */
    final JsonObject seed;
    final JsonArray recentUploads = new JsonArray();
    /** What the school sent to teachers ({teacher_id, title, message, created_at}): the teacher's notification list. */
    final JsonArray notifications = new JsonArray();

    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, String> lastOtp = new HashMap<>();
    final Set<String> verifiedMobiles = new HashSet<>();
    /** When each mobile last verified an OTP (ISO time): the admin's download report reads it. */
    final Map<String, String> lastLogins = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();

    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1000;

    Store() {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        school = seed.getAsJsonObject("school");
        appVersion = seed.getAsJsonObject("app_version");
        subjects = seed.getAsJsonArray("subjects");
        classes = seed.getAsJsonArray("classes");
        teachers = seed.getAsJsonArray("teachers");
        students = seed.getAsJsonArray("students");
        menus = seed.getAsJsonObject("menus");
    }

    /** The seed's section of a module, or an empty one when the seed has none. */
    JsonObject section(String name) {
        return seed.has(name) ? seed.getAsJsonObject(name) : new JsonObject();
    }

    /** The day so many days after today (before, when negative), as yyyy-MM-dd: seed dates are relative to the start. */
    static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /** The time now in the server's ISO format (yyyy-MM-dd'T'HH:mm:ss.SSSZ). */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    /** Keeps a notification sent to a teacher (an alert, a leave to approve, an enquiry to answer). */
    void notifyTeacher(String teacherId, String title, String message) {
        JsonObject notification = new JsonObject();
        notification.addProperty("teacher_id", teacherId);
        notification.addProperty("title", title);
        notification.addProperty("message", message);
        notification.addProperty("created_at", now());
        notifications.add(notification);
    }

    // ---- ids, tokens, OTPs

    String newId(String prefix) {
        return prefix + (mNextId++);
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String newOtp() {
        return String.format("%06d", mRandom.nextInt(1000000));
    }

    /** The teacher or student record whose user token this is, or null. */
    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (JsonObject user : allUsers()) {
            if (token.equals(str(user, "token"))) {
                return user;
            }
        }
        return null;
    }

    JsonObject userById(String id) {
        for (JsonObject user : allUsers()) {
            if (str(user, "_id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    List<JsonObject> allUsers() {
        List<JsonObject> users = objects(teachers);
        users.addAll(objects(students));
        return users;
    }

    boolean isTeacher(JsonObject user) {
        return user.has("is_school_admin");
    }

    boolean isAdmin(JsonObject user) {
        return isTeacher(user) && user.get("is_school_admin").getAsBoolean();
    }

    /** A mobile is known when it has a role in the school or has verified an OTP before. */
    boolean isKnownMobile(String mobile) {
        return verifiedMobiles.contains(mobile) || !teachersOf(mobile, false).isEmpty()
                || !teachersOf(mobile, true).isEmpty() || !studentsOf(mobile).isEmpty();
    }

    List<JsonObject> teachersOf(String mobile, boolean admin) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject teacher : objects(teachers)) {
            if (str(teacher, "mobile").equals(mobile) && isAdmin(teacher) == admin) {
                list.add(teacher);
            }
        }
        return list;
    }

    List<JsonObject> studentsOf(String mobile) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject student : objects(students)) {
            if (str(student, "mobile").equals(mobile)) {
                list.add(student);
            }
        }
        return list;
    }

    /** Gives a user that may log in (every teacher, every approved child) a token if it has none. */
    void ensureToken(JsonObject user) {
        boolean mayLogIn = isTeacher(user) || user.get("is_approved").getAsBoolean();
        if (mayLogIn && str(user, "token").isEmpty()) {
            user.addProperty("token", newToken());
        }
    }

    // ---- school data

    JsonObject classById(String id) {
        return find(classes, id);
    }

    JsonObject studentBySsd(String ssdId) {
        for (JsonObject student : objects(students)) {
            if (str(student, "student_session_detail_id").equals(ssdId)) {
                return student;
            }
        }
        return null;
    }

    List<JsonObject> studentsOfClass(String classId, boolean approvedOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject student : objects(students)) {
            boolean inClass = "all".equals(classId) || str(student, "class_id").equals(classId);
            if (inClass && (!approvedOnly || student.get("is_approved").getAsBoolean())) {
                list.add(student);
            }
        }
        return list;
    }

    /** The classes a teacher teaches in or is class teacher of, in the school's order. */
    List<JsonObject> classesOfTeacher(JsonObject teacher) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject schoolClass : objects(classes)) {
            if (isClassTeacher(teacher, schoolClass) || teaching(teacher, str(schoolClass, "_id")) != null) {
                list.add(schoolClass);
            }
        }
        return list;
    }

    boolean isClassTeacher(JsonObject teacher, JsonObject schoolClass) {
        return str(schoolClass, "class_teacher_id").equals(str(teacher, "_id"));
    }

    JsonObject teaching(JsonObject teacher, String classId) {
        if (!teacher.has("teaches")) {
            return null;
        }
        for (JsonObject entry : objects(teacher.getAsJsonArray("teaches"))) {
            if (str(entry, "class_id").equals(classId)) {
                return entry;
            }
        }
        return null;
    }

    // ---- shapes the app reads

    /** model/SchoolClass; isClassTeacher for the given teacher (none: left out). */
    JsonObject classJson(JsonObject schoolClass, JsonObject teacher) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", str(schoolClass, "_id"));
        json.addProperty("class_name", str(schoolClass, "class_name"));
        json.addProperty("section_name", str(schoolClass, "section_name"));
        if (teacher != null) {
            json.addProperty("isClassTeacher", isClassTeacher(teacher, schoolClass));
        }
        return json;
    }

    /** model/Teacher (the user fields of model/User plus is_school_admin). */
    JsonObject teacherJson(JsonObject teacher) {
        JsonObject json = userJson(teacher, true);
        json.addProperty("is_school_admin", isAdmin(teacher));
        return json;
    }

    /** model/User as other users see it (who asked, answered, applied): no token. */
    JsonObject personJson(JsonObject user) {
        return userJson(user, false);
    }

    /** model/ReadByResponse: a class with the children who read (or took up) an item, in readers. */
    JsonObject readByJson(JsonObject schoolClass, JsonArray readers) {
        JsonObject entry = new JsonObject();
        entry.add("class_id", classJson(schoolClass, null));
        entry.add("read_by", readers);
        return entry;
    }

    /** A row of model/ReadByResponse's read_by: the child and when. */
    JsonObject readerJson(JsonObject student, String time) {
        JsonObject reader = new JsonObject();
        reader.add("student", studentJson(student, false));
        reader.addProperty("time", time);
        return reader;
    }

    /** model/Student; the token only for its own parent's role list. */
    JsonObject studentJson(JsonObject student, boolean withToken) {
        JsonObject json = userJson(student, withToken);
        JsonObject schoolClass = classById(str(student, "class_id"));
        json.addProperty("class_id", str(student, "class_id"));
        if (schoolClass != null) {
            json.addProperty("class_name", str(schoolClass, "class_name"));
            json.addProperty("section_name", str(schoolClass, "section_name"));
        }
        json.addProperty("student_session_detail_id", str(student, "student_session_detail_id"));
        json.addProperty("session_year", str(school, "session_year"));
        json.addProperty("mobile", str(student, "mobile"));
        json.addProperty("gender", str(student, "gender"));
        if (student.has("address")) {
            json.add("address", student.get("address").deepCopy());
        }
        if (student.has("parent_details")) {
            json.add("parent_details", student.get("parent_details").deepCopy());
        }
        json.addProperty("is_approved", student.get("is_approved").getAsBoolean());
        String dob = str(student, "dob");
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        json.addProperty("is_birthday", dob.length() == 10 && dob.substring(5).equals(today));
        return json;
    }

    private JsonObject userJson(JsonObject user, boolean withToken) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", str(user, "_id"));
        json.addProperty("first_name", str(user, "first_name"));
        putIfSet(json, "middle_name", str(user, "middle_name"));
        putIfSet(json, "last_name", str(user, "last_name"));
        putIfSet(json, "profile_image", str(user, "profile_image"));
        json.addProperty("school_id", str(school, "_id"));
        json.addProperty("school_name", str(school, "school_name"));
        putIfSet(json, "school_logo", str(school, "school_logo"));
        putIfSet(json, "splash_screen", str(school, "splash_screen"));
        if (withToken) {
            json.addProperty("token", str(user, "token"));
        }
        return json;
    }

    /** model/StudentProfile: the student and the rows of label and value shown under it. */
    JsonObject profileJson(JsonObject student) {
        JsonObject json = new JsonObject();
        JsonObject shown = studentJson(student, false);
        json.add("student", shown);
        JsonArray data = new JsonArray();
        addRow(data, "Class", str(shown, "class_name") + " " + str(shown, "section_name"));
        addRow(data, "Session", str(shown, "session_year"));
        addRow(data, "Date of birth", str(student, "dob"));
        JsonObject parent = student.has("parent_details") ? student.getAsJsonObject("parent_details") : new JsonObject();
        addRow(data, "Father's name", str(parent, "father_name"));
        addRow(data, "Father's mobile", str(parent, "father_mobile"));
        addRow(data, "Mother's name", str(parent, "mother_name"));
        addRow(data, "Mother's mobile", str(parent, "mother_mobile"));
        if (student.has("address")) {
            for (JsonObject address : objects(student.getAsJsonArray("address"))) {
                addRow(data, "Address", str(address, "address") + ", " + str(address, "city") + ", "
                        + str(address, "state") + " " + str(address, "pincode"));
            }
        }
        addRow(data, "Status", student.get("is_approved").getAsBoolean() ? "Approved" : "Waiting for approval");
        json.add("data", data);
        return json;
    }

    private static void addRow(JsonArray data, String label, String value) {
        if (value.trim().isEmpty()) {
            return;
        }
        JsonObject row = new JsonObject();
        row.addProperty("label", label);
        row.addProperty("value", value);
        data.add(row);
    }

    // ---- helpers over Gson trees

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static void putIfSet(JsonObject json, String key, String value) {
        if (!value.isEmpty()) {
            json.addProperty(key, value);
        }
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    static JsonObject find(JsonArray array, String id) {
        for (JsonObject object : objects(array)) {
            if (str(object, "_id").equals(id)) {
                return object;
            }
        }
        return null;
    }
}
