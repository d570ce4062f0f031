/*
 * Holds a list of wish messages, each with a sender, a date string and text, and formats each
 * message's timestamp as a plain time when it falls today or as a date-time otherwise.
 */
package co.in.midarix.tps.model;

import android.text.format.DateUtils;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;
import java.util.List;

public class WishList implements Serializable {

    private List<Messages> messages;

    public List<Messages> getMessages() {
        return messages;
    }

    @SuppressWarnings("unused")
    public class Messages implements Serializable {

        private User user;
        private String date;
        private String message;

        /**
         * Parses the date string to test whether it is today, then formats the same string again
         * with the time-only or date-time helper.
         */
        public String getDisplayTime() {
            if (DateUtils.isToday(DateTimeHelper.getDateFromString(date).getTime()))
                return DateTimeHelper.getUITimeFromIOSDate(date);
            else
                return DateTimeHelper.getUIDateTime(date);
        }

        public User getUser() {
            return user;
        }

        public String getMessage() {
            return message;
        }
    }
}
