/*
 * Pairs a monitor type with the students it applies to and an id; it has only getters, and the
 * type is an inner class tied to its Monitor.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class Monitor implements Serializable {
    private List<Student> students;
    private MonitorType monitor_type;
    private String _id;

    public List<Student> getStudents() {
        return students;
    }

    public String getId(){
        return _id;
    }

    public MonitorType getMonitorType() {
        return monitor_type;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing Monitor.
     */
    public class MonitorType implements Serializable {
        private String name;
        private String _id;
        private boolean is_active;

        public String getName() {
            return name;
        }

        public String getId() {
            return _id;
        }

        public boolean isActive() {
            return is_active;
        }
    }
}
