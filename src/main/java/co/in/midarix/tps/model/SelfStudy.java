/*
 * Holds one self-study unit: its title, description, content, question and point totals, a
 * presence flag, the id of the next unit, and a nested Standard and subject. Unlike most models
 * here it has setters for every field. Callers can therefore build or edit an instance after
 * creating it with either constructor.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class SelfStudy implements Serializable {

    private String next_self_study_id;
    private String _id;
    private String title;
    private String description;
    private String content;
    private int totalQuestions;
    private int totalPoints;
    /**
     * This field is package-private, unlike the others. Both setPresent and setIsPresent write it,
     * and isPresent reads it.
     */
    boolean isPresent = false;
    private Standard standard;
    private SelfStudySubject subject;

    public SelfStudy() {
    }

    /**
     * Sets only the title; every other reference field stays null and the numbers stay 0.
     */
    public SelfStudy(String title) {
        this.title = title;
    }

    /**
     * getId and get_id return the same _id field, and setId and set_id both write it. Either pair
     * can be used and the two always agree.
     */
    public String getId() {
        return _id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getNext_self_study_id() {
        return next_self_study_id;
    }

    public void setNext_self_study_id(String next_self_study_id) {
        this.next_self_study_id = next_self_study_id;
    }

    /**
     * Has the same effect as setIsPresent.
     */
    public void setPresent(boolean present) {
        isPresent = present;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public Standard getStandard() {
        return standard;
    }

    public void setStandard(Standard standard) {
        this.standard = standard;
    }

    public SelfStudySubject getSubject() {
        return subject;
    }

    public void setSubject(SelfStudySubject subject) {
        this.subject = subject;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setIsPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }


    /**
     * This is a non-static inner class, so each instance holds a reference to its enclosing
     * SelfStudy. Standard is built the same way.
     */
    public class SelfStudySubject implements Serializable {

        private String _id;
        private String subject_name;

        public String getId() {
            return _id;
        }

        public void setId(String _id) {
            this._id = _id;
        }

        public String getSubjectName() {
            return subject_name;
        }

        public void setSubjectName(String subjectName) {
            this.subject_name = subjectName;
        }

    }

    public class Standard implements Serializable {

        private String _id;
        private String title;

        public String getId() {
            return _id;
        }

        public void setId(String _id) {
            this._id = _id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }
}
