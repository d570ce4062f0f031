/*
 * One question of a multiple-choice exercise with four options, instructions, the answer and a
 * number. It has public fields, and the constructor fills all of them through the setters.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class HelloEnglish implements Serializable {

    /**
     * Public capitalized fields can be read or written directly, bypassing the setters.
     */
    public int Number;

    public String Questions;

    public String OptionA;
    public String OptionB;
    public String OptionC;
    public String OptionD;
    public String instructions;

    public String Answer;

    /**
     * The question number comes last in the parameter list, after answer, and instruction comes
     * before answer, so arguments must follow that order.
     */
    public HelloEnglish(String questions, String optionA, String optionB, String optionC, String optionD, String instruction, String answer, int number){
        setQuestions(questions);
        setOptionA(optionA);
        setOptionB(optionB);
        setOptionC(optionC);
        setOptionD(optionD);
        setInstructions((instruction));
        setAnswer(answer);
        setNumber(number);
    }

    public void setQuestions(String question){
        this.Questions = question;
    }
    public void setOptionA(String optionA){
        this.OptionA = optionA;
    }
    public void setOptionB(String optionB){
        this.OptionB = optionB;
    }
    public void setOptionC(String optionC){
        this.OptionC = optionC;
    }
    public void setOptionD(String optionD){
        this.OptionD = optionD;
    }
    public void setInstructions(String instruction){
        this.instructions = instruction;
    }
    public void setAnswer(String answer){
        this.Answer = answer;
    }
    public void setNumber(int number) {
        this.Number = number;
    }
}
