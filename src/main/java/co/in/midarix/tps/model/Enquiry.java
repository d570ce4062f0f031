/*
 * Holds a page of enquiries, each linking a question to the teacher, the parent and, once
 * answered, the reply and who replied. The outer object carries the list, a total count and a
 * message; all fields are read-only through getters.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class Enquiry implements Serializable {

    /**
     * Count stored separately from the list, so it may differ from getEnquiry().size(), for
     * example when only one page of results is held.
     */
    private int total ;

    /**
     * Returns the field as stored, with no null check, so it is null when no list was set.
     */
    public List<EnquiryData> getEnquiry() {
        return enquiry;
    }

    private List<EnquiryData> enquiry;
    private String message ;

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Non-static inner class, so every EnquiryData is tied to an enclosing Enquiry instance and
     * cannot be created without one.
     */
    public class EnquiryData implements Serializable{

        private String _id ;
        private String created_at;
        private User teacher_id;
        private User parent_id;
        private String question ;
        private String answer_updated_at ;
        private boolean is_visible_to_all ;
        private String reply ;
        private User replied_by ;

        public String getId() {
            return _id;
        }

        public String getCreatedAt() {
            return created_at;
        }

        public User getTeacherId() {
            return teacher_id;
        }

        public User getParentId() {
            return parent_id;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswerUpdatedAt() {
            return answer_updated_at;
        }

        public boolean isVisibleToAll() {
            return is_visible_to_all;
        }

        public String getReply() {
            return reply;
        }

        public User getRepliedBy() {
            return replied_by;
        }


    }
}
