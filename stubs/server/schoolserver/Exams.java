// Stands in for the school's server: the online exam paths (exams of a class, their rules and
// questions, a student's answers against the clock, the answer sheet and the scored results).
// The seed's "exams" section gives the school's default rules and the exams, each with its start
// in minutes from the server's start; the server decides from an exam's date, time and duration
// whether it is open and how long it has left.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Exams implements SchoolServer.Module {

    /** The time as the app's time picker writes it, e.g. "9:05 AM". */
    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("h:mm a").toFormatter(Locale.ENGLISH);

    private final SchoolServer mServer;
    private final Store mStore;
    private final JsonArray mRules;
    /** The exams as kept: the fields the app reads plus created_by (an id), answers {ssd: {question: letter}} and finished [ssd]. */
    private final JsonArray mExams = new JsonArray();

    Exams(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("exams");
        mRules = seed.has("rules") ? seed.getAsJsonArray("rules") : new JsonArray();
        if (seed.has("list")) {
            for (JsonObject entry : Store.objects(seed.getAsJsonArray("list"))) {
                JsonObject exam = entry.deepCopy();
                LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
                        .plusMinutes(exam.remove("start_minutes").getAsLong());
                exam.addProperty("exam_date", start.toLocalDate().toString());
                exam.addProperty("exam_timing", start.toLocalTime().format(TIME));
                for (String key : new String[]{"questions", "finished"}) {
                    exam.add(key, exam.has(key) ? exam.get(key) : new JsonArray());
                }
                exam.add("answers", exam.has("answers") ? exam.get("answers") : new JsonObject());
                mExams.add(exam);
            }
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/online-exams/recent/*") || c.is("GET", "/api/online-exams/archive/*")) {
            return list(c, c.parts[2].equals("archive"), c.param(0));
        } else if (c.is("GET", "/api/school/rules/exam")) {
            mServer.user(c);
            return mRules.deepCopy();
        } else if (c.is("POST", "/api/online-exam")) {
            return save(c, null);
        } else if (c.is("PUT", "/api/online-exam")) {
            return save(c, ownExam(c, Store.str(c.json(), "id")));
        } else if (c.is("DELETE", "/api/online-exam/*")) {
            mExams.remove(ownExam(c, c.param(0)));
            return new JsonObject();
        } else if (c.is("POST", "/api/online-exam/question")) {
            JsonObject body = c.json();
            return saveQuestion(ownExam(c, Store.str(body, "exam_id")), null, body);
        } else if (c.is("PUT", "/api/online-exam/question/*") || c.is("DELETE", "/api/online-exam/question/*")) {
            JsonObject exam = examOfQuestion(c.param(0));
            ownExam(c, Store.str(exam, "_id"));
            JsonObject question = Store.find(exam.getAsJsonArray("questions"), c.param(0));
            if (c.method.equals("DELETE")) {
                exam.getAsJsonArray("questions").remove(question);
                return new JsonObject();
            }
            return saveQuestion(exam, question, c.json());
        } else if (c.is("GET", "/api/online-exam/check-exam-time/*")) {
            JsonObject student = student(c);
            JsonObject result = new JsonObject();
            result.addProperty("remaining_time", remaining(classExam(student, c.param(0)), student));
            return result;
        } else if (c.is("GET", "/api/online-exam/answers/*")) {
            JsonObject student = student(c);
            JsonObject exam = classExam(student, c.param(0));
            if (LocalDateTime.now().isBefore(end(exam))) {
                throw new SchoolServer.ApiError(400, "The answers are shown after the exam is over");
            }
            return examJson(exam, student, true);
        } else if (c.is("GET", "/api/online-exam/*")) {
            JsonObject user = mServer.user(c);
            if (mStore.isTeacher(user)) {
                return examJson(exam(c.param(0)), null, true);
            }
            JsonObject exam = classExam(user, c.param(0));
            remaining(exam, user);
            return examJson(exam, user, true);
        } else if (c.is("POST", "/api/online-exam-response")) {
            return answer(c);
        } else if (c.is("POST", "/api/online-exam/end-exam")) {
            JsonObject student = student(c);
            JsonObject exam = classExam(student, Store.str(c.json(), "exam_id"));
            remaining(exam, student);
            exam.getAsJsonArray("finished").add(Store.str(student, "student_session_detail_id"));
            return new JsonObject();
        } else if (c.is("GET", "/api/online-exam/result/*")) {
            JsonObject student = student(c);
            return result(classExam(student, c.param(0)), Store.str(student, "class_id"));
        } else if (c.is("GET", "/api/online-exam/result/*/*")) {
            mServer.teacher(c);
            return result(exam(c.param(0)), mServer.knownClass(c.param(1)));
        }
        return null;
    }

    // ---- exams

    /** The class's exams not yet over (recent) or over (archive), each marked finished for the student asking. */
    private JsonArray list(SchoolServer.Call c, boolean archived, String classId) {
        JsonObject user = mServer.user(c);
        mServer.knownClass(classId);
        if (!mStore.isTeacher(user) && !Store.str(user, "class_id").equals(classId)) {
            throw new SchoolServer.ApiError(403, "These are not your class's exams");
        }
        JsonArray list = new JsonArray();
        for (JsonObject exam : Store.objects(mExams)) {
            boolean over = !LocalDateTime.now().isBefore(end(exam));
            if (over == archived && forClass(exam, classId)) {
                list.add(examJson(exam, mStore.isTeacher(user) ? null : user, false));
            }
        }
        return list;
    }

    private JsonObject save(SchoolServer.Call c, JsonObject exam) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject body = c.json();
        String name = Store.str(body, "exam_name").trim();
        if (name.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the exam name");
        }
        String date;
        String timing = Store.str(body, "exam_timing").trim();
        try {
            date = LocalDate.parse(Store.str(body, "exam_date")).toString();
            LocalTime.parse(timing, TIME);
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, "Please choose the exam date and time");
        }
        int duration = positive(body, "time_duration", "The duration must be a number of minutes");
        int count = positive(body, "number_of_questions", "The number of questions must be a number");
        if (exam == null) {
            exam = new JsonObject();
            exam.addProperty("_id", mStore.newId("exm"));
            exam.addProperty("created_by", Store.str(teacher, "_id"));
            JsonArray classes = body.has("class_id") ? body.getAsJsonArray("class_id") : new JsonArray();
            for (JsonElement classId : classes) {
                JsonObject schoolClass = mStore.classById(classId.getAsString());
                if (schoolClass == null) {
                    throw new SchoolServer.ApiError(404, "No class with id " + classId.getAsString());
                }
                if (!mStore.isAdmin(teacher) && !mStore.isClassTeacher(teacher, schoolClass)
                        && mStore.teaching(teacher, classId.getAsString()) == null) {
                    throw new SchoolServer.ApiError(403, "You do not teach this class");
                }
            }
            if (classes.size() == 0) {
                throw new SchoolServer.ApiError(400, "Please choose the exam's class");
            }
            exam.add("class_id", classes.deepCopy());
            exam.add("questions", new JsonArray());
            exam.add("answers", new JsonObject());
            exam.add("finished", new JsonArray());
            mExams.add(exam);
        }
        exam.addProperty("exam_name", name);
        exam.addProperty("exam_date", date);
        exam.addProperty("exam_timing", timing);
        exam.addProperty("time_duration", duration);
        exam.addProperty("number_of_questions", count);
        exam.add("exam_rules", body.has("exam_rules") ? body.get("exam_rules").deepCopy() : new JsonArray());
        return examJson(exam, null, false);
    }

    private static int positive(JsonObject body, String key, String message) {
        try {
            int value = Integer.parseInt(Store.str(body, key).trim());
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new SchoolServer.ApiError(400, message);
    }

    /** model/OnlineExam: questions only for one exam, without the answer while a student takes it. */
    private JsonObject examJson(JsonObject exam, JsonObject student, boolean withQuestions) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"_id", "exam_name", "exam_timing", "time_duration", "number_of_questions",
                "class_id", "exam_rules"}) {
            json.add(key, exam.get(key).deepCopy());
        }
        json.addProperty("exam_date", LocalDate.parse(Store.str(exam, "exam_date")).atStartOfDay(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")));
        json.addProperty("session_year", Store.str(mStore.school, "session_year"));
        JsonObject creator = mStore.userById(Store.str(exam, "created_by"));
        JsonObject createdBy = new JsonObject();
        for (String key : new String[]{"_id", "first_name", "middle_name", "last_name", "profile_image"}) {
            Store.putIfSet(createdBy, key, creator == null ? "" : Store.str(creator, key));
        }
        json.add("created_by", createdBy);
        String ssd = student == null ? "" : Store.str(student, "student_session_detail_id");
        json.addProperty("is_exam_finished", finished(exam, ssd));
        if (withQuestions) {
            boolean over = !LocalDateTime.now().isBefore(end(exam));
            JsonObject answers = answersOf(exam, ssd);
            JsonArray questions = new JsonArray();
            List<JsonObject> inSequence = Store.objects(exam.getAsJsonArray("questions"));
            inSequence.sort(new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return a.get("sequence").getAsInt() - b.get("sequence").getAsInt();
                }
            });
            for (JsonObject question : inSequence) {
                JsonObject shown = question.deepCopy();
                if (student != null && !over) {
                    shown.remove("answer");
                    Store.putIfSet(shown, "answerByUser", Store.str(answers, Store.str(question, "_id")));
                } else if (student != null) {
                    Store.putIfSet(shown, "user_response", Store.str(answers, Store.str(question, "_id")));
                }
                questions.add(shown);
            }
            json.add("questions", questions);
        }
        return json;
    }

    private JsonObject exam(String id) {
        JsonObject exam = Store.find(mExams, id);
        if (exam == null) {
            throw new SchoolServer.ApiError(404, "No exam with id " + id);
        }
        return exam;
    }

    /** An exam that the calling teacher created, else 403. */
    private JsonObject ownExam(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject exam = exam(id);
        if (!Store.str(exam, "created_by").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the teacher who set this exam can change it");
        }
        return exam;
    }

    /** An exam of the student's class, else 404. */
    private JsonObject classExam(JsonObject student, String id) {
        JsonObject exam = exam(id);
        if (!forClass(exam, Store.str(student, "class_id"))) {
            throw new SchoolServer.ApiError(404, "No exam with id " + id);
        }
        return exam;
    }

    private static boolean forClass(JsonObject exam, String classId) {
        for (JsonElement id : exam.getAsJsonArray("class_id")) {
            if (id.getAsString().equals(classId)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject student(SchoolServer.Call c) {
        JsonObject user = mServer.user(c);
        if (mStore.isTeacher(user)) {
            throw new SchoolServer.ApiError(403, "Only students take exams");
        }
        return user;
    }

    // ---- the clock

    private static LocalDateTime start(JsonObject exam) {
        return LocalDate.parse(Store.str(exam, "exam_date")).atTime(LocalTime.parse(Store.str(exam, "exam_timing"), TIME));
    }

    private static LocalDateTime end(JsonObject exam) {
        return start(exam).plusMinutes(exam.get("time_duration").getAsInt());
    }

    /** The milliseconds the student has left, or 400 when the exam is not open to this student. */
    private long remaining(JsonObject exam, JsonObject student) {
        LocalDateTime now = LocalDateTime.now();
        if (now.isBefore(start(exam))) {
            throw new SchoolServer.ApiError(400, "The exam starts on " + Store.str(exam, "exam_date") + " at "
                    + Store.str(exam, "exam_timing"));
        }
        if (!now.isBefore(end(exam))) {
            throw new SchoolServer.ApiError(400, "The exam is over");
        }
        if (finished(exam, Store.str(student, "student_session_detail_id"))) {
            throw new SchoolServer.ApiError(400, "You have already finished this exam");
        }
        return Duration.between(now, end(exam)).toMillis();
    }

    private static boolean finished(JsonObject exam, String ssd) {
        for (JsonElement id : exam.getAsJsonArray("finished")) {
            if (id.getAsString().equals(ssd)) {
                return true;
            }
        }
        return false;
    }

    // ---- questions and answers

    private JsonObject saveQuestion(JsonObject exam, JsonObject question, JsonObject body) {
        String text = Store.str(body, "question").trim();
        JsonObject options = body.has("options") && body.get("options").isJsonObject()
                ? body.getAsJsonObject("options") : new JsonObject();
        if (text.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please enter the question");
        }
        JsonObject kept = new JsonObject();
        for (String letter : new String[]{"a", "b", "c", "d"}) {
            if (Store.str(options, letter).trim().isEmpty()) {
                throw new SchoolServer.ApiError(400, "Please enter all four options");
            }
            kept.addProperty(letter, Store.str(options, letter).trim());
        }
        int count = exam.get("number_of_questions").getAsInt();
        int sequence = positive(body, "sequence", "The sequence must be between 1 and " + count);
        if (sequence > count) {
            throw new SchoolServer.ApiError(400, "The sequence must be between 1 and " + count);
        }
        for (JsonObject other : Store.objects(exam.getAsJsonArray("questions"))) {
            if (other != question && other.get("sequence").getAsInt() == sequence) {
                throw new SchoolServer.ApiError(400, "Question " + sequence + " already exists");
            }
        }
        String answer = Store.str(body, "answer");
        if (!answer.matches("[abcd]")) {
            throw new SchoolServer.ApiError(400, "Please choose the answer: a, b, c or d");
        }
        if (question == null) {
            question = new JsonObject();
            question.addProperty("_id", mStore.newId("q"));
            question.addProperty("created_at", Store.now());
            exam.getAsJsonArray("questions").add(question);
        }
        question.addProperty("question", text);
        question.add("options", kept);
        question.addProperty("sequence", sequence);
        question.addProperty("answer", answer);
        question.addProperty("updated_at", Store.now());
        return question.deepCopy();
    }

    private JsonObject examOfQuestion(String questionId) {
        for (JsonObject exam : Store.objects(mExams)) {
            if (Store.find(exam.getAsJsonArray("questions"), questionId) != null) {
                return exam;
            }
        }
        throw new SchoolServer.ApiError(404, "No question with id " + questionId);
    }

    private JsonObject answer(SchoolServer.Call c) {
        JsonObject student = student(c);
        JsonObject body = c.json();
        JsonObject exam = examOfQuestion(Store.str(body, "question_id"));
        classExam(student, Store.str(exam, "_id"));
        remaining(exam, student);
        String answer = Store.str(body, "answer");
        if (!answer.matches("[abcd]")) {
            throw new SchoolServer.ApiError(400, "Please choose an option: a, b, c or d");
        }
        String ssd = Store.str(student, "student_session_detail_id");
        JsonObject answers = exam.getAsJsonObject("answers");
        if (!answers.has(ssd)) {
            answers.add(ssd, new JsonObject());
        }
        answers.getAsJsonObject(ssd).addProperty(Store.str(body, "question_id"), answer);
        return new JsonObject();
    }

    private static JsonObject answersOf(JsonObject exam, String ssd) {
        JsonObject answers = exam.getAsJsonObject("answers");
        return answers.has(ssd) ? answers.getAsJsonObject(ssd) : new JsonObject();
    }

    /** model/Result: every approved student of the class scored on the answers received. */
    private JsonObject result(JsonObject exam, String classId) {
        if (!forClass(exam, classId)) {
            throw new SchoolServer.ApiError(404, "This exam is not for class " + classId);
        }
        JsonArray questions = exam.getAsJsonArray("questions");
        JsonArray students = new JsonArray();
        for (JsonObject student : mStore.studentsOfClass(classId, true)) {
            JsonObject answers = answersOf(exam, Store.str(student, "student_session_detail_id"));
            int correct = 0;
            for (JsonObject question : Store.objects(questions)) {
                if (Store.str(question, "answer").equals(Store.str(answers, Store.str(question, "_id")))) {
                    correct++;
                }
            }
            JsonObject row = new JsonObject();
            row.add("student", mStore.studentJson(student, false));
            row.addProperty("attempted", answers.size());
            row.addProperty("correct_attempted", correct);
            row.addProperty("percentage", questions.size() == 0 ? 0 : correct * 100 / questions.size());
            students.add(row);
        }
        JsonObject result = new JsonObject();
        result.addProperty("exam_name", Store.str(exam, "exam_name"));
        result.addProperty("totalQuestions", questions.size());
        result.add("students", students);
        return result;
    }
}
