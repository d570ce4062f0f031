// The enquiry paths of the stand-in school server: a parent (acting as a child) asks, edits and
// deletes questions to the child's class; the class's teachers and the school admin answer them,
// for the asker alone or for every parent of the class. Starts from the seed's "enquiry" section.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Keeps enquiries in memory as a JSON array seeded from the store's "enquiry" section, turning
 * each seed's days_ago into a created_at date, plus an answer date one day later when replied_by
 * is set. route matches method and path: GET lists, POST asks, PUT on an id edits the question
 * until it has been answered, DELETE removes it, and PUT on the reply path answers it; any other
 * call gives null. Editing and deleting go through own, which lets only the asking parent act.
 * Replies go through mayAnswer, which admits the admin, the class teacher or a teacher of the
 * class. Every enquiry returned is rebuilt by json, which expands parent_id and replied_by into
 * person objects.
 */
class Enquiries implements SchoolServer.Module {
    private final SchoolServer mServer;
    private final Store mStore;
    /** {_id, class_id, parent_id, question, created_at[, reply, replied_by, answer_updated_at], is_visible_to_all}, oldest first. */
    private final JsonArray mEnquiries = new JsonArray();

    Enquiries(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("enquiry");
        if (seed.has("enquiries")) {
            for (JsonObject item : Store.objects(seed.getAsJsonArray("enquiries"))) {
                JsonObject enquiry = item.deepCopy();
                enquiry.remove("days_ago");
                enquiry.addProperty("created_at", Store.day(-item.get("days_ago").getAsInt()) + "T09:00:00.000Z");
                if (enquiry.has("replied_by")) {
                    enquiry.addProperty("answer_updated_at", Store.day(1 - item.get("days_ago").getAsInt()) + "T09:00:00.000Z");
                }
                mEnquiries.add(enquiry);
            }
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/enquiry")) {
            return list(c);
        } else if (c.is("POST", "/api/enquiry")) {
            return ask(c);
        } else if (c.is("PUT", "/api/enquiry/*")) {
            JsonObject enquiry = own(c, c.param(0));
            if (enquiry.has("replied_by")) {
                throw new SchoolServer.ApiError(400, "This enquiry has been answered and can no longer be changed");
            }
            enquiry.addProperty("question", question(c));
            return json(enquiry);
        } else if (c.is("DELETE", "/api/enquiry/*")) {
            mEnquiries.remove(own(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("PUT", "/api/enquiry/*/reply")) {
            return reply(c, c.param(0));
        }
        return null;
    }

    /** A teacher: the enquiries of the class asked for ("all": of every class) that the teacher may answer; a parent: the child's own and the class's answers visible to all. */
    private JsonElement list(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        String classId = c.query.get("class_id");
        if (mStore.isTeacher(user)) {
            if (classId == null) {
                throw new SchoolServer.ApiError(400, "Please choose a class");
            }
            mServer.knownClass(classId);
        }
        JsonArray shown = new JsonArray();
        List<JsonObject> all = Store.objects(mEnquiries);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject enquiry = all.get(i);
            String of = Store.str(enquiry, "class_id");
            boolean show;
            if (mStore.isTeacher(user)) {
                show = ("all".equals(classId) || of.equals(classId)) && mayAnswer(user, of);
            } else {
                show = Store.str(enquiry, "parent_id").equals(Store.str(user, "_id"))
                        || (of.equals(Store.str(user, "class_id")) && enquiry.has("replied_by")
                        && enquiry.get("is_visible_to_all").getAsBoolean());
            }
            if (show) {
                shown.add(json(enquiry));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", shown.size());
        result.add("enquiry", shown);
        return result;
    }

    /** A parent's question goes to the child's class; its class teacher is told. */
    private JsonElement ask(SchoolServer.Call c) {
        JsonObject child = mServer.user(c);
        if (mStore.isTeacher(child)) {
            throw new SchoolServer.ApiError(403, "Only parents can ask an enquiry");
        }
        JsonObject enquiry = new JsonObject();
        enquiry.addProperty("_id", mStore.newId("enq"));
        enquiry.addProperty("class_id", Store.str(child, "class_id"));
        enquiry.addProperty("parent_id", Store.str(child, "_id"));
        enquiry.addProperty("question", question(c));
        enquiry.addProperty("created_at", Store.now());
        enquiry.addProperty("is_visible_to_all", false);
        mEnquiries.add(enquiry);
        JsonObject schoolClass = mStore.classById(Store.str(child, "class_id"));
        if (schoolClass != null && !Store.str(schoolClass, "class_teacher_id").isEmpty()) {
            mStore.notifyTeacher(Store.str(schoolClass, "class_teacher_id"), "New enquiry",
                    Store.str(child, "first_name") + "'s parent asks: " + Store.str(enquiry, "question"));
        }
        return json(enquiry);
    }

    private JsonElement reply(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject enquiry = enquiry(id);
        if (!mayAnswer(teacher, Store.str(enquiry, "class_id"))) {
            throw new SchoolServer.ApiError(403, "Only the class's teachers can answer this enquiry");
        }
        JsonObject body = c.json();
        String reply = Store.str(body, "reply").trim();
        if (reply.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please write your reply");
        }
        enquiry.addProperty("reply", reply);
        enquiry.addProperty("replied_by", Store.str(teacher, "_id"));
        enquiry.addProperty("answer_updated_at", Store.now());
        enquiry.addProperty("is_visible_to_all", body.has("is_visible_to_all") && body.get("is_visible_to_all").getAsBoolean());
        return json(enquiry);
    }

    private boolean mayAnswer(JsonObject teacher, String classId) {
        JsonObject schoolClass = mStore.classById(classId);
        return mStore.isAdmin(teacher) || (schoolClass != null && mStore.isClassTeacher(teacher, schoolClass))
                || mStore.teaching(teacher, classId) != null;
    }

    private static String question(SchoolServer.Call c) {
        String question = Store.str(c.json(), "question").trim();
        if (question.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please write your question");
        }
        return question;
    }

    private JsonObject enquiry(String id) {
        JsonObject enquiry = Store.find(mEnquiries, id);
        if (enquiry == null) {
            throw new SchoolServer.ApiError(404, "No enquiry with id " + id);
        }
        return enquiry;
    }

    /** The enquiry, when it was asked for the child whose token was sent. */
    private JsonObject own(SchoolServer.Call c, String id) {
        JsonObject user = mServer.user(c);
        JsonObject enquiry = enquiry(id);
        if (!Store.str(enquiry, "parent_id").equals(Store.str(user, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the parent who asked can change this enquiry");
        }
        return enquiry;
    }

    /** model/Enquiry.EnquiryData; teacher_id and replied_by are the teacher who answered. */
    private JsonObject json(JsonObject enquiry) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "question", "created_at", "reply", "answer_updated_at"}) {
            Store.putIfSet(json, key, Store.str(enquiry, key));
        }
        json.addProperty("is_visible_to_all", enquiry.get("is_visible_to_all").getAsBoolean());
        json.add("parent_id", mStore.personJson(mStore.userById(Store.str(enquiry, "parent_id"))));
        if (enquiry.has("replied_by")) {
            JsonObject teacher = mStore.personJson(mStore.userById(Store.str(enquiry, "replied_by")));
            json.add("teacher_id", teacher);
            json.add("replied_by", teacher);
        }
        return json;
    }
}
