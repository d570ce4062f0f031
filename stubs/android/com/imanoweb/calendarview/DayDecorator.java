// Small working replacement of the CustomCalendarView library (not served by any registry), written from its callers.
package com.imanoweb.calendarview;

public interface DayDecorator {
    void decorate(DayView dayView);
}
