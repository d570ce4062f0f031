// Small working replacement of the CustomCalendarView library (not served by any registry), written from its callers.
// A month of days in a grid under a title with previous/next buttons; the decorators are applied to
// each day, and the listener is told of a chosen day and of a month change.
package com.imanoweb.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {
    private final TextView mTitleView;
    private final LinearLayout mGrid;
    private Calendar mMonth = Calendar.getInstance();
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private boolean mShowOverflowDate = true;
    private List<DayDecorator> mDecorators;
    private CalendarListener mCalendarListener;

    /**
     * The attrs here only reach LinearLayout: the library's own styling attributes, such as
     * calendarBackgroundColor and calendarTitleTextColor, are not read, so the header and day
     * colours and sizes set in this class apply whatever the layout XML says.
     */
    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextSize(18);
        header.addView(previous);
        header.addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        addView(header);
        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        addView(mGrid);
        refreshCalendar(mMonth);
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
    }

    public void setShowOverflowDate(boolean showOverflowDate) {
        mShowOverflowDate = showOverflowDate;
    }

    public void setDecorators(List<DayDecorator> decorators) {
        mDecorators = decorators;
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        mCalendarListener = calendarListener;
    }

    public void markDayAsSelectedDay(Date date) {
        for (int w = 0; w < mGrid.getChildCount(); w++) {
            LinearLayout week = (LinearLayout) mGrid.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                DayView dayView = (DayView) week.getChildAt(d);
                if (dayView.getDate() != null && sameDay(dayView.getDate(), date)) {
                    dayView.setBackgroundColor(0xFFBBDEFB);
                }
            }
        }
    }

    public void refreshCalendar(Calendar month) {
        mMonth = (Calendar) month.clone();
        mTitleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(mMonth.getTime()));
        mGrid.removeAllViews();
        Calendar day = (Calendar) mMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        int lead = (day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7;
        day.add(Calendar.DATE, -lead);
        LinearLayout week = null;
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.ENGLISH);
        LinearLayout names = new LinearLayout(getContext());
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            Calendar c = (Calendar) day.clone();
            c.add(Calendar.DATE, i);
            name.setText(dayName.format(c.getTime()));
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        mGrid.addView(names);
        for (int i = 0; i < 42; i++) {
            if (i % 7 == 0) {
                if (i > 0 && day.get(Calendar.MONTH) != mMonth.get(Calendar.MONTH)) {
                    break;
                }
                week = new LinearLayout(getContext());
                mGrid.addView(week);
            }
            final DayView dayView = new DayView(getContext());
            boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
            dayView.bind(day.getTime(), inMonth, mDecorators);
            if (!inMonth && !mShowOverflowDate) {
                dayView.setVisibility(INVISIBLE);
            }
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    markDayAsSelectedDay(dayView.getDate());
                    if (mCalendarListener != null) {
                        mCalendarListener.onDateSelected(dayView.getDate());
                    }
                }
            });
            week.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            day.add(Calendar.DATE, 1);
        }
    }

    private void changeMonth(int months) {
        mMonth.add(Calendar.MONTH, months);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        refreshCalendar(mMonth);
        if (mCalendarListener != null) {
            mCalendarListener.onMonthChanged(mMonth.getTime());
        }
    }

    private static boolean sameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
