/*
 * Stand-in for MaterialCalendarView 2.x (com.prolificinteractive.materialcalendarview.MaterialCalendarView), taking
 * threetenbp LocalDate as its dates; the served 1.4.x has another API. A month calendar: a title row with the
 * previous/next month buttons, the weekday names and a grid of day cells. Days outside the minimum and maximum
 * dates, or disabled by a decorator, are greyed out; tapping another day selects it (drawn in the selection colour)
 * and tells the OnDateSelectedListener.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final TextView[] cells = new TextView[42];
    private LocalDate month;
    private LocalDate selected;
    private LocalDate minimum;
    private LocalDate maximum;
    private int selectionColor = 0xFF3F51B5;
    private OnDateSelectedListener listener;
    private State state = new State(null, null);

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        // XML attributes such as mcv_selectionColor are only passed on to LinearLayout here,
        // whereas the library reads them from attrs.
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = row();
        previous = cell("<");
        title = cell("");
        next = cell(">");
        header.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header);
        previous.setOnClickListener(v -> showMonth(month.minusMonths(1)));
        next.setOnClickListener(v -> showMonth(month.plusMonths(1)));
        LinearLayout weekdays = row();
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 1; i <= 7; i++) {
            TextView name = cell(names[i]);
            name.setAlpha(0.6f);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);
        for (int r = 0; r < 6; r++) {
            LinearLayout week = row();
            for (int c = 0; c < 7; c++) {
                TextView day = cell("");
                int index = r * 7 + c;
                day.setOnClickListener(v -> select(index));
                cells[index] = day;
                week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(week);
        }
        month = LocalDate.now().withDayOfMonth(1);
        render();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        return view;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        render();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the date and shows its month; the listener is not told. */
    public void setSelectedDate(LocalDate date) {
        selected = date;
        if (date != null) {
            month = date.withDayOfMonth(1);
        }
        render();
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        render();
    }

    public State state() {
        return state;
    }

    private void showMonth(LocalDate first) {
        if (minimum != null && first.isBefore(minimum.withDayOfMonth(1))
                || maximum != null && first.isAfter(maximum.withDayOfMonth(1))) {
            return;
        }
        month = first;
        render();
    }

    private LocalDate dateAt(int index) {
        // Every week starts on Sunday here, which matches the weekday row built from indexes 1 to
        // 7 of getShortWeekdays, whereas the library by default starts on the locale's first day
        // of the week.
        int offset = month.getDayOfWeek().getValue() % 7; // Sunday starts the week
        LocalDate date = month.minusDays(offset).plusDays(index);
        return date.getMonthValue() == month.getMonthValue() ? date : null;
    }

    private boolean isEnabled(LocalDate date) {
        if (minimum != null && date.isBefore(minimum) || maximum != null && date.isAfter(maximum)) {
            return false;
        }
        CalendarDay day = new CalendarDay(date);
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                DayViewFacade facade = new DayViewFacade();
                decorator.decorate(facade);
                if (facade.areDaysDisabled()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void select(int index) {
        LocalDate date = dateAt(index);
        if (date == null || !isEnabled(date)) {
            return;
        }
        selected = date;
        render();
        if (listener != null) {
            listener.onDateSelected(this, new CalendarDay(date), true);
        }
    }

    private void render() {
        if (cells[41] == null) {
            return; // still being built
        }
        // The title gives the year and month as numbers here, whereas the library's default title
        // writes out the month's name with the year.
        title.setText(String.format(Locale.getDefault(), "%d-%02d", month.getYear(), month.getMonthValue()));
        previous.setEnabled(minimum == null || month.isAfter(minimum.withDayOfMonth(1)));
        next.setEnabled(maximum == null || month.isBefore(maximum.withDayOfMonth(1)));
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            LocalDate date = dateAt(i);
            cell.setText(date == null ? "" : String.valueOf(date.getDayOfMonth()));
            boolean enabled = date != null && isEnabled(date);
            cell.setEnabled(enabled);
            cell.setAlpha(date == null || enabled ? 1f : 0.3f);
            if (date != null && date.equals(selected)) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(selectionColor);
                cell.setBackground(circle);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackground(null);
                cell.setTextColor(Color.DKGRAY);
            }
        }
    }

    /** The calendar's date range. */
    public class State {
        private final LocalDate minimumDate;
        private final LocalDate maximumDate;

        State(LocalDate minimumDate, LocalDate maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(minimumDate, maximumDate);
        }
    }

    /** Changes the date range; nothing changes until commit(). */
    public class StateBuilder {
        private LocalDate minimumDate;
        private LocalDate maximumDate;

        StateBuilder(LocalDate minimumDate, LocalDate maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder setMinimumDate(LocalDate date) {
            minimumDate = date;
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            maximumDate = date;
            return this;
        }

        public void commit() {
            state = new State(minimumDate, maximumDate);
            minimum = minimumDate;
            maximum = maximumDate;
            if (minimum != null && month.isBefore(minimum.withDayOfMonth(1))) {
                month = minimum.withDayOfMonth(1);
            } else if (maximum != null && month.isAfter(maximum.withDayOfMonth(1))) {
                month = maximum.withDayOfMonth(1);
            }
            render();
        }
    }
}
