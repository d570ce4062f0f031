/*
 * Describes a quiz that runs over a date range for a set of classes, with its questions and rules,
 * decoded from JSON keys that match the field names. Only the rules can be replaced after
 * decoding, through setRules.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class DailyQuiz implements Serializable {
    private String _id;
    private String quiz_name;
    private String quiz_start_date;
    private String quiz_end_date;
    /**
     * Stored as a String here, whereas the other models hold session_year as an int.
     */
    private String session_year;
    private boolean is_active;
    private List<DailyQuizQuestion> questions;
    private List<String> class_id;
    private List<Rule> quiz_rules;

    public String getId() {
        return _id;
    }

    public String getQuizName() {
        return quiz_name;
    }

    public String getQuizStartDate() {
        return quiz_start_date;
    }

    public String getQuizEndDate() {
        return quiz_end_date;
    }

    public String getSessionYear() {
        return session_year;
    }

    public boolean isActive() {
        return is_active;
    }

    /**
     * Returns null, not an empty list, when questions is absent.
     */
    public List<DailyQuizQuestion> getQuestions() {
        return questions;
    }

    public List<String> getClassId() {
        return class_id;
    }

    public List<Rule> getRules() {
        return quiz_rules;
    }

    public void setRules(List<Rule> rules) {
        this.quiz_rules = rules;
    }

}
