package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the self-study question forum: the questions asked for a class and subject, plus the
 * server's total count, which may exceed questions.size(). Each question carries its like and
 * dislike counts (with the current user's own vote) and its author in user_id.
 */
public class SelfStudyAskQuestionList implements Serializable {

    private List<Question> questions;
    private int total;

    public List<Question> getQuestions() {
        return questions;
    }

    public int getTotal() {
        return total;
    }

    public static class Question implements Serializable {
        private String _id;
        private String question_title;
        private String question_desc;
        private int answer_count;
        private String created_at;
        private Likes likes;
        private Dislikes dislikes;
        private User_Id user_id;

        public String get_id() {
            return _id;
        }

        public String getQuestion_title() {
            return question_title;
        }

        public String getQuestion_desc() {
            return question_desc;
        }

        public int getAnswer_count() {
            return answer_count;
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
     * The question's author, as the server nests it under user_id.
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
