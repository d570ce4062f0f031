// Stands in for the school server's challenge-of-the-day paths: teachers set a challenge for
// classes on a visible date, edit and delete it and read who accepted it; a student reads the
// challenge visible today for the child's class and accepts it.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Challenges implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /** {_id, question, visible_date (yyyy-MM-dd), teacher_id, class_id:[], created_at, updated_at, responses:[{student_id, time}]}. */
    private final JsonArray mChallenges = new JsonArray();

    Challenges(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        for (JsonObject seeded : Store.objects(store.section("challenge").getAsJsonArray("challenges"))) {
            JsonObject challenge = seeded.deepCopy();
            challenge.addProperty("visible_date", Store.day(challenge.remove("day").getAsInt()));
            challenge.addProperty("created_at", Store.now());
            challenge.addProperty("updated_at", Store.now());
            JsonArray responses = new JsonArray();
            for (JsonElement ssd : challenge.remove("accepted_by").getAsJsonArray()) {
                JsonObject response = new JsonObject();
                response.addProperty("student_id", Store.str(mServer.student(ssd.getAsString()), "_id"));
                response.addProperty("time", Store.now());
                responses.add(response);
            }
            challenge.add("responses", responses);
            mChallenges.add(challenge);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/v1/challenge-of-the-day/list/*/*/*/*")) {
            return list(c);
        } else if (c.is("POST", "/api/v1/challenge-of-the-day")) {
            JsonObject teacher = mServer.teacher(c);
            JsonObject challenge = new JsonObject();
            challenge.addProperty("_id", mStore.newId("ch"));
            challenge.addProperty("teacher_id", Store.str(teacher, "_id"));
            challenge.addProperty("created_at", Store.now());
            challenge.add("responses", new JsonArray());
            fill(challenge, c.json());
            mChallenges.add(challenge);
            return challengeJson(challenge);
        } else if (c.is("PUT", "/api/v1/challenge-of-the-day/response/*")) {
            return accept(c, c.param(0));
        } else if (c.is("PUT", "/api/v1/challenge-of-the-day/*")) {
            JsonObject challenge = own(c, c.param(0));
            fill(challenge, c.json());
            return challengeJson(challenge);
        } else if (c.is("DELETE", "/api/v1/challenge-of-the-day/*")) {
            mChallenges.remove(own(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("GET", "/api/v1/challenge-of-the-day/today")) {
            return today(c);
        } else if (c.is("GET", "/api/v1/challenge-of-the-day/response/*")) {
            mServer.user(c);
            return responses(challenge(c.param(0)), c.query.get("class_id"));
        }
        return null;
    }

    /** model/ChallengeList: recent (visible today or later, soonest first) or archive (newest first), one page. */
    private JsonElement list(SchoolServer.Call c) {
        mServer.teacher(c);
        String classId = mServer.knownClass(c.param(0));
        boolean archive = "archive".equals(c.param(1));
        if (!archive && !"recent".equals(c.param(1))) {
            throw new SchoolServer.ApiError(404, "No challenge list named " + c.param(1));
        }
        String today = Store.day(0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject challenge : Store.objects(mChallenges)) {
            boolean past = Store.str(challenge, "visible_date").compareTo(today) < 0;
            if (past == archive && ("all".equals(classId) || challenge.getAsJsonArray("class_id").contains(new JsonPrimitive(classId)))) {
                found.add(challenge);
            }
        }
        Comparator<JsonObject> byDate = new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Store.str(a, "visible_date").compareTo(Store.str(b, "visible_date"));
            }
        };
        Collections.sort(found, archive ? Collections.reverseOrder(byDate) : byDate);
        int start = Math.max(1, Integer.parseInt(c.param(2)));
        int end = Math.min(found.size() + 1, Integer.parseInt(c.param(3)));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(challengeJson(found.get(i - 1)));
        }
        JsonObject result = new JsonObject();
        result.add("challenges", page);
        result.addProperty("total", found.size());
        return result;
    }

    /** The question, visible date and classes posted by the form, each required. */
    private void fill(JsonObject challenge, JsonObject body) {
        String question = Store.str(body, "question").trim();
        if (question.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the challenge");
        }
        String date;
        try {
            date = LocalDate.parse(Store.str(body, "visible_date").trim()).toString();
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, "Please choose the date as yyyy-MM-dd");
        }
        JsonArray classes = new JsonArray();
        if (body.has("class_id") && body.get("class_id").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("class_id")) {
                if (mStore.classById(id.getAsString()) == null) {
                    throw new SchoolServer.ApiError(404, "No class with id " + id.getAsString());
                } else if (!classes.contains(id)) {
                    classes.add(id);
                }
            }
        }
        if (classes.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please choose a class");
        }
        challenge.addProperty("question", question);
        challenge.addProperty("visible_date", date);
        challenge.add("class_id", classes);
        challenge.addProperty("updated_at", Store.now());
    }

    private JsonObject challenge(String id) {
        JsonObject challenge = Store.find(mChallenges, id);
        if (challenge == null) {
            throw new SchoolServer.ApiError(404, "No challenge with id " + id);
        }
        return challenge;
    }

    /** A challenge that the caller set, or any for a school admin. */
    private JsonObject own(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject challenge = challenge(id);
        if (!mStore.isAdmin(teacher) && !Store.str(challenge, "teacher_id").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the teacher who set this challenge can change it");
        }
        return challenge;
    }

    /** model/ChallengeList.Challenges. */
    private JsonObject challengeJson(JsonObject challenge) {
        JsonObject json = challenge.deepCopy();
        JsonArray accepted = new JsonArray();
        for (JsonObject response : Store.objects(json.remove("responses").getAsJsonArray())) {
            accepted.add(Store.str(response, "student_id"));
        }
        json.add("response", accepted);
        json.addProperty("school_id", Store.str(mStore.school, "_id"));
        json.addProperty("session_year", Integer.parseInt(Store.str(mStore.school, "session_year").substring(0, 4)));
        json.addProperty("updated_by", Store.str(challenge, "teacher_id"));
        return json;
    }

    /** The student's challenge visible today, the latest set (model/ChallengeItem); {} when there is none. */
    private JsonElement today(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject found = null;
        for (JsonObject challenge : Store.objects(mChallenges)) {
            if (Store.str(challenge, "visible_date").equals(Store.day(0)) && forStudent(challenge, student)) {
                found = challenge;
            }
        }
        JsonObject item = new JsonObject();
        if (found != null) {
            item.addProperty("_id", Store.str(found, "_id"));
            item.addProperty("user_id", Store.str(student, "_id"));
            item.addProperty("question", Store.str(found, "question"));
            item.addProperty("date", Store.str(found, "visible_date"));
            item.addProperty("is_accepted", response(found, student) != null);
        }
        return item;
    }

    /** The student accepts a challenge of the child's class that is visible today; accepting again changes nothing. */
    private JsonElement accept(SchoolServer.Call c, String id) {
        JsonObject student = mServer.studentUser(c);
        JsonObject challenge = challenge(id);
        if (!forStudent(challenge, student)) {
            throw new SchoolServer.ApiError(403, "This challenge is not for your class");
        }
        if (!Store.str(challenge, "visible_date").equals(Store.day(0))) {
            throw new SchoolServer.ApiError(400, "Only today's challenge can be accepted");
        }
        if (response(challenge, student) == null) {
            JsonObject response = new JsonObject();
            response.addProperty("student_id", Store.str(student, "_id"));
            response.addProperty("time", Store.now());
            challenge.getAsJsonArray("responses").add(response);
        }
        return new JsonObject();
    }

    /** model/ReadByResponse per class of the challenge (only the class asked for, if any): who accepted, when. */
    private JsonElement responses(JsonObject challenge, String onlyClass) {
        JsonArray list = new JsonArray();
        for (JsonElement classId : challenge.getAsJsonArray("class_id")) {
            JsonObject schoolClass = mStore.classById(classId.getAsString());
            if (schoolClass == null || (onlyClass != null && !onlyClass.equals(classId.getAsString()))) {
                continue;
            }
            JsonArray readBy = new JsonArray();
            for (JsonObject student : mStore.studentsOfClass(classId.getAsString(), true)) {
                JsonObject response = response(challenge, student);
                if (response != null) {
                    readBy.add(mStore.readerJson(student, Store.str(response, "time")));
                }
            }
            list.add(mStore.readByJson(schoolClass, readBy));
        }
        return list;
    }

    private static boolean forStudent(JsonObject challenge, JsonObject student) {
        for (JsonElement id : challenge.getAsJsonArray("class_id")) {
            if (id.getAsString().equals(Store.str(student, "class_id"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject response(JsonObject challenge, JsonObject student) {
        for (JsonObject response : Store.objects(challenge.getAsJsonArray("responses"))) {
            if (Store.str(response, "student_id").equals(Store.str(student, "_id"))) {
                return response;
            }
        }
        return null;
    }
}
