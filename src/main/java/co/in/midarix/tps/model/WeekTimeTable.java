/*
 * Holds a week of periods as one list per weekday field, Sunday through Saturday. Each getter
 * returns its list as stored, which may be null since no fallback is given.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WeekTimeTable implements Serializable {

    private ArrayList<Period> Monday;
    private ArrayList<Period> Sunday;
    private ArrayList<Period> Saturday;
    private ArrayList<Period> Friday;
    private ArrayList<Period> Thursday;
    private ArrayList<Period> Wednesday;
    private ArrayList<Period> Tuesday;

    public ArrayList<Period> getMonday() {
        return Monday;
    }

    public ArrayList<Period> getSunday() {
        return Sunday;
    }

    public ArrayList<Period> getSaturday() {
        return Saturday;
    }

    public ArrayList<Period> getFriday() {
        return Friday;
    }

    public ArrayList<Period> getThursday() {
        return Thursday;
    }

    public ArrayList<Period> getWednesday() {
        return Wednesday;
    }

    public ArrayList<Period> getTuesday() {
        return Tuesday;
    }

    /**
     * A lighter period than TimeTable.Period: it holds only a number and the parallel class and
     * subject lists. Its getters return the lists as stored, and no code here pairs them.
     */
    public static class Period implements Serializable {

        private int period_number;
        private ArrayList<String> classes;
        private ArrayList<String> subjects;

        public int getPeriod_number() {
            return period_number;
        }

        public ArrayList<String> getSubjects() {
            return subjects;
        }

        public ArrayList<String> getClasses() {
            return classes;
        }
    }
}
