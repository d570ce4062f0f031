/*
 * Reports app downloads for one class section: its class and section names, a download count, and
 * a per-student list of registration state and last login. Values come from JSON keys that match
 * the field names, and each field also has a setter. The student total is computed from the list
 * rather than read from the stored field.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class Downloads implements Serializable {

    private String _id;
    private int class_downloads;
    private String class_name;
    private int totalStudentsCount;
    private String section_name;
    private List<StudentDataModel> student_data;

    public List<StudentDataModel> getStudent_data() {
        return student_data;
    }

    public void setStudent_data(List<StudentDataModel> student_data) {
        this.student_data = student_data;
    }

    public int getClass_downloads() {
        return class_downloads;
    }

    public void setClass_downloads(int class_downloads) {
        this.class_downloads = class_downloads;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getSection_name() {
        return section_name;
    }

    public void setSection_name(String section_name) {
        this.section_name = section_name;
    }

    /**
     * Counts student_data entries whatever setTotalStudentsCount stored; for example, a list of 32
     * students gives 32. student_data must be non-null.
     */
    public int getTotalStudentsCount() {
        return student_data.size();
    }

    public void setTotalStudentsCount(int totalStudentsCount) {
        this.totalStudentsCount = totalStudentsCount;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * A non-static inner class with a private constructor, so code outside Downloads cannot call
     * new on it.
     */
    public class StudentDataModel implements Serializable {
        private String _id;
        private String student_session_detail_id;
        private String first_name;
        private String middle_name;
        private String last_name;
        /**
         * Registration state and last login are stored as received; last_login stays a raw string.
         */
        private boolean is_register;
        private String last_login;
        /**
         * A single name value, separate from the three name parts and set independently through
         * setStudentName.
         */
        private String studentName;

        private StudentDataModel() {
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getFirst_name() {
            return first_name;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public String getMiddle_name() {
            return middle_name;
        }

        public void setMiddle_name(String middle_name) {
            this.middle_name = middle_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        /**
         * The getter keeps the field's underscore name rather than the isX form used elsewhere.
         */
        public boolean is_register() {
            return is_register;
        }

        public void setIs_register(boolean is_register) {
            this.is_register = is_register;
        }

        public String getStudentName() {
            return studentName;
        }

        public void setStudentName(String studentName) {
            this.studentName = studentName;
        }

        public String getStudent_session_detail_id() {
            return student_session_detail_id;
        }

        public void setStudent_session_detail_id(String student_session_detail_id) {
            this.student_session_detail_id = student_session_detail_id;
        }

        public String getLast_login() {
            return last_login;
        }

        public void setLast_login(String last_login) {
            this.last_login = last_login;
        }
    }
}
