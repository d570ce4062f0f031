package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

/**
 * Roles of the logged-in account, the "result" of GET /api/user/roles-data: its children (parent
 * role), its teacher entries and its school-admin entries, one Teacher per school. A list is null
 * when the account does not have that role.
 */
public class UserRole implements Serializable {

    private List<Student> students;
    private List<Teacher> teachers;
    private List<Teacher> schoolAdmin;

    public List<Student> getStudents() {
        return students;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    public List<Teacher> getSchoolAdmin() {
        return schoolAdmin;
    }

}
