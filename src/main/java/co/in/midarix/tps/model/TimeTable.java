/*
 * Holds one day's timetable as a list of Period entries. Each Period keeps parallel class and
 * subject lists and can join them into one text line per pair.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimeTable implements Serializable {

    private String _id;
    private String day_name;
    private ArrayList<Period> periods;

    public String getDayName() {
        return day_name;
    }

    public ArrayList<Period> getPeriods() {
        return periods;
    }

    public static class Period implements Serializable {

        private String _id;
        private int period_number;
        private User teacher_id;
        private String subject_id;
        private String bell_timings;
        private List<String> classes;
        private List<String> subjects;



        public int getPeriodNumber() {
            return period_number;
        }

        public User getUser() {
            return teacher_id;
        }

        public String getBellTimings() {
            return bell_timings;
        }

        public String getSubjectName()
        {
            // Returns the subject_id field as stored.
            return subject_id;
        }

        public String getSubjectString()
        {
            // Pairs classes and subjects by index up to the shorter list, with a newline between
            // pairs and none at the end. Classes ["5A","6B","7C"] with subjects ["Math","Art"]
            // give minSize 2 and the text "5A Math\n6B Art". Empty lists give "". Both lists must
            // be non-null.
            StringBuilder result = new StringBuilder();

            int minSize = Math.min(classes.size(), subjects.size());

            for (int i = 0; i < minSize; i ++)
            {
                result.append(classes.get(i) + " " + subjects.get(i));
                if (i < minSize - 1)
                {
                    result.append("\n");
                }
            }

            return result.toString();
        }

        /**
         * Fills only the number and the two lists; the teacher, subject id and bell timings stay
         * null.
         */
        public Period(int number, List<String> classes, List<String> subjects)
        {
            period_number = number;
            this.classes = classes;
            this.subjects = subjects;
        }

    }

    public TimeTable(String dayName, ArrayList<Period> periods)
    {
        day_name = dayName;
        this.periods = periods;
    }

}
