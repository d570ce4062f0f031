package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

/**
 * Practice questions of one self-study lesson ("result" of GET /api/self-study/{id}/question).
 * A question's type is "1" (one right option), "2" (several right options) or "3" (typed answer);
 * answers holds the right option letters ("a".."d") or, for type 3, the expected text.
 */
public class SelfStudyQuestion implements Serializable {

    private List<Question> questions;

    public List<Question> getQuestions() {
        return questions;
    }

    public static class Question implements Serializable {
        private String type;
        private String question;
        private Option options;
        private int points;
        private List<String> answers;

        public String getType() {
            return type;
        }

        public String getQuestion() {
            return question;
        }

        public Option getOptions() {
            return options;
        }

        public int getPoints() {
            return points;
        }

        public List<String> getAnswers() {
            return answers;
        }
    }

    public static class Option implements Serializable {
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
