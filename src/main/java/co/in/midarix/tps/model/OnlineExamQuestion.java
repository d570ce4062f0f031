/*
 * One online exam question with its four options, correct answer, audit fields and two separate
 * response values. user_response is read-only, while answerByUser has a setter and can be changed
 * locally.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class OnlineExamQuestion implements Serializable {
    private String _id;
    private String question;
    private int sequence;
    private String answer;
    private String created_by;
    private String updated_by;
    private String created_at;
    private String updated_at;
    private boolean is_active;
    private Options options;
    /**
     * Read-only response value with no setter, separate from answerByUser.
     */
    private String user_response;

    /**
     * The only field with a setter, so this is where a new selection is recorded.
     */
    private String answerByUser;

    public String getId() {
        return _id;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getQuestion() {
        return question;
    }

    public int getSequence() {
        return sequence;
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

    public String getUserResponse() {
        return user_response;
    }

    public String getAnswerByUser() {
        return answerByUser;
    }

    public void setAnswerByUser(String answerByUser) {
        this.answerByUser = answerByUser;
    }


    /**
     * The four option texts, a to d; non-static inner class, so each needs an enclosing question.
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
}
