/*
 * Describes a birthday invitation decoded from JSON, with its schedule, place, invited students
 * and creator. Coordinates arrive as strings and are offered both raw and as doubles, and the
 * student id getter never returns null.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BirthdayInvitationListModel implements Serializable {
    private String _id;
    private String title;
    private String description;
    private String address;
    private String location_lat;
    private String location_long;
    private int session_year;
    private String created_at;
    private String updated_at;
    private String school_id;
    private String invitation_date;
    private String start_time;
    private String end_time;
    private List<String> student_id;
    private boolean is_active;
    private User userDetail;


    public String getId() {
        return _id;
    }

    public String getAddress() {
        return address;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getDescription() {
        return description;
    }

    public String getEndTime() {
        return end_time;
    }

    public String getInvitationDate() {
        return invitation_date;
    }

    public boolean isActive() {
        return is_active;
    }

    public String getLocationLatString() {
        return location_lat;
    }

    public String getLocationLongString() {
        return location_long;
    }

    /**
     * Passes 0.0 to Utils.parseDouble as its default. The String getters keep the raw text for
     * callers that must tell a missing coordinate from a real zero.
     */
    public double getLocationLat() {
        return Utils.parseDouble(location_lat, 0.0);
    }

    public double getLocationLong() {
        return Utils.parseDouble(location_long, 0.0);
    }

    public String getSchoolId() {
        return school_id;
    }

    public int getSessionYear() {
        return session_year;
    }

    public String getStartTime() {
        return start_time;
    }

    /**
     * When student_id is missing, a fresh empty list is returned on each call, so anything added
     * to it is not kept. Otherwise the stored list itself is returned.
     */
    public List<String> getStudentIds() {
        if (student_id == null) {
            return new ArrayList<>();
        }
        return student_id;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public User getUserDetail() {
        return userDetail;
    }
}
