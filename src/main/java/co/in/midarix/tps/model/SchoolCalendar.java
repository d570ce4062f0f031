package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;

/**
 * Holds one school calendar event with its date, description and holiday and active flags. The
 * same class serves as a section header row when made through its constructor.
 */
public class SchoolCalendar implements Serializable {

    private String _id;
    private String event_name;
    private String event_date;
    private String event_description;
    private boolean is_holiday;
    private boolean is_active;

    private boolean mIsHeader = false;

    /**
     * The only constructor sets the name and marks the object as a header, leaving the date,
     * description and flags at their defaults.
     */
    public SchoolCalendar(String eventName) {
        event_name = eventName;
        mIsHeader = true;
    }

    public String getId() {
        return _id;
    }

    public String getEventName() {
        return event_name;
    }

    public String getEventDate() {
        return event_date;
    }

    public String getDay() {
        // Passes event_date to DateTimeHelper.getDay as is. For a header made by the constructor,
        // that value is null.
        return DateTimeHelper.getDay(event_date);
    }

    public boolean isHoliday() {
        return is_holiday;
    }

    public boolean isActive() {
        return is_active;
    }

    public boolean isHeader() {
        return mIsHeader;
    }

    public String getEventDescription() {
        return event_description;
    }

}
