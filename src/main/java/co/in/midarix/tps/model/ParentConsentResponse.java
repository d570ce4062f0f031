/*
 * Groups consent answers by option: each Response names an option and lists ResponseData entries,
 * each pairing a school class with a list of students, under one response type.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParentConsentResponse implements Serializable {

    private String response_type;
    private List<Response> response;

    public String getResponseType() {
        return response_type;
    }

    public List<Response> getResponse() {
        return response;
    }

    public class Response implements Serializable {

        private String option_name;
        private List<ResponseData> response_data;

        public String getOptionName() {
            return option_name;
        }

        public List<ResponseData> getResponseData() {
            return response_data;
        }

    }

    public class ResponseData implements Serializable {

        private SchoolClass class_id;
        private ArrayList<Student> student;

        public SchoolClass getSchoolClass() {
            return class_id;
        }

        public List<Student> getStudents() {
            // A missing student list yields a new empty list per call, so loops need no null
            // check. getResponse has no such fallback and may return null.
            return student == null ? new ArrayList<Student>() : student;
        }

    }

}
