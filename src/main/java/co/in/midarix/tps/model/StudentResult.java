/*
 * Holds one student's quiz result: attempted and correctly attempted counts and a percentage. All
 * three are stored values, not computed here.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class StudentResult implements Serializable {

    private Student student;
    private int attempted;
    private int correct_attempted;
    private int percentage;

    public int getAttempted() {
        return attempted;
    }

    public int getCorrect_attempted() {
        return correct_attempted;
    }

    public int getPercentage() {
        return percentage;
    }

    public Student getStudent() {
        return student;
    }

}
