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

    public static class Questions implements Serializable {
        private String _id;
        private String question_title;
        private String question_desc;
        private String created_at;
        private Likes likes;
        private Dislikes dislikes;
        private User_Id user_id;
        private List<Answers> answers;

        public String get_id() {
            return _id;
        }

        public String getQuestion_title() {
            return question_title;
        }

        public String getQuestion_desc() {
            return question_desc;
        }

        public String getCreated_at() {
            return created_at;
        }

        public Likes getLikes() {
            return likes;
        }

        public Dislikes getDislikes() {
            return dislikes;
        }

        public User_Id getUser_id() {
            return user_id;
        }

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

    public static class Likes implements Serializable {
        private int count;
        private boolean my_likes;

        public int getCount() {
            return count;
        }

        public boolean isMy_likes() {
            return my_likes;
        }
    }

    public static class Dislikes implements Serializable {
        private int count;
        private boolean my_dislikes;

        public int getCount() {
            return count;
        }

        public boolean isMy_dislikes() {
            return my_dislikes;
        }
    }

    /**
     * Author of a question or answer, as the server nests it under user_id.
     */
    public static class User_Id implements Serializable {
        private String _id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String profile_image;

        public String get_id() {
            return _id;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getMiddle_name() {
            return middle_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getProfile_image() {
            return profile_image;
        }
    }
}
