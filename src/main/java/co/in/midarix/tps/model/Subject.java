/*
 * Holds a subject's id and name, read only through getters.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class Subject implements Serializable {

    private String _id;
    private String subject_name;

    public String getId() {
        return _id;
    }

    public String getSubjectName() {
        return subject_name;
    }

}
