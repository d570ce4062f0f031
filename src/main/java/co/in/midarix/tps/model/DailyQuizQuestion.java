/*
 * Models one quiz question with four lettered options, the correct answer and the user's state:
 * the chosen answer, the response, and the used_audience_poll and used_fifty_50 flags. Fields are
 * filled from JSON by name. The setters record the user's choice and flag changes locally on the
 * same object.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class DailyQuizQuestion implements Serializable {
    private String _id;
    private String question_date;
    private String question;
    private Options options;
    private String answer;
    private String updated_by;
    private boolean is_active;
    private String created_by;
    private String exam_id;
    private String created_at;
    private String updated_at;
    /**
     * Kept as a raw String; its format is not interpreted anywhere in this class.
     */
    private String fifty_50;
    private List<Rule> quiz_rules;
    /**
     * my_answer can be overwritten through setMyAnswer, while user_response has only a getter and
     * keeps its decoded value.
     */
    private String my_answer;
    private boolean used_audience_poll;
    private boolean used_fifty_50;
    private String user_response;

    public String getId() {
        return _id;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getQuestionDate() {
        return question_date;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public String getCreatedBy() {
        return created_by;
    }

    public String getUpdatedBy() {
        return updated_by;
    }

    public boolean isActive() {
        return is_active;
    }

    public Options getOptions() {
        return options;
    }

    public List<Rule> getRules() {
        return quiz_rules;
    }


    public String getFifty50() {
        return fifty_50;
    }

    public String getExamId() {
        return exam_id;
    }

    /**
     * Both usage flags read false when their keys are missing from the JSON.
     */
    public boolean isUsedAudiencePoll() {
        return used_audience_poll;
    }

    public void setUsedAudiencePoll(boolean usedAudiencePoll) {
        used_audience_poll = usedAudiencePoll;
    }

    public boolean isUsedFifty50() {
        return used_fifty_50;
    }

    public void setUsedFifty50(boolean usedFifty50) {
        used_fifty_50 = usedFifty50;
    }

    public String getMyAnswer() {
        return my_answer;
    }

    public void setMyAnswer(String myAnswer) {
        my_answer = myAnswer;
    }

    /**
     * A non-static inner class holding exactly four option texts, a to d; any option missing from
     * the JSON is null.
     */
    public class Options implements Serializable {
        private String a;
        private String b;
        private String c;
        private String d;

        public String getA() {
            return a;
        }

        public String getB() {
            return b;
        }

        public String getC() {
            return c;
        }

        public String getD() {
            return d;
        }

    }

    public String getUserResponse() {
        return user_response;
    }
}
