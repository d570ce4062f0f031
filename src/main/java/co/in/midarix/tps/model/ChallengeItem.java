/*
 * Holds a single challenge question for a user, decoded from JSON, and formats its date for
 * display through DateTimeHelper.getUIDate.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;

public class ChallengeItem implements Serializable {
    private String _id;
    private String user_id;
    private String question;
    private String date;
    private boolean is_accepted;

    public String getId() {
        return _id;
    }

    public String getQuestion() {
        return question;
    }

    public String getUserId() {
        return user_id;
    }

    public boolean isAccepted() {
        return is_accepted;
    }

    /**
     * Formats on every call; the raw date string has no getter of its own.
     */
    public String getDisplayTime() {
        return DateTimeHelper.getUIDate(date);
    }

}
