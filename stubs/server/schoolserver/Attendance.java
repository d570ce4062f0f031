// Stands in for the school's server: the attendance paths (marking a class for a day, a child's
// month, score cards for a date range, the school's dashboard for today). It keeps each student's
// mark per day in memory, starting from the seed's "attendance" section, and computes every answer
// from what it holds.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

class Attendance implements SchoolServer.Module {
    /** Marks: {_id, student_session_detail_id, date (yyyy-MM-dd), is_present}, one per student and day. */
    private final JsonArray mMarks = new JsonArray();
    private final SchoolServer mServer;
    private final Store mStore;

    Attendance(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        // The seed names days as school days back from the start (-1: the last day before today
        // that is not a Sunday); absent lists the students marked absent, the others were present.
        for (JsonObject taken : Store.objects(store.section("attendance").getAsJsonArray("taken"))) {
            String date = Store.day(schoolDayOffset(taken.get("school_day").getAsInt()));
            JsonArray absent = taken.getAsJsonArray("absent");
            for (JsonObject student : store.studentsOfClass(Store.str(taken, "class_id"), true)) {
                JsonElement ssd = student.get("student_session_detail_id");
                addMark(ssd.getAsString(), date, !absent.contains(ssd));
            }
        }
    }

    private static int schoolDayOffset(int schoolDays) {
        LocalDate day = LocalDate.now();
        for (int i = 0; i < -schoolDays; i++) {
            day = day.minusDays(1);
            if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                day = day.minusDays(1);
            }
        }
        return (int) (day.toEpochDay() - LocalDate.now().toEpochDay());
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/attendance/school")) {
            return school(c);
        } else if (c.is("GET", "/api/attendance/*")) {
            JsonObject schoolClass = schoolClass(c, c.param(0));
            String date = c.query.containsKey("date") ? date(c.query.get("date")) : LocalDate.now().toString();
            return classDay(schoolClass, date);
        } else if (c.is("POST", "/api/attendance")) {
            return save(c);
        } else if (c.is("GET", "/api/attendance/date-range/*/*/*")) {
            JsonObject student = ownStudent(c, c.param(0));
            return card(student, range(c.param(1), c.param(2)));
        } else if (c.is("GET", "/api/attendance/date-range-class/*/*/*")) {
            JsonObject schoolClass = schoolClass(c, c.param(0));
            LocalDate[] range = range(c.param(1), c.param(2));
            JsonArray list = new JsonArray();
            for (JsonObject student : mStore.studentsOfClass(Store.str(schoolClass, "_id"), true)) {
                JsonObject card = card(student, range);
                card.addProperty("_id", Store.str(student, "_id"));
                for (String key : new String[]{"student_session_detail_id", "first_name", "middle_name", "last_name"}) {
                    Store.putIfSet(card, key, Store.str(student, key));
                }
                list.add(card);
            }
            return list;
        } else if (c.is("GET", "/api/attendance/*/*/*")) {
            return month(ownStudent(c, c.param(0)), c.param(1), c.param(2));
        }
        return null;
    }

    /** model/Attendance of each approved student of the class for the day; _id only once marked. */
    private JsonArray classDay(JsonObject schoolClass, String date) {
        List<JsonObject> students = mStore.studentsOfClass(Store.str(schoolClass, "_id"), true);
        boolean taken = isTaken(students, date);
        JsonArray list = new JsonArray();
        for (JsonObject student : students) {
            String ssd = Store.str(student, "student_session_detail_id");
            JsonObject mark = mark(ssd, date);
            JsonObject row = new JsonObject();
            if (mark != null) {
                row.addProperty("_id", Store.str(mark, "_id"));
            }
            row.addProperty("student_session_detail_id", ssd);
            row.add("student", mStore.studentJson(student, false));
            row.addProperty("is_present", mark != null && mark.get("is_present").getAsBoolean());
            row.addProperty("is_attendance_taken", taken);
            list.add(row);
        }
        return list;
    }

    /** {class_id, date, attendance_data:[{_id|"", student_session_detail_id, is_present}]}: the class teacher or an admin. */
    private JsonArray save(SchoolServer.Call c) {
        JsonObject body = c.json();
        JsonObject schoolClass = schoolClass(c, Store.str(body, "class_id"));
        JsonObject teacher = mServer.teacher(c);
        if (!mStore.isAdmin(teacher) && !mStore.isClassTeacher(teacher, schoolClass)) {
            throw new SchoolServer.ApiError(403, "Only the class teacher can mark this class's attendance");
        }
        if (Store.str(body, "date").trim().isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please choose the date of the attendance");
        }
        String date = date(Store.str(body, "date"));
        JsonArray data = body.has("attendance_data") && body.get("attendance_data").isJsonArray()
                ? body.getAsJsonArray("attendance_data") : new JsonArray();
        if (data.size() == 0) {
            throw new SchoolServer.ApiError(400, "No student's attendance was sent");
        }
        String classId = Store.str(schoolClass, "_id");
        for (JsonObject entry : Store.objects(data)) {
            JsonObject student = mStore.studentBySsd(Store.str(entry, "student_session_detail_id"));
            if (student == null || !Store.str(student, "class_id").equals(classId)) {
                throw new SchoolServer.ApiError(400, "A student sent is not in this class");
            }
        }
        for (JsonObject entry : Store.objects(data)) {
            String ssd = Store.str(entry, "student_session_detail_id");
            boolean present = entry.has("is_present") && entry.get("is_present").getAsBoolean();
            JsonObject mark = mark(ssd, date);
            if (mark == null) {
                addMark(ssd, date, present);
            } else {
                mark.addProperty("is_present", present);
            }
        }
        return classDay(schoolClass, date);
    }

    /** [{date, status}] of the student's marks in the month: status 0 present, 1 absent. */
    private JsonArray month(JsonObject student, String month, String year) {
        LocalDate first;
        try {
            first = LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), 1);
        } catch (RuntimeException e) {
            throw new SchoolServer.ApiError(400, "Not a month: " + month + "/" + year);
        }
        JsonArray list = new JsonArray();
        for (JsonObject mark : marksOf(student, first, first.plusMonths(1).minusDays(1))) {
            JsonObject day = new JsonObject();
            day.addProperty("date", Store.str(mark, "date"));
            day.addProperty("status", mark.get("is_present").getAsBoolean() ? 0 : 1);
            list.add(day);
        }
        return list;
    }

    /** {total_working_days, present_days}: the days in the range on which the student was marked. */
    private JsonObject card(JsonObject student, LocalDate[] range) {
        int present = 0;
        List<JsonObject> marks = marksOf(student, range[0], range[1]);
        for (JsonObject mark : marks) {
            present += mark.get("is_present").getAsBoolean() ? 1 : 0;
        }
        JsonObject card = new JsonObject();
        card.addProperty("total_working_days", marks.size());
        card.addProperty("present_days", present);
        return card;
    }

    /** model/AttendanceDashboard of every class for today: a school admin's view. */
    private JsonArray school(SchoolServer.Call c) {
        if (!mStore.isAdmin(mServer.teacher(c))) {
            throw new SchoolServer.ApiError(403, "Only a school admin can see the school's attendance");
        }
        String today = LocalDate.now().toString();
        JsonArray list = new JsonArray();
        for (JsonObject schoolClass : Store.objects(mStore.classes)) {
            List<JsonObject> students = mStore.studentsOfClass(Store.str(schoolClass, "_id"), true);
            JsonObject row = mStore.classJson(schoolClass, null);
            JsonArray absent = new JsonArray();
            int present = 0;
            for (JsonObject student : students) {
                JsonObject mark = mark(Store.str(student, "student_session_detail_id"), today);
                if (mark != null && mark.get("is_present").getAsBoolean()) {
                    present++;
                } else if (mark != null) {
                    absent.add(mStore.studentJson(student, false));
                }
            }
            row.addProperty("total", students.size());
            row.addProperty("is_attendance_taken", isTaken(students, today));
            row.addProperty("present", present);
            row.addProperty("absent", absent.size());
            row.add("absent_student_name", absent);
            list.add(row);
        }
        return list;
    }

    // ---- lookups

    private JsonObject schoolClass(SchoolServer.Call c, String classId) {
        mServer.teacher(c);
        JsonObject schoolClass = mStore.classById(classId);
        if (schoolClass == null) {
            throw new SchoolServer.ApiError(404, "No class with id " + classId);
        }
        return schoolClass;
    }

    /** The student; a parent (the child's own token) may only ask for that child. */
    private JsonObject ownStudent(SchoolServer.Call c, String ssdId) {
        JsonObject user = mServer.user(c);
        JsonObject student = mServer.student(ssdId);
        if (!mStore.isTeacher(user) && !Store.str(user, "student_session_detail_id").equals(ssdId)) {
            throw new SchoolServer.ApiError(403, "You can only see your own child's attendance");
        }
        return student;
    }

    private boolean isTaken(List<JsonObject> students, String date) {
        for (JsonObject student : students) {
            if (mark(Store.str(student, "student_session_detail_id"), date) != null) {
                return true;
            }
        }
        return false;
    }

    private JsonObject mark(String ssd, String date) {
        for (JsonObject mark : Store.objects(mMarks)) {
            if (Store.str(mark, "student_session_detail_id").equals(ssd) && Store.str(mark, "date").equals(date)) {
                return mark;
            }
        }
        return null;
    }

    private void addMark(String ssd, String date, boolean present) {
        JsonObject mark = new JsonObject();
        mark.addProperty("_id", mStore.newId("att"));
        mark.addProperty("student_session_detail_id", ssd);
        mark.addProperty("date", date);
        mark.addProperty("is_present", present);
        mMarks.add(mark);
    }

    /** The student's marks from start to end (both included). */
    private List<JsonObject> marksOf(JsonObject student, LocalDate start, LocalDate end) {
        String ssd = Store.str(student, "student_session_detail_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject mark : Store.objects(mMarks)) {
            LocalDate day = LocalDate.parse(Store.str(mark, "date"));
            if (Store.str(mark, "student_session_detail_id").equals(ssd) && !day.isBefore(start) && !day.isAfter(end)) {
                list.add(mark);
            }
        }
        return list;
    }

    private static LocalDate[] range(String start, String end) {
        LocalDate[] range = {LocalDate.parse(date(start)), LocalDate.parse(date(end))};
        if (range[1].isBefore(range[0])) {
            throw new SchoolServer.ApiError(400, "The end date should be after the start date");
        }
        return range;
    }

    /** yyyy-MM-dd (unpadded month and day taken too) as yyyy-MM-dd, else 400. */
    private static String date(String text) {
        try {
            return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("uuuu-M-d")).toString();
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, "Not a date: " + text);
        }
    }
}
