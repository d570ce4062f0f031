/*
 * Describes one class and section. adminInstance builds a special entry standing for all classes,
 * which getClassNameWithSection shows with a localized label.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.R;
import co.in.midarix.tps.utils.AppController;

import java.io.Serializable;

public class SchoolClass implements Serializable {

    private String _id;
    private String class_name;
    private String section_name;
    private boolean isClassTeacher;
    private boolean mIsClassAdmin = false;

    public String getId() {
        return _id;
    }

    public String getClassName() {
        return class_name;
    }

    public String getSectionName() {
        return section_name;
    }

    public boolean isClassTeacher() {
        return isClassTeacher;
    }

    public String getClassNameWithSection() {
        // For the admin entry, the localized "all" string from AppController replaces the empty
        // name and section. Otherwise class "5" and section "A" give "5 A", and a null part
        // appears as the text null.
        if (mIsClassAdmin) {
            return AppController.sharedInstance().getString(R.string.all);
        }
        return class_name + " " + section_name;
    }

    public boolean isClassAdmin() {
        return mIsClassAdmin;
    }

    /**
     * Only this factory sets mIsClassAdmin. The entry uses the id "all" and empty names, and it
     * counts as a class-teacher entry.
     */
    public static SchoolClass adminInstance() {
        SchoolClass schoolClass = new SchoolClass();
        schoolClass._id = "all";
        schoolClass.class_name = "";
        schoolClass.section_name = "";
        schoolClass.isClassTeacher = true;
        schoolClass.mIsClassAdmin = true;
        return schoolClass;
    }

}
