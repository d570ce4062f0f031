/*
 * Holds the responses to one challenge, each pairing a response id with the responding student's
 * User record, read from JSON keys matching the field names.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class ChallengeResponseList implements Serializable {
    private String _id;
    private List<Response> response;

    public String getId() {
        return _id;
    }

    public List<Response> getResponse() {
        return response;
    }

    public class Response implements Serializable {
        private String _id;
        private User student_id;

        public String getId() {
            return _id;
        }

        /**
         * Returns the User object stored under student_id, not an id string.
         */
        public User getStudentId() {
            return student_id;
        }
    }
}
