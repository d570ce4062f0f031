/*
 * Summarises one class section's attendance: totals, present and absent counts, and the list of
 * absent students. Values are read from JSON keys matching the field names, and the counts are
 * returned as delivered, never recomputed from the list.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class AttendanceDashboard implements Serializable {
    private String class_name;
    private String section_name;
    private String _id;
    private int total;
    private boolean is_attendance_taken;
    private int present;
    private int absent;
    private List<Student> absent_student_name;

    public String getClassName() {
        return class_name;
    }

    public String getSectionName() {
        return section_name;
    }

    public boolean isAttendanceTaken() {
        return is_attendance_taken;
    }

    public int getTotal() {
        return total;
    }

    public int getPresent() {
        return present;
    }

    public int getAbsent() {
        return absent;
    }

    public List<Student> getAbsentStudentName() {
        return absent_student_name;
    }

    /**
     * The record's _id is exposed as the class id.
     */
    public String getClassId() {
        return _id;
    }
}
