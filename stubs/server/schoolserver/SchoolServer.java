// Stands in for the school's server: a small working replacement written from what the app sends
// and reads. It serves the paths the app calls on 127.0.0.1, answers in the envelope
// {statusCode, message, result} from what it holds in memory (see Store), checks the x-auth-token
// header, and prints each OTP on its console in place of an SMS gateway.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** An answer with a 4xx status and the message the app shows. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, path split in parts, query, token, body. */
    static class Call {
        String method;
        String[] parts;
        Map<String, String> query = new HashMap<>();
        String token;
        String contentType;
        byte[] body;
        final List<String> params = new ArrayList<>();
        final Map<String, String> replyHeaders = new HashMap<>();

        /** True when method and path match; each "*" in the pattern takes one path part. */
        boolean is(String method, String pattern) {
            String[] want = pattern.substring(1).split("/");
            if (!this.method.equals(method) || want.length != parts.length) {
                return false;
            }
            params.clear();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) {
                    params.add(parts[i]);
                } else if (!want[i].equals(parts[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(int index) {
            return params.get(index);
        }

        JsonObject json() {
            try {
                JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // falls through to the error below
            }
            throw new ApiError(400, "The request body is not a JSON object");
        }
    }

    /** A module's paths (e.g. Attendance): answers a call it serves, or null to pass it on. */
    interface Module {
        Object route(Call c);
    }

    private final HttpServer mServer;
    private final Store mStore = new Store();
    /** Asked in turn when route's own paths don't match. */
    private final List<Module> mModules = new ArrayList<>();

    private SchoolServer(int port) throws IOException {
        mModules.add(new Diary(this, mStore));
        mModules.add(new Challenges(this, mStore));
        mModules.add(new Tracker(this, mStore));
        mModules.add(new SelfStudy(this, mStore));
        mModules.add(new Quizzes(this, mStore));
        mModules.add(new Feedback(this, mStore));
        mModules.add(new Calendar(this, mStore));
        mModules.add(new Attendance(this, mStore));
        mModules.add(new Exams(this, mStore));
        mModules.add(new Consent(this, mStore));
        mModules.add(new Enquiries(this, mStore));
        mModules.add(new Leaves(this, mStore));
        mModules.add(new Notices(this, mStore));
        mModules.add(new Files(this, mStore));
        mModules.add(new Classmates(this, mStore));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Starts a server with a fresh copy of the seed; port 0 takes a free port. */
    public static SchoolServer start(int port) {
        try {
            return new SchoolServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The OTP last sent to this mobile number, or null: the phone's part. */
    public synchronized String lastOtp(String mobile) {
        return mStore.lastOtp.get(mobile);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SchoolServer server = start(port);
        System.out.println("School server at " + server.url());
    }

    // ---- HTTP plumbing

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        List<String> parts = new ArrayList<>();
        // An empty part inside the path ("a//b") is kept, so such a path matches no route, as on
        // the school's server; only the leading slash and one trailing slash are dropped.
        for (String part : path.replaceAll("^/|/$", "").split("/", -1)) {
            parts.add(URLDecoder.decode(part, "UTF-8"));
        }
        call.parts = parts.toArray(new String[0]);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        call.token = exchange.getRequestHeaders().getFirst("x-auth-token");
        call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        call.body = readAll(exchange.getRequestBody());

        int code = 200;
        String message = "OK";
        JsonElement result;
        try {
            Object answer = route(call);
            if (answer instanceof Store.Upload) {
                Store.Upload upload = (Store.Upload) answer;
                exchange.getResponseHeaders().set("Content-Type", upload.type);
                send(exchange, 200, upload.data);
                return;
            }
            result = (JsonElement) answer;
        } catch (ApiError e) {
            code = e.code;
            message = e.getMessage();
            result = new JsonObject();
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            message = "The school server failed: " + e;
            result = new JsonObject();
        }
        for (Map.Entry<String, String> header : call.replyHeaders.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("statusCode", code);
        envelope.addProperty("message", message);
        envelope.add("result", result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // ---- the paths the app calls

    private Object route(Call c) {
        if (c.is("POST", "/api/requestOTP")) {
            return requestOtp(c);
        } else if (c.is("POST", "/api/verifyOTP")) {
            return verifyOtp(c);
        } else if (c.is("GET", "/api/user/roles-data")) {
            return rolesData(c);
        } else if (c.is("GET", "/api/school/class-from-school-code")) {
            return classesFromSchoolCode(c);
        } else if (c.is("POST", "/api/temp-user")) {
            return addChild(c);
        } else if (c.is("PUT", "/api/temp-user/*")) {
            return approveChild(c, c.param(0));
        } else if (c.is("GET", "/api/classes")) {
            JsonObject teacher = teacher(c);
            return classList(Store.objects(mStore.classes), teacher);
        } else if (c.is("GET", "/api/classes-list-for-teacher")) {
            JsonObject teacher = teacher(c);
            return classList(mStore.classesOfTeacher(teacher), teacher);
        } else if (c.is("GET", "/api/school-menus")) {
            return menus(c);
        } else if (c.is("GET", "/api/class-subjects-for-teacher/*")) {
            return subjectsForTeacher(c, c.param(0));
        } else if (c.is("GET", "/api/student-for-class/*")) {
            user(c);
            return studentList(mStore.studentsOfClass(knownClass(c.param(0)), true));
        } else if (c.is("GET", "/api/v1/user/student-profile")) {
            JsonObject user = user(c);
            if (mStore.isTeacher(user)) {
                throw new ApiError(404, "No student chosen");
            }
            return mStore.profileJson(user);
        } else if (c.is("GET", "/api/v1/user/student-profile/*")) {
            user(c);
            return mStore.profileJson(student(c.param(0)));
        } else if (c.is("GET", "/api/v1/user/my-class")) {
            JsonObject user = user(c);
            if (mStore.isTeacher(user)) {
                throw new ApiError(404, "No class chosen");
            }
            return myClass(user, Store.str(user, "class_id"));
        } else if (c.is("GET", "/api/v1/user/my-class/*")) {
            return myClass(user(c), knownClass(c.param(0)));
        } else if (c.is("GET", "/api/get-app-version/android")) {
            user(c);
            return mStore.appVersion.deepCopy();
        } else if (c.is("DELETE", "/api/user/logout")) {
            return logout(c);
        } else if (c.is("POST", "/api/user/update-profile-image")) {
            return updateProfileImage(c);
        } else if (c.is("POST", "/api/recent-upload")) {
            return recentUpload(c);
        } else if (c.is("GET", "/uploads/*")) {
            return storedFile(c.param(0));
        } else if (c.is("GET", "/api/get-image-thumb")) {
            // Thumbnails are the stored files themselves, not scaled.
            return storedFile(c.query.containsKey("image_name") ? c.query.get("image_name") : "");
        }
        for (Module module : mModules) {
            Object answer = module.route(c);
            if (answer != null) {
                return answer;
            }
        }
        throw new ApiError(404, "Not found: " + c.method + " /" + String.join("/", c.parts));
    }

    // ---- login

    private JsonElement requestOtp(Call c) {
        String mobile = Store.str(c.json(), "mobile").trim();
        if (mobile.isEmpty()) {
            throw new ApiError(400, "Please enter your mobile number");
        }
        if (!mStore.isKnownMobile(mobile)) {
            throw new ApiError(404, "This mobile number is not registered with any school");
        }
        String otp = mStore.newOtp();
        String loginToken = mStore.newToken();
        mStore.tickets.put(loginToken, new Store.Ticket(true, mobile, otp));
        mStore.lastOtp.put(mobile, otp);
        System.out.println("OTP for " + mobile + ": " + otp);
        c.replyHeaders.put("x-auth-token", loginToken);
        return new JsonObject();
    }

    private JsonElement verifyOtp(Call c) {
        Store.Ticket ticket = mStore.tickets.get(c.token);
        if (c.token == null || ticket == null || !ticket.login) {
            throw new ApiError(401, "Your login has expired, please ask for a new OTP");
        }
        String otp = Store.str(c.json(), "otp").trim();
        if (!otp.equals(ticket.otp)) {
            throw new ApiError(400, "Invalid OTP");
        }
        mStore.tickets.remove(c.token);
        mStore.verifiedMobiles.add(ticket.mobile);
        mStore.lastLogins.put(ticket.mobile, Store.now());
        String accountToken = mStore.newToken();
        mStore.tickets.put(accountToken, new Store.Ticket(false, ticket.mobile, null));
        c.replyHeaders.put("x-auth-token", accountToken);

        JsonObject result = new JsonObject();
        result.addProperty("imgBaseUrl", url() + "/uploads/");
        result.addProperty("is_exist", hasRole(ticket.mobile));
        return result;
    }

    private boolean hasRole(String mobile) {
        return !mStore.teachersOf(mobile, false).isEmpty() || !mStore.teachersOf(mobile, true).isEmpty()
                || !mStore.studentsOf(mobile).isEmpty();
    }

    /** The result of roles-data: a list per role the mobile holds, left out when it holds none. */
    private JsonElement rolesData(Call c) {
        String mobile = account(c);
        JsonObject result = new JsonObject();
        List<JsonObject> children = mStore.studentsOf(mobile);
        if (!children.isEmpty()) {
            JsonArray list = new JsonArray();
            for (JsonObject child : children) {
                mStore.ensureToken(child);
                list.add(mStore.studentJson(child, true));
            }
            result.add("students", list);
        }
        addTeacherRole(result, "teachers", mStore.teachersOf(mobile, false));
        addTeacherRole(result, "schoolAdmin", mStore.teachersOf(mobile, true));
        return result;
    }

    private void addTeacherRole(JsonObject result, String key, List<JsonObject> teachers) {
        if (teachers.isEmpty()) {
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject teacher : teachers) {
            mStore.ensureToken(teacher);
            list.add(mStore.teacherJson(teacher));
        }
        result.add(key, list);
    }

    /** Drops the token sent (login, account or user token); later calls with it get 401. */
    private JsonElement logout(Call c) {
        if (c.token != null && mStore.tickets.remove(c.token) != null) {
            return new JsonObject();
        }
        JsonObject user = user(c);
        user.addProperty("token", "");
        return new JsonObject();
    }

    // ---- sign-up of a child and its approval

    private JsonElement classesFromSchoolCode(Call c) {
        if (mStore.userByToken(c.token) == null) {
            account(c);
        }
        String code = c.query.containsKey("school_code") ? c.query.get("school_code").trim() : "";
        if (!code.equalsIgnoreCase(Store.str(mStore.school, "school_code"))) {
            throw new ApiError(404, "No school has the code " + code);
        }
        JsonObject result = new JsonObject();
        result.addProperty("school_name", Store.str(mStore.school, "school_name"));
        result.add("classes", classList(Store.objects(mStore.classes), null));
        return result;
    }

    private JsonElement addChild(Call c) {
        String mobile = account(c);
        JsonObject body = c.json();
        String code = Store.str(body, "school_code").trim();
        if (!code.equalsIgnoreCase(Store.str(mStore.school, "school_code"))) {
            throw new ApiError(404, "No school has the code " + code);
        }
        String firstName = Store.str(body, "first_name").trim();
        if (firstName.isEmpty()) {
            throw new ApiError(400, "The child's first name is required");
        }
        JsonObject schoolClass = mStore.classById(Store.str(body, "class_id"));
        if (schoolClass == null) {
            throw new ApiError(400, "Please choose the child's class");
        }
        JsonObject child = new JsonObject();
        child.addProperty("_id", mStore.newId("stu"));
        child.addProperty("student_session_detail_id", mStore.newId("ssd"));
        child.addProperty("first_name", firstName);
        child.addProperty("middle_name", Store.str(body, "middle_name").trim());
        child.addProperty("last_name", Store.str(body, "last_name").trim());
        child.addProperty("gender", Store.str(body, "gender"));
        child.addProperty("class_id", Store.str(schoolClass, "_id"));
        child.addProperty("mobile", mobile);
        child.addProperty("is_approved", false);
        child.addProperty("token", "");
        JsonObject parent = new JsonObject();
        parent.addProperty("father_name", Store.str(body, "father_name").trim());
        parent.addProperty("mother_name", Store.str(body, "mother_name").trim());
        parent.addProperty("father_mobile", mobile);
        parent.add("other_contacts", new JsonArray());
        child.add("parent_details", parent);
        mStore.students.add(child);
        return mStore.studentJson(child, false);
    }

    /** The class teacher approves (the child gets its token) or rejects (the child is removed). */
    private JsonElement approveChild(Call c, String ssdId) {
        JsonObject teacher = teacher(c);
        JsonObject child = student(ssdId);
        JsonElement status = c.json().get("status");
        if (status == null || !status.isJsonPrimitive() || !status.getAsJsonPrimitive().isBoolean()) {
            throw new ApiError(400, "status must be true or false");
        }
        JsonObject schoolClass = mStore.classById(Store.str(child, "class_id"));
        if (schoolClass == null || !mStore.isClassTeacher(teacher, schoolClass)) {
            throw new ApiError(403, "Only the class teacher can approve this student");
        }
        if (status.getAsBoolean()) {
            child.addProperty("is_approved", true);
            mStore.ensureToken(child);
        } else {
            mStore.students.remove(child);
        }
        return new JsonObject();
    }

    // ---- classes, menus, subjects, students

    JsonArray classList(List<JsonObject> classes, JsonObject teacher) {
        JsonArray list = new JsonArray();
        for (JsonObject schoolClass : classes) {
            list.add(mStore.classJson(schoolClass, teacher));
        }
        return list;
    }

    private JsonElement menus(Call c) {
        user(c);
        String userId = c.query.containsKey("user_id") ? c.query.get("user_id") : "";
        JsonObject user = mStore.userById(userId);
        if (user == null) {
            throw new ApiError(404, "No user with id " + userId);
        }
        String role = mStore.isAdmin(user) ? "admin" : mStore.isTeacher(user) ? "teacher" : "parent";
        return mStore.menus.getAsJsonArray(role).deepCopy();
    }

    /** The class's subjects that the teacher teaches there; all of them for its class teacher or an admin. */
    private JsonElement subjectsForTeacher(Call c, String classId) {
        JsonObject teacher = teacher(c);
        JsonObject schoolClass = mStore.classById(classId);
        if (schoolClass == null) {
            throw new ApiError(404, "No class with id " + classId);
        }
        JsonArray ids = schoolClass.getAsJsonArray("subject_ids");
        JsonObject teaching = mStore.teaching(teacher, classId);
        if (!mStore.isAdmin(teacher) && !mStore.isClassTeacher(teacher, schoolClass)) {
            ids = teaching != null ? teaching.getAsJsonArray("subject_ids") : new JsonArray();
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject subject = Store.find(mStore.subjects, id.getAsString());
            if (subject != null) {
                list.add(subject.deepCopy());
            }
        }
        return list;
    }

    JsonArray studentList(List<JsonObject> students) {
        JsonArray list = new JsonArray();
        for (JsonObject student : students) {
            list.add(mStore.studentJson(student, false));
        }
        return list;
    }

    /** model/MyClassData: teachers see every child of the class (unapproved ones too), parents the approved classmates. */
    private JsonElement myClass(JsonObject user, String classId) {
        boolean teacher = mStore.isTeacher(user);
        JsonObject result = new JsonObject();
        result.add("my_class_data", studentList(mStore.studentsOfClass(classId, !teacher)));
        result.addProperty("is_detail", teacher && mStore.school.get("is_detail").getAsBoolean());
        for (String flag : new String[]{"is_birthday_enable", "is_wish_by_others_enable", "is_invite_enable",
                "is_default_wish_message"}) {
            result.addProperty(flag, mStore.school.get(flag).getAsBoolean());
        }
        result.addProperty("default_wish_message", Store.str(mStore.school, "default_wish_message"));
        return result;
    }

    // ---- uploads

    private JsonElement updateProfileImage(Call c) {
        JsonObject user = user(c);
        Store.Upload upload = storeUpload(c);
        user.addProperty("profile_image", upload.name);
        JsonObject result = new JsonObject();
        result.addProperty("profile_image", upload.name);
        return result;
    }

    /** model/FileItem of the stored file (status left out: the app keeps its own). */
    private JsonElement recentUpload(Call c) {
        JsonObject user = user(c);
        String title = multipartFileName(c);
        Store.Upload upload = storeUpload(c);
        JsonObject item = new JsonObject();
        item.addProperty("_id", mStore.newId("file"));
        item.addProperty("path", upload.name);
        item.addProperty("title", title);
        item.addProperty("file_type", fileType(upload.name));
        JsonObject stored = item.deepCopy();
        stored.addProperty("user_id", Store.str(user, "_id"));
        mStore.recentUploads.add(stored);
        return item;
    }

    Store.Upload storeUpload(Call c) {
        byte[] data = multipartFile(c);
        String original = multipartFileName(c).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = mStore.newId("f") + "_" + (original.isEmpty() ? "file" : original);
        String type = URLConnection.guessContentTypeFromName(name);
        Store.Upload upload = new Store.Upload(name, type == null ? "application/octet-stream" : type, data);
        mStore.uploads.put(name, upload);
        return upload;
    }

    /** A file the app uploaded, or one of the school's menu images that ship with the seed (menu/). */
    Store.Upload storedFile(String name) {
        Store.Upload upload = mStore.uploads.get(name);
        if (upload == null && name.matches("menu-[a-z_-]+\\.png")) {
            try (InputStream in = SchoolServer.class.getResourceAsStream("/menu/" + name)) {
                if (in != null) {
                    upload = new Store.Upload(name, "image/png", in.readAllBytes());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (upload == null) {
            throw new ApiError(404, "No file named " + name);
        }
        return upload;
    }

    static String fileType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return "images";
        } else if (lower.endsWith(".mp3")) {
            return "audio";
        } else if (lower.endsWith(".mp4")) {
            return "video";
        }
        return "doc";
    }

    /** The header lines of the multipart part named "file". */
    private static String multipartFileName(Call c) {
        String head = new String(c.body, 0, partStart(c), StandardCharsets.ISO_8859_1);
        int at = head.lastIndexOf("filename=\"");
        if (at < 0) {
            return "";
        }
        int end = head.indexOf('"', at + 10);
        String name = head.substring(at + 10, end);
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] multipartFile(Call c) {
        int start = partStart(c);
        byte[] end = ("\r\n--" + boundary(c)).getBytes(StandardCharsets.ISO_8859_1);
        int stop = indexOf(c.body, end, start);
        if (stop < 0) {
            throw new ApiError(400, "The file part is not closed");
        }
        byte[] data = new byte[stop - start];
        System.arraycopy(c.body, start, data, 0, data.length);
        return data;
    }

    /** Where the content of the part named "file" begins. */
    private static int partStart(Call c) {
        byte[] marker = ("--" + boundary(c)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(c.body, marker, 0);
        while (at >= 0) {
            int headEnd = indexOf(c.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (headEnd < 0) {
                break;
            }
            String head = new String(c.body, at, headEnd - at, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"file\"")) {
                return headEnd + 4;
            }
            at = indexOf(c.body, marker, headEnd);
        }
        throw new ApiError(400, "No file was sent (multipart part \"file\")");
    }

    private static String boundary(Call c) {
        String type = c.contentType == null ? "" : c.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new ApiError(400, "Send the file as multipart/form-data");
        }
        String boundary = type.substring(at + 9).trim();
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        return boundary.replace("\"", "");
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- who is calling

    /** The mobile number of the account token sent, else 401. */
    String account(Call c) {
        Store.Ticket ticket = c.token == null ? null : mStore.tickets.get(c.token);
        if (ticket == null || ticket.login) {
            throw new ApiError(401, "Your session has expired, please log in again");
        }
        return ticket.mobile;
    }

    /** The teacher or student whose user token was sent, else 401. */
    JsonObject user(Call c) {
        JsonObject user = mStore.userByToken(c.token);
        if (user == null) {
            throw new ApiError(401, "Your session has expired, please log in again");
        }
        return user;
    }

    JsonObject teacher(Call c) {
        JsonObject user = user(c);
        if (!mStore.isTeacher(user)) {
            throw new ApiError(403, "Only teachers can do this");
        }
        return user;
    }

    /** The student whose user token was sent; 403 for a teacher. */
    JsonObject studentUser(Call c) {
        JsonObject user = user(c);
        if (mStore.isTeacher(user)) {
            throw new ApiError(403, "Only students can do this");
        }
        return user;
    }

    JsonObject student(String ssdId) {
        JsonObject student = mStore.studentBySsd(ssdId);
        if (student == null) {
            throw new ApiError(404, "No student with id " + ssdId);
        }
        return student;
    }

    String knownClass(String classId) {
        if (!"all".equals(classId) && mStore.classById(classId) == null) {
            throw new ApiError(404, "No class with id " + classId);
        }
        return classId;
    }
}
