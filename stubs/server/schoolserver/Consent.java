// Stands in for the school server's parent consent paths: the consents teachers and school admins
// ask of the parents of one or more classes, the parents' answers, and the answers gathered per
// option. Starts from the seed's "consent" section; keeps what the app posts in memory.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Consent implements SchoolServer.Module {

    private final SchoolServer mServer;
    private final Store mStore;
    /** model/ParentConsent as stored (visible_date as yyyy-MM-dd), newest last. */
    private final JsonArray mConsents = new JsonArray();
    /** One answer per child and consent: {_id, parent_consent_id, student_id, is_accept, response_options}. */
    private final JsonArray mResponses = new JsonArray();

    Consent(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("consent");
        if (seed.has("consents")) {
            for (JsonObject item : Store.objects(seed.getAsJsonArray("consents"))) {
                JsonObject consent = item.deepCopy();
                consent.addProperty("visible_date", Store.day(consent.remove("visible_offset").getAsInt()));
                consent.addProperty("created_at", Store.now());
                mConsents.add(consent);
            }
        }
        if (seed.has("responses")) {
            mResponses.addAll(seed.getAsJsonArray("responses").deepCopy());
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/parent-consent/*")) {
            return parentList(c, c.param(0));
        } else if (c.is("GET", "/api/parent-consent/*/*")) {
            mServer.teacher(c);
            return teacherList(mServer.knownClass(c.param(0)), c.param(1));
        } else if (c.is("POST", "/api/parent-consent")) {
            return create(c);
        } else if (c.is("PUT", "/api/parent-consent/*")) {
            return update(c, c.param(0));
        } else if (c.is("DELETE", "/api/parent-consent/*")) {
            return delete(c, c.param(0));
        } else if (c.is("POST", "/api/parent-consent-response")) {
            return respond(c);
        } else if (c.is("GET", "/api/v1/parent-consent-response/*")) {
            return responses(c, c.param(0));
        }
        return null;
    }

    // ---- lists

    /** Recent: still visible today or later; archive: the visible date has passed. */
    private static boolean inList(JsonObject consent, String type) {
        boolean recent = Store.str(consent, "visible_date").compareTo(Store.day(0)) >= 0;
        if ("recent".equals(type)) {
            return recent;
        } else if ("archive".equals(type)) {
            return !recent;
        }
        throw new SchoolServer.ApiError(404, "No consent list named " + type);
    }

    private static boolean forClass(JsonObject consent, String classId) {
        return "all".equals(classId) || consent.getAsJsonArray("class_id").contains(new JsonPrimitive(classId));
    }

    /** A parent's list for the child logged in as: each consent with the child's own answer ({} when none). */
    private JsonElement parentList(SchoolServer.Call c, String type) {
        JsonObject student = student(c);
        JsonArray list = new JsonArray();
        for (JsonObject consent : newestFirst()) {
            if (forClass(consent, Store.str(student, "class_id")) && inList(consent, type)) {
                JsonObject json = consent.deepCopy();
                JsonObject answer = answerOf(consent, student);
                json.add("response", answer == null ? new JsonObject() : answer.deepCopy());
                list.add(json);
            }
        }
        return list;
    }

    /** A teacher's list for a class ("all": the whole school); editable while no parent has answered. */
    private JsonElement teacherList(String classId, String type) {
        JsonArray list = new JsonArray();
        for (JsonObject consent : newestFirst()) {
            if (forClass(consent, classId) && inList(consent, type)) {
                JsonObject json = consent.deepCopy();
                json.addProperty("is_editable", answers(consent).isEmpty());
                list.add(json);
            }
        }
        return list;
    }

    private List<JsonObject> newestFirst() {
        List<JsonObject> list = Store.objects(mConsents);
        Collections.reverse(list);
        return list;
    }

    // ---- create, edit, delete

    private JsonElement create(SchoolServer.Call c) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject body = c.json();
        JsonArray classIds = body.has("class_id") && body.get("class_id").isJsonArray()
                ? body.getAsJsonArray("class_id") : new JsonArray();
        if (classIds.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please select at least one class");
        }
        List<JsonObject> allowed = mStore.isAdmin(teacher) ? Store.objects(mStore.classes) : mStore.classesOfTeacher(teacher);
        for (JsonElement id : classIds) {
            JsonObject schoolClass = mStore.classById(id.getAsString());
            if (schoolClass == null) {
                throw new SchoolServer.ApiError(404, "No class with id " + id.getAsString());
            } else if (!allowed.contains(schoolClass)) {
                throw new SchoolServer.ApiError(403, "You do not teach class " + Store.str(schoolClass, "class_name")
                        + " " + Store.str(schoolClass, "section_name"));
            }
        }
        JsonObject consent = new JsonObject();
        consent.addProperty("_id", mStore.newId("pc"));
        consent.addProperty("teacher_id", Store.str(teacher, "_id"));
        consent.add("class_id", classIds.deepCopy());
        consent.addProperty("notification_label", Store.str(body, "notification_label"));
        consent.addProperty("created_at", Store.now());
        consent.addProperty("is_active", true);
        fill(consent, body);
        mConsents.add(consent);
        return consent.deepCopy();
    }

    private JsonElement update(SchoolServer.Call c, String id) {
        JsonObject consent = owned(c, id);
        if (!answers(consent).isEmpty()) {
            throw new SchoolServer.ApiError(400, "Parents have already answered this consent, so it can no longer be changed");
        }
        fill(consent, c.json());
        return consent.deepCopy();
    }

    private JsonElement delete(SchoolServer.Call c, String id) {
        JsonObject consent = owned(c, id);
        mConsents.remove(consent);
        for (JsonObject answer : answers(consent)) {
            mResponses.remove(answer);
        }
        return new JsonObject();
    }

    /** The fields the form sends, checked as the form checks them. */
    private static void fill(JsonObject consent, JsonObject body) {
        String title = Store.str(body, "title").trim();
        if (title.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the title");
        }
        boolean limit = flag(body, "wants_to_set_limit");
        int number = body.has("wants_number_of_response") ? body.get("wants_number_of_response").getAsInt() : 0;
        if (limit && number <= 0) {
            throw new SchoolServer.ApiError(400, "Please enter the number of responses");
        }
        String date = Store.str(body, "visible_date");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new SchoolServer.ApiError(400, "The visible date must be yyyy-MM-dd");
        }
        JsonArray options = new JsonArray();
        if (body.has("options") && body.get("options").isJsonArray()) {
            for (JsonElement option : body.getAsJsonArray("options")) {
                if (!option.getAsString().trim().isEmpty()) {
                    options.add(option.getAsString().trim());
                }
            }
        }
        consent.addProperty("title", title);
        consent.addProperty("description", Store.str(body, "description").trim());
        consent.addProperty("visible_date", date);
        consent.addProperty("wants_to_set_limit", limit);
        consent.addProperty("wants_number_of_response", limit ? number : 0);
        consent.addProperty("is_single_choice", flag(body, "is_single_choice"));
        consent.add("options", options);
        consent.addProperty("terms_and_conditions", Store.str(body, "terms_and_conditions").trim());
    }

    private static boolean flag(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /** A consent that the calling teacher may change: its own, or any for a school admin. */
    private JsonObject owned(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject consent = consent(id);
        if (!mStore.isAdmin(teacher) && !Store.str(consent, "teacher_id").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the teacher who asked for this consent can change it");
        }
        return consent;
    }

    private JsonObject consent(String id) {
        JsonObject consent = Store.find(mConsents, id);
        if (consent == null) {
            throw new SchoolServer.ApiError(404, "No parent consent with id " + id);
        }
        return consent;
    }

    // ---- a parent's answer

    private JsonObject student(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        if (mStore.isTeacher(user)) {
            throw new SchoolServer.ApiError(403, "Only parents can do this");
        }
        return user;
    }

    /** Accept (with the chosen options) or decline; a new answer replaces the child's earlier one. */
    private JsonElement respond(SchoolServer.Call c) {
        JsonObject student = student(c);
        JsonObject body = c.json();
        JsonObject consent = consent(Store.str(body, "parent_consent_id"));
        if (!forClass(consent, Store.str(student, "class_id"))) {
            throw new SchoolServer.ApiError(404, "No parent consent with id " + Store.str(consent, "_id"));
        } else if (!inList(consent, "recent")) {
            throw new SchoolServer.ApiError(400, "This consent is closed");
        } else if (!body.has("is_accept") || !body.get("is_accept").isJsonPrimitive()
                || !body.getAsJsonPrimitive("is_accept").isBoolean()) {
            throw new SchoolServer.ApiError(400, "Please accept or decline first");
        }
        boolean accept = body.get("is_accept").getAsBoolean();
        JsonArray chosen = new JsonArray();
        if (accept) {
            JsonArray options = consent.getAsJsonArray("options");
            JsonArray sent = body.has("response_options") ? body.getAsJsonArray("response_options") : new JsonArray();
            for (JsonElement option : sent) {
                if (!options.contains(option)) {
                    throw new SchoolServer.ApiError(400, "No such choice: " + option.getAsString());
                }
                chosen.add(option.getAsString());
            }
            if (options.size() > 0 && chosen.size() == 0) {
                throw new SchoolServer.ApiError(400, "Please select at least one choice");
            } else if (consent.get("is_single_choice").getAsBoolean() && chosen.size() > 1) {
                throw new SchoolServer.ApiError(400, "Only one choice may be selected");
            }
            if (consent.get("wants_to_set_limit").getAsBoolean()) {
                int taken = 0;
                for (JsonObject answer : answers(consent)) {
                    if (answer.get("is_accept").getAsBoolean() && !Store.str(answer, "student_id").equals(Store.str(student, "_id"))) {
                        taken++;
                    }
                }
                int limit = consent.get("wants_number_of_response").getAsInt();
                if (taken >= limit) {
                    throw new SchoolServer.ApiError(400, "Sorry, no more parents can accept: the limit of " + limit + " has been reached");
                }
            }
        }
        JsonObject answer = answerOf(consent, student);
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("_id", mStore.newId("pcr"));
            answer.addProperty("parent_consent_id", Store.str(consent, "_id"));
            answer.addProperty("student_id", Store.str(student, "_id"));
            mResponses.add(answer);
        }
        answer.addProperty("is_accept", accept);
        answer.add("response_options", chosen);
        return answer.deepCopy();
    }

    private List<JsonObject> answers(JsonObject consent) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject answer : Store.objects(mResponses)) {
            if (Store.str(answer, "parent_consent_id").equals(Store.str(consent, "_id"))) {
                list.add(answer);
            }
        }
        return list;
    }

    private JsonObject answerOf(JsonObject consent, JsonObject student) {
        for (JsonObject answer : answers(consent)) {
            if (Store.str(answer, "student_id").equals(Store.str(student, "_id"))) {
                return answer;
            }
        }
        return null;
    }

    // ---- the answers gathered

    /**
     * model/ParentConsentResponse list: "Accept" with each option (one nameless entry when the
     * consent has none) and "reject", each with its children grouped by class; class_id narrows
     * it to one class (a teacher), none gives every class of the consent (a school admin).
     */
    private JsonElement responses(SchoolServer.Call c, String id) {
        mServer.teacher(c);
        JsonObject consent = consent(id);
        String classId = c.query.containsKey("class_id") ? mServer.knownClass(c.query.get("class_id")) : "all";
        JsonArray accept = new JsonArray();
        List<String> options = new ArrayList<>();
        for (JsonElement option : consent.getAsJsonArray("options")) {
            options.add(option.getAsString());
        }
        if (options.isEmpty()) {
            options.add("");
        }
        for (String option : options) {
            accept.add(group(option, consent, classId, true));
        }
        JsonArray reject = new JsonArray();
        reject.add(group("", consent, classId, false));
        JsonArray result = new JsonArray();
        result.add(type("Accept", accept));
        result.add(type("reject", reject));
        return result;
    }

    private static JsonObject type(String name, JsonArray response) {
        JsonObject json = new JsonObject();
        json.addProperty("response_type", name);
        json.add("response", response);
        return json;
    }

    /** {option_name, response_data:[{class_id:SchoolClass, student:[Student]}]}, classes with no such answer left out. */
    private JsonObject group(String option, JsonObject consent, String classId, boolean accepted) {
        JsonArray data = new JsonArray();
        for (JsonElement id : consent.getAsJsonArray("class_id")) {
            JsonObject schoolClass = mStore.classById(id.getAsString());
            if (schoolClass == null || !("all".equals(classId) || classId.equals(id.getAsString()))) {
                continue;
            }
            JsonArray students = new JsonArray();
            for (JsonObject answer : answers(consent)) {
                JsonObject student = mStore.userById(Store.str(answer, "student_id"));
                boolean chose = option.isEmpty() || answer.getAsJsonArray("response_options").contains(new JsonPrimitive(option));
                if (student != null && Store.str(student, "class_id").equals(id.getAsString())
                        && answer.get("is_accept").getAsBoolean() == accepted && (!accepted || chose)) {
                    students.add(mStore.studentJson(student, false));
                }
            }
            if (students.size() > 0) {
                JsonObject entry = new JsonObject();
                entry.add("class_id", mStore.classJson(schoolClass, null));
                entry.add("student", students);
                data.add(entry);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("option_name", option);
        json.add("response_data", data);
        return json;
    }
}
