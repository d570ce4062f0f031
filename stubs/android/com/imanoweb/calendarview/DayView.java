// Small working replacement of the CustomCalendarView library (not served by any registry), written from its callers.
// One day cell of the month grid.
package com.imanoweb.calendarview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayView extends TextView {
    private Date mDate;

    public DayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 16, 0, 16);
    }

    void bind(Date date, boolean inMonth, List<DayDecorator> decorators) {
        mDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        setTextColor(inMonth ? 0xFF212121 : 0xFFAAAAAA);
        setBackgroundColor(0x00000000);
        if (decorators != null) {
            for (DayDecorator decorator : decorators) {
                decorator.decorate(this);
            }
        }
    }

    public Date getDate() {
        return mDate;
    }
}
