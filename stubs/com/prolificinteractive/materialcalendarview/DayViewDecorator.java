/*
 * Stand-in for MaterialCalendarView 2.x (com.prolificinteractive.materialcalendarview.DayViewDecorator): picks the
 * days it applies to and changes how they are shown.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
