/*
 * Holds a quiz or exam outcome: its names, the question count and one StudentResult per student.
 * getStudents may return null, since no fallback list is supplied.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class Result implements Serializable {

    private String quiz_name;
    private String exam_name;
    private int totalQuestions;
    private List<StudentResult> students;

    public String getExam_name() {
        return exam_name;
    }

    public String getQuiz_name() {
        return quiz_name;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public List<StudentResult> getStudents() {
        return students;
    }

}
