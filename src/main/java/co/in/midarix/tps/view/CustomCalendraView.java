/*
 * Calendar view subclass that keeps all base behaviour except selected-day marking, whose override
 * is empty, so the base marking code never runs.
 */
package co.in.midarix.tps.view;

import android.content.Context;
import android.util.AttributeSet;

import com.imanoweb.calendarview.CustomCalendarView;

import java.util.Date;

public class CustomCalendraView extends CustomCalendarView {

   public CustomCalendraView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // Selected days are intentionally not marked
   @Override public void markDayAsSelectedDay(Date date) {}
}
