// Stands in for the school's server: the daily quiz paths. Teachers keep quizzes of a class (name,
// start and end date, rules) and one question a date within them; a student gets the question
// dated today with its quiz's rules and the lifelines used, answers it once, and sees past answers;
// results are scored from the answers kept. Seed: the "quiz" section, days as offsets from today.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

class Quizzes implements SchoolServer.Module {

    private static final String[] LETTERS = {"a", "b", "c", "d"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final SchoolServer mServer;
    private final Store mStore;
    /** The school's default rules of a quiz ({name, sequence}). */
    private final JsonArray mRules;
    /** {_id, quiz_name, start, end (yyyy-MM-dd), class_id: [...], quiz_rules: [...]} */
    private final JsonArray mQuizzes = new JsonArray();
    /** {_id, quiz_id, date (yyyy-MM-dd), question, options: {a..d}, answer} */
    private final JsonArray mQuestions = new JsonArray();
    /** One student's play of a question: {question_id, student (ssd id), answer?, fifty_50?, used_audience_poll?} */
    private final JsonArray mPlays;
    private final SecureRandom mRandom = new SecureRandom();

    Quizzes(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("quiz");
        mRules = seed.has("rules") ? seed.getAsJsonArray("rules") : new JsonArray();
        mPlays = seed.has("plays") ? seed.getAsJsonArray("plays") : new JsonArray();
        for (JsonObject quiz : Store.objects(seed.has("quizzes") ? seed.getAsJsonArray("quizzes") : new JsonArray())) {
            quiz.addProperty("start", Store.day(quiz.get("start").getAsInt()));
            quiz.addProperty("end", Store.day(quiz.get("end").getAsInt()));
            mQuizzes.add(quiz);
        }
        for (JsonObject question : Store.objects(seed.has("questions") ? seed.getAsJsonArray("questions") : new JsonArray())) {
            question.addProperty("date", Store.day(question.remove("day").getAsInt()));
            mQuestions.add(question);
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/school/rules/quiz")) {
            mServer.teacher(c);
            return mRules.deepCopy();
        } else if (c.is("GET", "/api/daily-quizzes/*/*")) {
            return quizList(c, c.param(0), c.param(1));
        } else if (c.is("POST", "/api/daily-quiz")) {
            return saveQuiz(c, null);
        } else if (c.is("PUT", "/api/daily-quiz")) {
            mServer.teacher(c);
            return saveQuiz(c, quiz(Store.str(c.json(), "id")));
        } else if (c.is("DELETE", "/api/daily-quiz/*")) {
            return deleteQuiz(c, c.param(0));
        } else if (c.is("GET", "/api/daily-quiz/question")) {
            return todaysQuestion(c);
        } else if (c.is("POST", "/api/daily-quiz/question")) {
            return saveQuestion(c, null);
        } else if (c.is("PUT", "/api/daily-quiz/question/*")) {
            mServer.teacher(c);
            return saveQuestion(c, question(c.param(0)));
        } else if (c.is("DELETE", "/api/daily-quiz/question/*")) {
            mServer.teacher(c);
            JsonObject question = question(c.param(0));
            mQuestions.remove(question);
            dropPlays(Store.str(question, "_id"));
            return new JsonObject();
        } else if (c.is("GET", "/api/daily-quiz/getfifty-50/*")) {
            return fiftyFifty(c, c.param(0));
        } else if (c.is("GET", "/api/audience-poll/*")) {
            return audiencePoll(c, c.param(0));
        } else if (c.is("POST", "/api/daily-quiz-response")) {
            return answer(c);
        } else if (c.is("GET", "/api/daily-quiz/answers/*")) {
            JsonObject student = mServer.studentUser(c);
            return quizJson(quiz(c.param(0)), student);
        } else if (c.is("GET", "/api/daily-quiz/result/*")) {
            JsonObject student = mServer.studentUser(c);
            return result(quiz(c.param(0)), Store.str(student, "class_id"));
        } else if (c.is("GET", "/api/daily-quiz/result/*/*")) {
            mServer.teacher(c);
            return result(quiz(c.param(0)), mServer.knownClass(c.param(1)));
        } else if (c.is("GET", "/api/daily-quiz/*")) {
            mServer.user(c);
            return quizJson(quiz(c.param(0)), null);
        }
        return null;
    }

    // ---- quizzes

    /** The class's quizzes: recent ones end today or later, archived ones have ended. */
    private JsonElement quizList(SchoolServer.Call c, String classId, String kind) {
        mServer.user(c);
        mServer.knownClass(classId);
        if (!kind.equals("recent") && !kind.equals("archive")) {
            throw new SchoolServer.ApiError(404, "No quiz list named " + kind);
        }
        String today = Store.day(0);
        JsonArray list = new JsonArray();
        for (JsonObject quiz : Store.objects(mQuizzes)) {
            boolean ended = Store.str(quiz, "end").compareTo(today) < 0;
            if (hasClass(quiz, classId) && ended == kind.equals("archive")) {
                list.add(quizFields(quiz));
            }
        }
        return list;
    }

    /** Creates (quiz null: for the classes sent) or updates a quiz; the rules default to the school's. */
    private JsonElement saveQuiz(SchoolServer.Call c, JsonObject quiz) {
        mServer.teacher(c);
        JsonObject body = c.json();
        String name = Store.str(body, "quiz_name").trim();
        if (name.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the quiz name");
        }
        String start = date(body, "quiz_start_date", "Please choose the start date");
        String end = date(body, "quiz_end_date", "Please choose the end date");
        if (end.compareTo(start) < 0) {
            throw new SchoolServer.ApiError(400, "The end date must not be before the start date");
        }
        if (quiz == null) {
            JsonArray classes = body.has("class_id") && body.get("class_id").isJsonArray()
                    ? body.getAsJsonArray("class_id") : new JsonArray();
            if (classes.size() == 0) {
                throw new SchoolServer.ApiError(400, "Please choose a class");
            }
            for (JsonElement id : classes) {
                mServer.knownClass(id.getAsString());
            }
            quiz = new JsonObject();
            quiz.addProperty("_id", mStore.newId("quiz"));
            quiz.add("class_id", classes.deepCopy());
            mQuizzes.add(quiz);
        }
        quiz.addProperty("quiz_name", name);
        quiz.addProperty("start", start);
        quiz.addProperty("end", end);
        JsonElement rules = body.get("quiz_rules");
        quiz.add("quiz_rules", rules != null && rules.isJsonArray() ? rules.deepCopy() : mRules.deepCopy());
        return quizFields(quiz);
    }

    private JsonElement deleteQuiz(SchoolServer.Call c, String quizId) {
        mServer.teacher(c);
        JsonObject quiz = quiz(quizId);
        for (JsonObject question : questionsOf(quizId)) {
            mQuestions.remove(question);
            dropPlays(Store.str(question, "_id"));
        }
        mQuizzes.remove(quiz);
        return new JsonObject();
    }

    // ---- questions

    /** Creates (question null) or updates a question: one a date, within the quiz's dates. */
    private JsonElement saveQuestion(SchoolServer.Call c, JsonObject question) {
        mServer.teacher(c);
        JsonObject body = c.json();
        JsonObject quiz = quiz(question == null ? Store.str(body, "quiz_id") : Store.str(question, "quiz_id"));
        String text = Store.str(body, "question").trim();
        if (text.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the question");
        }
        JsonObject sent = body.has("options") && body.get("options").isJsonObject()
                ? body.getAsJsonObject("options") : new JsonObject();
        JsonObject options = new JsonObject();
        for (String letter : LETTERS) {
            String option = Store.str(sent, letter).trim();
            if (option.isEmpty()) {
                throw new SchoolServer.ApiError(400, "Please fill in all four options");
            }
            options.addProperty(letter, option);
        }
        String answer = Store.str(body, "answer");
        if (!isLetter(answer)) {
            throw new SchoolServer.ApiError(400, "Please choose the answer");
        }
        String date = date(body, "question_date", "Please choose the question date");
        if (date.compareTo(Store.str(quiz, "start")) < 0 || date.compareTo(Store.str(quiz, "end")) > 0) {
            throw new SchoolServer.ApiError(400, "The question date must be within the quiz's dates");
        }
        for (JsonObject other : questionsOf(Store.str(quiz, "_id"))) {
            if (other != question && Store.str(other, "date").equals(date)) {
                throw new SchoolServer.ApiError(400, "The quiz already has a question on that date");
            }
        }
        if (question == null) {
            question = new JsonObject();
            question.addProperty("_id", mStore.newId("qq"));
            question.addProperty("quiz_id", Store.str(quiz, "_id"));
            mQuestions.add(question);
        }
        question.addProperty("date", date);
        question.addProperty("question", text);
        question.add("options", options);
        question.addProperty("answer", answer);
        return questionJson(question, true);
    }

    // ---- playing today's question

    /** The question dated today of a quiz of the student's class, with its rules and the student's play; {} when none. */
    private JsonElement todaysQuestion(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        String today = Store.day(0);
        for (JsonObject question : Store.objects(mQuestions)) {
            JsonObject quiz = Store.find(mQuizzes, Store.str(question, "quiz_id"));
            if (Store.str(question, "date").equals(today) && hasClass(quiz, Store.str(student, "class_id"))) {
                JsonObject json = questionJson(question, false);
                json.add("quiz_rules", quiz.get("quiz_rules").deepCopy());
                JsonObject play = play(student, question, false);
                if (play != null) {
                    Store.putIfSet(json, "my_answer", Store.str(play, "answer"));
                    json.addProperty("used_fifty_50", play.has("fifty_50"));
                    json.addProperty("used_audience_poll", play.has("used_audience_poll"));
                }
                return json;
            }
        }
        return new JsonObject();
    }

    /** The answer and one other option, picked once per student and question. */
    private JsonElement fiftyFifty(SchoolServer.Call c, String questionId) {
        JsonObject play = play(mServer.studentUser(c), question(questionId), true);
        if (!play.has("fifty_50")) {
            String answer = Store.str(question(questionId), "answer");
            List<String> wrong = new ArrayList<>();
            for (String letter : LETTERS) {
                if (!letter.equals(answer)) {
                    wrong.add(letter);
                }
            }
            String other = wrong.get(mRandom.nextInt(wrong.size()));
            JsonArray kept = new JsonArray();
            kept.add(answer.compareTo(other) < 0 ? answer : other);
            kept.add(answer.compareTo(other) < 0 ? other : answer);
            play.add("fifty_50", kept);
        }
        return play.get("fifty_50").deepCopy();
    }

    /** [{_id: letter, total}] of the answers given to the question so far. */
    private JsonElement audiencePoll(SchoolServer.Call c, String questionId) {
        play(mServer.studentUser(c), question(questionId), true).addProperty("used_audience_poll", true);
        JsonArray poll = new JsonArray();
        for (String letter : LETTERS) {
            int total = 0;
            for (JsonObject play : Store.objects(mPlays)) {
                if (Store.str(play, "question_id").equals(questionId) && Store.str(play, "answer").equals(letter)) {
                    total++;
                }
            }
            if (total > 0) {
                JsonObject entry = new JsonObject();
                entry.addProperty("_id", letter);
                entry.addProperty("total", total);
                poll.add(entry);
            }
        }
        return poll;
    }

    /** Keeps the student's one answer to today's question and says whether it is right. */
    private JsonElement answer(SchoolServer.Call c) {
        JsonObject student = mServer.studentUser(c);
        JsonObject body = c.json();
        JsonObject question = question(Store.str(body, "question_id"));
        String answer = Store.str(body, "answer");
        if (!isLetter(answer)) {
            throw new SchoolServer.ApiError(400, "Please choose an answer");
        }
        if (!Store.str(question, "date").equals(Store.day(0))) {
            throw new SchoolServer.ApiError(400, "This question is not open today");
        }
        JsonObject play = play(student, question, true);
        if (play.has("answer")) {
            throw new SchoolServer.ApiError(400, "You have already answered this question");
        }
        play.addProperty("answer", answer);
        JsonObject result = new JsonObject();
        result.addProperty("question_id", Store.str(question, "_id"));
        result.addProperty("answer", answer);
        result.addProperty("is_correct", answer.equals(Store.str(question, "answer")));
        return result;
    }

    // ---- results

    /** model/Result: each approved student of the class with the quiz's questions answered and answered right. */
    private JsonElement result(JsonObject quiz, String classId) {
        List<JsonObject> questions = questionsOf(Store.str(quiz, "_id"));
        JsonArray students = new JsonArray();
        for (JsonObject student : mStore.studentsOfClass(classId, true)) {
            int attempted = 0;
            int correct = 0;
            for (JsonObject question : questions) {
                JsonObject play = play(student, question, false);
                if (play != null && play.has("answer")) {
                    attempted++;
                    correct += Store.str(play, "answer").equals(Store.str(question, "answer")) ? 1 : 0;
                }
            }
            JsonObject row = new JsonObject();
            row.add("student", mStore.studentJson(student, false));
            row.addProperty("attempted", attempted);
            row.addProperty("correct_attempted", correct);
            row.addProperty("percentage", questions.isEmpty() ? 0 : correct * 100 / questions.size());
            students.add(row);
        }
        JsonObject result = new JsonObject();
        result.addProperty("quiz_name", Store.str(quiz, "quiz_name"));
        result.addProperty("totalQuestions", questions.size());
        result.add("students", students);
        return result;
    }

    // ---- lookups and shapes

    private JsonObject quiz(String id) {
        JsonObject quiz = Store.find(mQuizzes, id);
        if (quiz == null) {
            throw new SchoolServer.ApiError(404, "No quiz with id " + id);
        }
        return quiz;
    }

    private JsonObject question(String id) {
        JsonObject question = Store.find(mQuestions, id);
        if (question == null) {
            throw new SchoolServer.ApiError(404, "No question with id " + id);
        }
        return question;
    }

    private List<JsonObject> questionsOf(String quizId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject question : Store.objects(mQuestions)) {
            if (Store.str(question, "quiz_id").equals(quizId)) {
                list.add(question);
            }
        }
        return list;
    }

