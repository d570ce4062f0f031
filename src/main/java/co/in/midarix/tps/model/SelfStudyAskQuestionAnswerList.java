package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

/**
 * One self-study forum question with a page of its answers ("result" of
 * GET /api/self-study-ask-a-question/question/{id}/{start}/{end}); total is the number of answers
 * the server holds, which may exceed the answers in this page.
 */
public class SelfStudyAskQuestionAnswerList implements Serializable {

    private Questions questions;
    private int total;

    public Questions getQuestions() {
        return questions;
    }

    public int getTotal() {
        return total;
    }

    /**
     * The question as the forum list shows it, with its answers.
     */
    public static class Questions extends SelfStudyAskQuestionList.Question {
        private List<Answers> answers;

        public List<Answers> getAnswers() {
            return answers;
        }
    }

    public static class Answers implements Serializable {
        private String _id;
        private String answer;
        private String created_at;
        private User_Id user_id;

        public String get_id() {
            return _id;
        }

        public String getAnswer() {
            return answer;
        }

        public String getCreated_at() {
            return created_at;
        }

        public User_Id getUser_id() {
            return user_id;
        }
    }

    /**
     * An answer's author, as the server nests it under user_id.
     */
    public static class User_Id extends SelfStudyAskQuestionList.User_Id {
    }
}
