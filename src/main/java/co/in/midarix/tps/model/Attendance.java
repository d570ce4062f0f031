/*
 * Holds one student's attendance record decoded from server JSON, whose keys match the snake_case
 * field names. The only setter lets the present flag be changed on the object after decoding.
 * AttendanceCard is a separate inner shape that carries a student's name parts and working-day
 * counts.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class Attendance implements Serializable {
    private String _id;
    private String student_session_detail_id;
    private Student student;
    /**
     * Kept separately from is_attendance_taken. Both booleans read false when their keys are
     * absent.
     */
    private boolean is_present;
    private boolean is_attendance_taken;

    public String getId() {
        return _id;
    }

    public String getStudentSessionDetailId() {
        return student_session_detail_id;
    }

    public Student getStudent() {
        return student;
    }

    public boolean isPresent() {
        return is_present;
    }

    public void setIsPresent(boolean isPresent) {
        is_present = isPresent;
    }

    public boolean isAttendanceTaken() {
        return is_attendance_taken;
    }

    /**
     * A non-static inner class, so constructing one in code needs an enclosing Attendance. Its two
     * counts read 0 when their keys are missing.
     */
    public class AttendanceCard implements Serializable {
        private int total_working_days;
        private int present_days;
        private String _id;
        private String student_session_detail_id;
        private String first_name;
        private String middle_name;
        private String last_name;

        public String getId() {
            return _id;
        }

        public String getStudentSessionDetailId() {
            return student_session_detail_id;
        }

        public String getFirstName() {
            return first_name;
        }

        public String getMiddleName() {
            return middle_name;
        }

        public String getLastName() {
            return last_name;
        }

        public int getTotalWorkingDays() {
            return total_working_days;
        }

        public int getPresentDays() {
            return present_days;
        }

    }
}
