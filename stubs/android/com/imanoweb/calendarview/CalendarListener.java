// Small working replacement of the CustomCalendarView library (not served by any registry), written from its callers.
package com.imanoweb.calendarview;

import java.util.Date;

public interface CalendarListener {
    void onDateSelected(Date date);

    void onMonthChanged(Date date);
}
