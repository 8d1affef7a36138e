/*
 * Stand-in for MaterialCalendarView 2.x (com.prolificinteractive.materialcalendarview.DayViewFacade): what a
 * decorator may change on the days it decorates.
 */
package com.prolificinteractive.materialcalendarview;

public final class DayViewFacade {
    private boolean daysDisabled;

    DayViewFacade() {
    }

    /** Disabled days are greyed out and cannot be selected. */
    public void setDaysDisabled(boolean daysDisabled) {
        this.daysDisabled = daysDisabled;
    }

    boolean areDaysDisabled() {
        return daysDisabled;
    }
}
