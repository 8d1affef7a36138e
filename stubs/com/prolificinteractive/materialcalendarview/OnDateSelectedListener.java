/*
 * Stand-in for MaterialCalendarView 2.x (com.prolificinteractive.materialcalendarview.OnDateSelectedListener):
 * told when the user picks a day.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
