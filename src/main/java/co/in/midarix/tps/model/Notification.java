/*
 * One notification with title, message and creation time; the time is formatted for display on
 * each call.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;

public class Notification implements Serializable {
    private String title;
    private String message;
    private String created_at;
    public String getTitle() {
        return title;
    }
    public String getMessage() {
        return message;
    }
    /**
     * Reformats created_at through DateTimeHelper on every call; nothing is cached.
     */
    public String getDisplayTime() {
        return DateTimeHelper.getUIDateTime(created_at);
    }
}
