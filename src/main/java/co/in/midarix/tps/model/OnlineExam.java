/*
 * Describes an online exam: name, creator, date and timing, duration, question count, session,
 * target classes, rules and questions. Questions and rules are the only fields with setters, so
 * they can be replaced after the object is created. The creator is an inner class tied to its
 * OnlineExam.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class OnlineExam implements Serializable {
    private String _id;
    private String exam_name;
    private CreatedBy created_by;
    private String exam_date;
    private String exam_timing;
    /**
     * Plain int; this class gives it no unit.
     */
    private int time_duration;
    /**
     * Stored separately from questions, so it may differ from getQuestions().size(), for example
     * before questions are loaded.
     */
    private int number_of_questions;
    private String session_year;
    private boolean is_exam_finished;
    private List<OnlineExamQuestion> questions;
    private List<String> class_id;
    private List<Rule> exam_rules;

    public String getId() {
        return _id;
    }

    public String getExamName() {
        return exam_name;
    }

    public String getExamDate() {
        return exam_date;
    }

    public String getExamTiming() {
        return exam_timing;
    }

    public int getTimeDuration() {
        return time_duration;
    }

    public int getNumberOfQuestions() {
        return number_of_questions;
    }

    public String getSessionYear() {
        return session_year;
    }

    public List<OnlineExamQuestion> getQuestions() {
        return questions;
    }

    /**
     * Replaces the reference, so the exam keeps the list passed in.
     */
    public void setQuestions(List<OnlineExamQuestion> questions) {
        this.questions = questions;
    }

    public List<String> getClassIds() {
        return class_id;
    }

    public boolean isExamFinished() {
        return is_exam_finished;
    }

    public List<Rule> getRules() {
        return exam_rules;
    }

    /**
     * Same as setQuestions: the given list is stored as the exam's rules.
     */
    public void setRules(List<Rule> rules) {
        this.exam_rules = rules;
    }

    public CreatedBy getCreatedBy() {
        return created_by;
    }

    /**
     * Non-static inner class, so it needs an enclosing OnlineExam; it has only getters.
     */
    public class CreatedBy implements Serializable {
        private String _id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String profile_image;

        public String getId() {
            return _id;
        }

        public String getFirstName() {
            return first_name;
        }

        public String getMiddleName() {
            return middle_name;
        }

        public String getLastName() {
            return last_name;
        }

        public String getProfileImage() {
            return profile_image;
        }
    }
}