    /** The student's play of the question; a new one when asked to create it, else null when none. */
    private JsonObject play(JsonObject student, JsonObject question, boolean create) {
        String ssd = Store.str(student, "student_session_detail_id");
        for (JsonObject play : Store.objects(mPlays)) {
            if (Store.str(play, "question_id").equals(Store.str(question, "_id")) && Store.str(play, "student").equals(ssd)) {
                return play;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject play = new JsonObject();
        play.addProperty("question_id", Store.str(question, "_id"));
        play.addProperty("student", ssd);
        mPlays.add(play);
        return play;
    }

    private void dropPlays(String questionId) {
        for (JsonObject play : Store.objects(mPlays)) {
            if (Store.str(play, "question_id").equals(questionId)) {
                mPlays.remove(play);
            }
        }
    }

    private static boolean hasClass(JsonObject quiz, String classId) {
        for (JsonElement id : quiz.getAsJsonArray("class_id")) {
            if (id.getAsString().equals(classId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLetter(String answer) {
        for (String letter : LETTERS) {
            if (letter.equals(answer)) {
                return true;
            }
        }
        return false;
    }

    /** An API date of the body (yyyy-MM-dd, parts maybe unpadded) as yyyy-MM-dd, else 400 with the message. */
    private static String date(JsonObject body, String key, String message) {
        try {
            return LocalDate.parse(Store.str(body, key).trim(), DateTimeFormatter.ofPattern("uuuu-M-d")).toString();
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, message);
        }
    }

    /** A day in the server's ISO form: its start, or its last second (an end date). */
    private static String iso(String day, boolean end) {
        LocalDate date = LocalDate.parse(day);
        return ISO.format(end ? date.atTime(23, 59, 59).atZone(ZoneId.systemDefault())
                : date.atStartOfDay(ZoneId.systemDefault()));
    }

    /** model/DailyQuiz without its questions. */
    private JsonObject quizFields(JsonObject quiz) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", Store.str(quiz, "_id"));
        json.addProperty("quiz_name", Store.str(quiz, "quiz_name"));
        json.addProperty("quiz_start_date", iso(Store.str(quiz, "start"), false));
        json.addProperty("quiz_end_date", iso(Store.str(quiz, "end"), true));
        json.addProperty("session_year", Store.str(mStore.school, "session_year"));
        json.addProperty("is_active", true);
        json.add("class_id", quiz.get("class_id").deepCopy());
        json.add("quiz_rules", quiz.get("quiz_rules").deepCopy());
        return json;
    }

    /** model/DailyQuiz with its questions; for a student each with the student's answer (user_response). */
    private JsonObject quizJson(JsonObject quiz, JsonObject student) {
        JsonObject json = quizFields(quiz);
        JsonArray questions = new JsonArray();
        for (JsonObject question : questionsOf(Store.str(quiz, "_id"))) {
            JsonObject item = questionJson(question, true);
            JsonObject play = student == null ? null : play(student, question, false);
            if (play != null) {
                Store.putIfSet(item, "user_response", Store.str(play, "answer"));
            }
            questions.add(item);
        }
        json.add("questions", questions);
        return json;
    }

    /** model/DailyQuizQuestion; the answer left out for a question still being played. */
    private static JsonObject questionJson(JsonObject question, boolean withAnswer) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", Store.str(question, "_id"));
        json.addProperty("question_date", iso(Store.str(question, "date"), false));
        json.addProperty("question", Store.str(question, "question"));
        json.add("options", question.get("options").deepCopy());
        if (withAnswer) {
            json.addProperty("answer", Store.str(question, "answer"));
        }
        return json;
    }
}
