// The leave paths of the stand-in school server: a teacher applies for leave to one of the school's
// reporting persons, edits or deletes it, and the person reported to approves or rejects it.
// Starts from the seed's "leave" section: the leave types, the reporting persons and some leaves.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Leaves implements SchoolServer.Module {
    private static final int APPROVED = 1;
    private static final int REJECTED = 2;
    private static final int PENDING = 3;

    private final SchoolServer mServer;
    private final Store mStore;
    private final JsonArray mTypes;
    /** Ids of the teachers a leave may be reported to. */
    private final JsonArray mReporting;
    /** {_id, user_id, leave_type, reporting_to, start_date, end_date (yyyy-MM-dd), reason, leave_status[, status_updated_by]}, oldest first. */
    private final JsonArray mLeaves = new JsonArray();

    Leaves(SchoolServer server, Store store) {
        mServer = server;
        mStore = store;
        JsonObject seed = store.section("leave");
        mTypes = seed.has("types") ? seed.getAsJsonArray("types").deepCopy() : new JsonArray();
        mReporting = seed.has("reporting") ? seed.getAsJsonArray("reporting").deepCopy() : new JsonArray();
        if (seed.has("leaves")) {
            for (JsonObject item : Store.objects(seed.getAsJsonArray("leaves"))) {
                JsonObject leave = item.deepCopy();
                leave.addProperty("start_date", Store.day(item.get("start_offset").getAsInt()));
                leave.addProperty("end_date", Store.day(item.get("end_offset").getAsInt()));
                leave.remove("start_offset");
                leave.remove("end_offset");
                mLeaves.add(leave);
            }
        }
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/leave-type")) {
            mServer.user(c);
            return mTypes.deepCopy();
        } else if (c.is("GET", "/api/leave-management/reportto")) {
            JsonArray list = new JsonArray();
            for (JsonObject person : reportingPersons(mServer.teacher(c))) {
                list.add(mStore.personJson(person));
            }
            return list;
        } else if (c.is("GET", "/api/leave-management")) {
            return list(mServer.teacher(c), "true".equals(c.query.get("is_reporting")));
        } else if (c.is("POST", "/api/leave-management")) {
            JsonObject teacher = mServer.teacher(c);
            JsonObject leave = new JsonObject();
            leave.addProperty("_id", mStore.newId("lv"));
            leave.addProperty("user_id", Store.str(teacher, "_id"));
            leave.addProperty("leave_status", PENDING);
            fill(leave, teacher, c.json());
            mLeaves.add(leave);
            return json(leave);
        } else if (c.is("PUT", "/api/leave-management/*")) {
            JsonObject teacher = mServer.teacher(c);
            JsonObject leave = own(teacher, c.param(0));
            fill(leave, teacher, c.json());
            return json(leave);
        } else if (c.is("DELETE", "/api/leave-management/*")) {
            mLeaves.remove(own(mServer.teacher(c), c.param(0)));
            return new JsonObject();
        } else if (c.is("PUT", "/api/leave-management/status/*")) {
            return status(c, c.param(0));
        }
        return null;
    }

    /** The teacher's own leaves, or those reported to the teacher; newest first. */
    private JsonElement list(JsonObject teacher, boolean reporting) {
        String key = reporting ? "reporting_to" : "user_id";
        JsonArray list = new JsonArray();
        List<JsonObject> all = Store.objects(mLeaves);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (Store.str(all.get(i), key).equals(Store.str(teacher, "_id"))) {
                list.add(json(all.get(i)));
            }
        }
        return list;
    }

    /** The school's reporting persons, the applicant (under any of the applicant's roles) left out. */
    private List<JsonObject> reportingPersons(JsonObject teacher) {
        List<JsonObject> persons = new ArrayList<>();
        for (JsonElement id : mReporting) {
            JsonObject person = mStore.userById(id.getAsString());
            if (person != null && !Store.str(person, "mobile").equals(Store.str(teacher, "mobile"))) {
                persons.add(person);
            }
        }
        return persons;
    }

    /** Checks and takes the form's fields; the person reported to is told of the application. */
    private void fill(JsonObject leave, JsonObject teacher, JsonObject body) {
        JsonObject type = Store.find(mTypes, Store.str(body, "leave_type"));
        if (type == null || !type.get("is_active").getAsBoolean()) {
            throw new SchoolServer.ApiError(400, "Please select the leave type");
        }
        String reportingTo = Store.str(body, "reporting_to");
        boolean known = false;
        for (JsonObject person : reportingPersons(teacher)) {
            known |= Store.str(person, "_id").equals(reportingTo);
        }
        if (!known) {
            throw new SchoolServer.ApiError(400, "Please select the reporting person");
        }
        LocalDate start = date(body, "start_date", "Please select the start date");
        LocalDate end = date(body, "end_date", "Please select the end date");
        if (end.isBefore(start)) {
            throw new SchoolServer.ApiError(400, "The end date cannot be before the start date");
        }
        String reason = Store.str(body, "reason").trim();
        if (reason.isEmpty()) {
            throw new SchoolServer.ApiError(400, "Please give the reason for the leave");
        }
        leave.addProperty("leave_type", Store.str(type, "_id"));
        leave.addProperty("reporting_to", reportingTo);
        leave.addProperty("start_date", start.toString());
        leave.addProperty("end_date", end.toString());
        leave.addProperty("reason", reason);
        mStore.notifyTeacher(reportingTo, "Leave application", Store.str(teacher, "first_name") + " "
                + Store.str(teacher, "last_name") + " applies for " + Store.str(type, "name") + " from " + start + " to " + end);
    }

    private static LocalDate date(JsonObject body, String key, String message) {
        try {
            return LocalDate.parse(Store.str(body, key));
        } catch (DateTimeParseException e) {
            throw new SchoolServer.ApiError(400, message);
        }
    }

    /** The person reported to approves (1) or rejects (2). */
    private JsonElement status(SchoolServer.Call c, String id) {
        JsonObject teacher = mServer.teacher(c);
        JsonObject leave = leave(id);
        if (!Store.str(leave, "reporting_to").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the person reported to can approve or reject this leave");
        }
        JsonElement status = c.json().get("status");
        int value = status != null && status.isJsonPrimitive() && status.getAsJsonPrimitive().isNumber() ? status.getAsInt() : 0;
        if (value != APPROVED && value != REJECTED) {
            throw new SchoolServer.ApiError(400, "status must be 1 (approve) or 2 (reject)");
        }
        leave.addProperty("leave_status", value);
        leave.addProperty("status_updated_by", Store.str(teacher, "_id"));
        return json(leave);
    }

    private JsonObject leave(String id) {
        JsonObject leave = Store.find(mLeaves, id);
        if (leave == null) {
            throw new SchoolServer.ApiError(404, "No leave with id " + id);
        }
        return leave;
    }

    private JsonObject own(JsonObject teacher, String id) {
        JsonObject leave = leave(id);
        if (!Store.str(leave, "user_id").equals(Store.str(teacher, "_id"))) {
            throw new SchoolServer.ApiError(403, "Only the applicant can change this leave");
        }
        return leave;
    }

    /** model/LeaveManagement: the users and the leave type as objects, the dates as ISO date-times (local midnight). */
    private JsonObject json(JsonObject leave) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", Store.str(leave, "_id"));
        json.addProperty("start_date", iso(Store.str(leave, "start_date")));
        json.addProperty("end_date", iso(Store.str(leave, "end_date")));
        json.addProperty("reason", Store.str(leave, "reason"));
        json.add("user_id", mStore.personJson(mStore.userById(Store.str(leave, "user_id"))));
        json.addProperty("leave_status", leave.get("leave_status").getAsInt());
        if (leave.has("status_updated_by")) {
            json.add("status_updated_by", mStore.personJson(mStore.userById(Store.str(leave, "status_updated_by"))));
        }
        json.add("leave_type", Store.find(mTypes, Store.str(leave, "leave_type")).deepCopy());
        return json;
    }

    private static String iso(String day) {
        Date date = Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }
}
