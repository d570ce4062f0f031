package co.in.midarix.tps.model;

import java.io.Serializable;

/**
 * One numbered rule of an online exam or daily quiz: {name, sequence}, sequence counting from 1.
 */
public class Rule implements Serializable {

    private String name;
    private int sequence;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

}
