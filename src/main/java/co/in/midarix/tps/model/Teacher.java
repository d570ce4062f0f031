/*
 * Extends User with a school-admin flag and a list of classes, which a setter can replace.
 */
package co.in.midarix.tps.model;

import java.util.ArrayList;
import java.util.List;

public class Teacher extends User {

    private boolean is_school_admin;
    /**
     * This field is public, so code that reads it directly misses the empty-list fallback
     * getClasses gives when it is null.
     */
    public List<SchoolClass> classes;

    public boolean isSchoolAdmin() {
        return is_school_admin;
    }

    public void setIsSchoolAdmin(boolean isSchoolAdmin) {
        is_school_admin = isSchoolAdmin;
    }

    public List<SchoolClass> getClasses() {
        return classes == null ? new ArrayList<SchoolClass>() : classes;
    }

    public void setClasses(List<SchoolClass> classes)
    {
        this.classes = classes;
    }

}
