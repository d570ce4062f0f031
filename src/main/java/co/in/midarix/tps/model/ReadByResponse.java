/*
 * Pairs one school class with a list of ReadBy rows. A row is either a header carrying just a
 * name, or an item carrying a student and a time that is formatted for display on request.
 */
package co.in.midarix.tps.model;

import android.text.TextUtils;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.util.ArrayList;

public class ReadByResponse {

    public ArrayList<ReadBy> getReadByList() {
        // A null read_by gives a new empty list on each call; that list is not stored back.
        return read_by == null ? new ArrayList<ReadBy>() : read_by;
    }

    public SchoolClass getSchoolClass() {
        return class_id;
    }

    private SchoolClass class_id;
    private ArrayList<ReadBy> read_by;

    public static class ReadBy {

        public static final int TYPE_ITEM = 0;
        public static final int TYPE_HEADER = 1;

        /**
         * Rows built here have only a name and a type; student and time stay null, which fits
         * header rows. Field initializers run before this body, so the given type replaces
         * TYPE_ITEM.
         */
        public ReadBy(String name, int type)
        {
            this.name = name;
            this.mType = type;
        }

        private int mType = TYPE_ITEM;

        //Type Header
        public final String name;

        //Type Item
        private Student student;
        private String time;

        public int getType() {
            return mType;
        }

        public boolean isHeader() {
            return mType == TYPE_HEADER;
        }

        public String getDisplayTime() {
            // A null or empty time gives null instead of being passed to
            // DateTimeHelper.getUIDateTime.
            return TextUtils.isEmpty(time) ? null : DateTimeHelper.getUIDateTime(time);
        }

        public Student getStudent() {
            return student;
        }

    }

}
