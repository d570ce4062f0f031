// Stands in for the school's server: the self-study paths. Lessons of a class and subject, each with
// its questions (type "1" one right option, "2" several, "3" a typed answer) and their points; the
// points a student has synced; random practice questions from chosen lessons; and the question
// forum of a class and subject: questions, answers, likes and dislikes, each kept with its author.
// Seed: the "self_study" section, dates as day offsets from today.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SelfStudy implements SchoolServer.Module {

    /** The most questions a practice round draws from the chosen lessons. */
    private static final int PRACTICE_SIZE = 10;

    private final SchoolServer mServer;
    private final Store mStore;
    /** {_id, class_id, subject_id, title, description, content, questions: [{type, question, options?, points, answers}]} in order. */
    private final JsonArray mLessons;
    /** {_id, class_id, subject_id, question_title, question_desc, user (student id), created_at, likes: [ids], dislikes: [ids], answers: [{_id, answer, user, created_at}]} */
    private final JsonArray mQuestions = new JsonArray();
    /** The points each student (by session detail id) has synced. */
    private final Map<String, Integer> mPoints = new HashMap<>();

    SelfStudy(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("self_study");
        mLessons = seed.has("lessons") ? seed.getAsJsonArray("lessons") : new JsonArray();
        for (JsonObject question : Store.objects(seed.has("questions") ? seed.getAsJsonArray("questions") : new JsonArray())) {
            question.addProperty("created_at", date(question.remove("day").getAsInt()));
            for (JsonObject answer : Store.objects(question.getAsJsonArray("answers"))) {
                answer.addProperty("created_at", date(answer.remove("day").getAsInt()));
            }
            mQuestions.add(question);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/search-self-study/*")) {
            return subjects(c, c.param(0));
        } else if (c.is("GET", "/api/search-self-study/*/*")) {
            mServer.studentUser(c);
            JsonArray list = new JsonArray();
            for (JsonObject lesson : lessons(mServer.knownClass(c.param(0)), subject(c.param(1)))) {
                list.add(lessonJson(lesson));
            }
            return list;
        } else if (c.is("GET", "/api/search-self-study-first/*/*")) {
            mServer.studentUser(c);
            List<JsonObject> lessons = lessons(mServer.knownClass(c.param(0)), subject(c.param(1)));
            JsonObject first = new JsonObject();
            if (!lessons.isEmpty()) {
                first.addProperty("_id", Store.str(lessons.get(0), "_id"));
            }
            return first;
        } else if (c.is("GET", "/api/self-study/*")) {
            mServer.studentUser(c);
            return lessonJson(lesson(c.param(0)));
        } else if (c.is("GET", "/api/self-study/*/question")) {
            mServer.studentUser(c);
            JsonObject questions = new JsonObject();
            questions.add("questions", lesson(c.param(0)).get("questions").deepCopy());
            return questions;
        } else if (c.is("POST", "/api/self-study-random-questions")) {
            return randomQuestions(c);
        } else if (c.is("POST", "/api/self-study-sync-points")) {
            return syncPoints(c);
        } else if (c.is("GET", "/api/self-study-ask-a-question/question/list/*/*/*/*")) {
            return questionList(c);
        } else if (c.is("POST", "/api/self-study-ask-a-question/question")) {
            return saveQuestion(c, null);
        } else if (c.is("PUT", "/api/self-study-ask-a-question/*")) {
            return saveQuestion(c, ownQuestion(c, c.param(0)));
        } else if (c.is("DELETE", "/api/self-study-ask-a-question/question/*")) {
            mQuestions.remove(ownQuestion(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("GET", "/api/self-study-ask-a-question/question/*/*/*")) {
            return questionWithAnswers(c);
        } else if (c.is("POST", "/api/self-study-ask-a-question/answer")) {
            return saveAnswer(c);
        } else if (c.is("DELETE", "/api/self-study-ask-a-question/answer/*")) {
            return deleteAnswer(c, c.param(0));
        } else if (c.is("POST", "/api/self-study-ask-a-question/question-like-dislike")) {
            return likeOrDislike(c);
        }
        return null;
    }

    // ---- lessons and points

    /** The class's subjects that have lessons, in the order of the school's subjects. */
    private JsonElement subjects(SchoolServer.Call c, String classId) {
        mServer.studentUser(c);
        mServer.knownClass(classId);
        JsonArray list = new JsonArray();
        for (JsonObject subject : Store.objects(mStore.subjects)) {
            if (!lessons(classId, Store.str(subject, "_id")).isEmpty()) {
                list.add(subject.deepCopy());
            }
        }
        return list;
    }

    private List<JsonObject> lessons(String classId, String subjectId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject lesson : Store.objects(mLessons)) {
            if (Store.str(lesson, "class_id").equals(classId) && Store.str(lesson, "subject_id").equals(subjectId)) {
                list.add(lesson);
            }
        }
        return list;
    }

    /** model/SelfStudy: the lesson with its question count and points, its subject and the lesson after it. */
    private JsonObject lessonJson(JsonObject lesson) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "title", "description", "content"}) {
            json.addProperty(key, Store.str(lesson, key));
        }
        JsonArray questions = lesson.getAsJsonArray("questions");
        int points = 0;
        for (JsonObject question : Store.objects(questions)) {
            points += question.get("points").getAsInt();
        }
        json.addProperty("totalQuestions", questions.size());
        json.addProperty("totalPoints", points);
        json.add("subject", Store.find(mStore.subjects, Store.str(lesson, "subject_id")).deepCopy());
        List<JsonObject> siblings = lessons(Store.str(lesson, "class_id"), Store.str(lesson, "subject_id"));
        int index = siblings.indexOf(lesson);
        if (index + 1 < siblings.size()) {
            json.addProperty("next_self_study_id", Store.str(siblings.get(index + 1), "_id"));
        }
        return json;
    }

    /** Questions of the chosen lessons, shuffled, at most PRACTICE_SIZE. */
    private JsonElement randomQuestions(SchoolServer.Call c) {
        mServer.studentUser(c);
        JsonObject body = c.json();
        JsonArray ids = body.has("selfStudies") && body.get("selfStudies").isJsonArray()
                ? body.getAsJsonArray("selfStudies") : new JsonArray();
        if (ids.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please choose at least one lesson");
        }
        List<JsonElement> pool = new ArrayList<>();
        for (JsonElement id : ids) {
            for (JsonElement question : lesson(id.getAsString()).getAsJsonArray("questions")) {
                pool.add(question.deepCopy());
            }
        }
        Collections.shuffle(pool);
        JsonArray list = new JsonArray();
        for (JsonElement question : pool.subList(0, Math.min(PRACTICE_SIZE, pool.size()))) {
            list.add(question);
        }
        return list;
    }

    /** Keeps the student's total points as the app sends it and answers with what is kept. */
    private JsonElement syncPoints(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject body = c.json();
        if (!body.has("points") || !body.get("points").isJsonPrimitive() || !body.getAsJsonPrimitive("points").isNumber()
                || body.get("points").getAsInt() < 0) {
            throw new SchoolServer.ApiError(400, "Points must be a number of zero or more");
        }
        String ssdId = Store.str(student, "student_session_detail_id");
        mPoints.put(ssdId, body.get("points").getAsInt());
        JsonObject json = new JsonObject();
        json.addProperty("points", mPoints.get(ssdId));
        return json;
    }

    // ---- the question forum

    /** The class and subject's questions, newest first, from position start to end (1-based, both included). */
    private JsonElement questionList(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        String classId = mServer.knownClass(c.param(0));
        String subjectId = subject(c.param(1));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject question : Store.objects(mQuestions)) {
            if (has(question, "class_id", classId) && has(question, "subject_id", subjectId)) {
                matching.add(question);
            }
        }
        Collections.reverse(matching);
        JsonArray list = new JsonArray();
        for (JsonObject question : page(matching, c.param(2), c.param(3))) {
            list.add(questionJson(question, student));
        }
        JsonObject json = new JsonObject();
        json.add("questions", list);
        json.addProperty("total", matching.size());
        return json;
    }

    /** Asks a question (question null) or edits one; the class and subject come as one-element arrays. */
    private JsonElement saveQuestion(SchoolServer.Call c, JsonObject question) {
        JsonObject student = mServer.studentUser(c);
        JsonObject body = c.json();
        String title = Store.str(body, "question_title").trim();
        String description = Store.str(body, "question_desc").trim();
        if (title.isEmpty() || description.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the question and its description");
        }
        if (question == null) {
            JsonArray classes = ids(body, "class_id");
            JsonArray subjects = ids(body, "subject_id");
            for (JsonElement id : classes) {
                mServer.knownClass(id.getAsString());
            }
            for (JsonElement id : subjects) {
                subject(id.getAsString());
            }
            question = new JsonObject();
            question.addProperty("_id", mStore.newId("ssq"));
            question.add("class_id", classes);
            question.add("subject_id", subjects);
            question.addProperty("user", Store.str(student, "_id"));
            question.addProperty("created_at", Store.now());
            question.add("likes", new JsonArray());
            question.add("dislikes", new JsonArray());
            question.add("answers", new JsonArray());
            mQuestions.add(question);
        }
        question.addProperty("question_title", title);
        question.addProperty("question_desc", description);
        return questionJson(question, student);
    }

    /** The question with its answers from position start to end (1-based, both included); total counts all answers. */
    private JsonElement questionWithAnswers(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject question = question(c.param(0));
        JsonObject shown = questionJson(question, student);
        JsonArray answers = new JsonArray();
        for (JsonObject answer : page(Store.objects(question.getAsJsonArray("answers")), c.param(1), c.param(2))) {
            JsonObject json = new JsonObject();
            json.addProperty("_id", Store.str(answer, "_id"));
            json.addProperty("answer", Store.str(answer, "answer"));
            json.addProperty("created_at", Store.str(answer, "created_at"));
            json.add("user_id", author(Store.str(answer, "user")));
            answers.add(json);
        }
        shown.add("answers", answers);
        JsonObject json = new JsonObject();
        json.add("questions", shown);
        json.addProperty("total", question.getAsJsonArray("answers").size());
        return json;
    }

    /** Answers a question, or edits one's own answer when answer_id is sent. */
    private JsonElement saveAnswer(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject body = c.json();
        JsonObject question = question(Store.str(body, "ques_id"));
        String text = Store.str(body, "answer").trim();
        if (text.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter your answer");
        }
        JsonObject answer;
        if (body.has("answer_id")) {
            answer = ownAnswer(student, question, Store.str(body, "answer_id"));
        } else {
            answer = new JsonObject();
            answer.addProperty("_id", mStore.newId("ssa"));
            answer.addProperty("user", Store.str(student, "_id"));
            answer.addProperty("created_at", Store.now());
            question.getAsJsonArray("answers").add(answer);
        }
        answer.addProperty("answer", text);
        return answer.deepCopy();
    }

    private JsonElement deleteAnswer(SchoolServer.Call c, String answerId) {
        JsonObject student = mServer.studentUser(c);
        JsonObject question = question(c.query.containsKey("question_id") ? c.query.get("question_id") : "");
        question.getAsJsonArray("answers").remove(ownAnswer(student, question, answerId));
        return new JsonObject();
    }

    /** A like takes back the student's dislike of the question, and a dislike the like. */
    private JsonElement likeOrDislike(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject body = c.json();
        JsonObject question = question(Store.str(body, "question_id"));
        String type = Store.str(body, "type");
        if (!type.equals("like") && !type.equals("dislike")) {
            throw new SchoolServer.ApiError(400, "Type must be like or dislike");
        }
        JsonElement id = new JsonPrimitive(Store.str(student, "_id"));
        JsonArray chosen = question.getAsJsonArray(type.equals("like") ? "likes" : "dislikes");
        question.getAsJsonArray(type.equals("like") ? "dislikes" : "likes").remove(id);
        if (!chosen.contains(id)) {
            chosen.add(id);
        }
        return questionJson(question, student);
    }

    /** model/SelfStudyAskQuestionList.Question as the given student sees it (their own like or dislike). */
    private JsonObject questionJson(JsonObject question, JsonObject student) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "question_title", "question_desc", "created_at"}) {
            json.addProperty(key, Store.str(question, key));
        }
        json.addProperty("answer_count", question.getAsJsonArray("answers").size());
        JsonElement me = new JsonPrimitive(Store.str(student, "_id"));
        JsonObject likes = new JsonObject();
        likes.addProperty("count", question.getAsJsonArray("likes").size());
        likes.addProperty("my_likes", question.getAsJsonArray("likes").contains(me));
        json.add("likes", likes);
        JsonObject dislikes = new JsonObject();
        dislikes.addProperty("count", question.getAsJsonArray("dislikes").size());
        dislikes.addProperty("my_dislikes", question.getAsJsonArray("dislikes").contains(me));
        json.add("dislikes", dislikes);
        json.add("user_id", author(Store.str(question, "user")));
        return json;
    }

    /** The user_id object of a question or answer: the student who wrote it. */
    private JsonObject author(String studentId) {
        JsonObject user = mStore.userById(studentId);
        JsonObject json = new JsonObject();
        json.addProperty("_id", studentId);
        for (String key : new String[]{"first_name", "middle_name", "last_name", "profile_image"}) {
            json.addProperty(key, user == null ? "" : Store.str(user, key));
        }
        return json;
    }

    // ---- lookups

    /** The object with this id in the array, else 404 naming what was looked for. */
    private static JsonObject known(JsonArray array, String id, String what) {
        JsonObject found = Store.find(array, id);
        if (found == null) {
            throw new SchoolServer.ApiError(404, "No " + what + " with id " + id);
        }
        return found;
    }

    private String subject(String id) {
        return Store.str(known(mStore.subjects, id, "subject"), "_id");
    }

    private JsonObject lesson(String id) {
        return known(mLessons, id, "lesson");
    }

    private JsonObject question(String id) {
        return known(mQuestions, id, "question");
    }

    private JsonObject ownQuestion(SchoolServer.Call c, String id) {
        JsonObject question = question(id);
        if (!Store.str(question, "user").equals(Store.str(mServer.studentUser(c), "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the student who asked it can change this question");
        }
        return question;
    }

    private JsonObject ownAnswer(JsonObject student, JsonObject question, String id) {
        JsonObject answer = known(question.getAsJsonArray("answers"), id, "answer");
        if (!Store.str(answer, "user").equals(Store.str(student, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the student who wrote it can change this answer");
        }
        return answer;
    }

    private static JsonArray ids(JsonObject body, String key) {
        JsonArray ids = body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
        if (ids.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please choose the " + key.replace("_id", ""));
        }
        return ids;
    }

    private static boolean has(JsonObject question, String key, String id) {
        return question.getAsJsonArray(key).contains(new JsonPrimitive(id));
    }

    /** Items start to end of the list, counted from 1, both included. */
    private static <T> List<T> page(List<T> list, String start, String end) {
        int from;
        int to;
        try {
            from = Math.max(1, Integer.parseInt(start));
            to = Integer.parseInt(end);
        } catch (NumberFormatException e) {
            throw new SchoolServer.ApiError(400, "The range must be numbers");
        }
        return from > Math.min(to, list.size()) ? new ArrayList<T>() : list.subList(from - 1, Math.min(to, list.size()));
    }

    private static String date(int offset) {
        return Store.day(offset) + "T10:00:00.000+0000";
    }
}
