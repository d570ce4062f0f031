/*
 * Wraps a set of challenges plus a total count decoded from JSON. The total is stored as received
 * and is not derived from the list. Each Challenges entry carries a question, its target class ids
 * and its responses, and the two list getters are guarded against missing keys.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChallengeList implements Serializable {

    private List<Challenges> challenges;
    private int total;

    /**
     * Unlike the inner list getters, this returns null when the challenges key is missing.
     */
    public List<Challenges> getChallenges() {
        return challenges;
    }

    public int getTotal() {
        return total;
    }

    /**
     * A non-static inner class, so creating one in code needs an enclosing ChallengeList instance.
     */
    public class Challenges implements Serializable {
        private String visible_date;

        private String _id;

        private String teacher_id;

        private List<String> class_id;

        private String question;

        private String updated_by;

        private int session_year;

        private String school_id;

        private String updated_at;

        private String created_at;

        private List<String> response;

        public String getChallengeId() {
            return _id;
        }

        /**
         * A missing class_id yields a new empty list, so callers can iterate without a null check;
         * anything added to that list is discarded.
         */
        public List<String> getClassIds() {
            if (class_id == null) {
                return new ArrayList<>();
            }
            return class_id;
        }

        public String getCreatedAt() {
            return created_at;
        }

        /**
         * Same guard as getClassIds: a missing response key gives a new empty list on each call.
         */
        public List<String> getResponse() {
            if (response == null) {
                return new ArrayList<>();
            }
            return response;
        }

        public String getSchoolId() {
            return school_id;
        }

        public int getSessionYear() {
            return session_year;
        }

        public String getTeacherId() {
            return teacher_id;
        }

        public String getUpdatedAt() {
            return updated_at;
        }

        public String getVisibleDate() {
            return visible_date;
        }

        public String getUpdatedBy() {
            return updated_by;
        }

        public String getQuestion() {
            return question;
        }
    }
}
