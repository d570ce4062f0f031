package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class StudentProfile implements Serializable {
    private Student student;
    private List<Attribute> data;

    public Student getStudent() {
        return student;
    }

    /**
     * Generic label and value pair shown in the profile. It is Serializable, so a StudentProfile
     * can be serialized with its data.
     */
    public static class Attribute implements Serializable {
        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    public List<Attribute> getAttributes() {
        return data;
    }
}
