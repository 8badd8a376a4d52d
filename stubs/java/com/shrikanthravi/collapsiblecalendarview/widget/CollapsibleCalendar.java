// Stand-in for CollapsibleCalendar of the collapsible calendar view
// (com.shrikanthravi.collapsiblecalendarview), which is not served. A month grid, Sunday first: a
// header with the month and arrows to the months before and after, the weekday names, and the
// weeks of the month. Days with an event tag are tinted, the selected day is circled; a tap on a
// day selects it and tells the listener. Collapsed, only the selected day's week shows; a tap on
// the month title collapses or expands the grid.
package com.shrikanthravi.collapsiblecalendarview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shrikanthravi.collapsiblecalendarview.data.Day;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CollapsibleCalendar extends LinearLayout {

    /** What the calendar reports to its user. */
    public interface CalendarListener {
        /** A day was selected; getSelectedDay() returns it. */
        void onDaySelect();

        /** A day's cell was tapped (before onDaySelect). */
        void onItemClick(View view);

        /** reload() drew the event tags anew. */
        void onDataUpdate();

        /** The grid moved to another month. */
        void onMonthChange();

        void onCollapse();

        void onExpand();
    }

    /**
     * Which days can be picked: at most prevDays days before today and at most nextDaysBlocked days
     * after it (days past that are blocked). A negative value sets no limit; Params() sets none.
     */
    public static final class Params {
        public final int prevDays;
        public final int nextDaysBlocked;

        public Params() {
            this(-1, -1);
        }

        public Params(int prevDays, int nextDaysBlocked) {
            this.prevDays = prevDays;
            this.nextDaysBlocked = nextDaysBlocked;
        }
    }

    private static final int SELECTED = 0xFF1565C0;
    private static final int TAGGED = 0x66E53935;
    private static final int TEXT = 0xFF212121;
    private static final int BLOCKED = 0xFFBDBDBD;

    private final TextView title;
    private final LinearLayout weeks;
    /** The first day of the month shown. */
    private final Calendar shown = Calendar.getInstance();
    private final List<Day> eventTags = new ArrayList<>();
    private Params params = new Params();
    private CalendarListener listener;
    private Day selectedDay;
    private boolean expanded = true;

    public CollapsibleCalendar(Context context) {
        this(context, null);
    }

    public CollapsibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        shown.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout header = row(this);
        TextView previous = cell(header, "\u2039");
        previous.setTextSize(24);
        previous.setOnClickListener(v -> moveMonth(-1));
        title = cell(header, "");
        title.setTextSize(16);
        ((LayoutParams) ((View) title.getParent()).getLayoutParams()).weight = 5;
        title.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        title.setOnClickListener(v -> {
            if (expanded) collapse(0); else expand(0);
        });
        TextView next = cell(header, "\u203A");
        next.setTextSize(24);
        next.setOnClickListener(v -> moveMonth(1));

        LinearLayout names = row(this);
        String[] shortNames = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) cell(names, shortNames[i]);

        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks);
        redraw();
    }

    public void setParams(Params params) {
        this.params = params;
        redraw();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    /** The selected day, null until one is selected. */
    public Day getSelectedDay() {
        return selectedDay;
    }

    /** Selects the day, shows its month and calls onDaySelect. */
    public void select(Day day) {
        selectedDay = day;
        shown.set(day.getYear(), day.getMonth(), 1);
        redraw();
        if (listener != null) listener.onDaySelect();
    }

    /** Marks the day (month from 0) as having events. */
    public void addEventTag(int year, int month, int day) {
        Day tag = new Day(year, month, day);
        if (!eventTags.contains(tag)) {
            eventTags.add(tag);
            redraw();
        }
    }

    /** Forgets every event tag; reload() shows the change. */
    public void clearEventTags() {
        eventTags.clear();
    }

    /** Draws the grid anew and calls onDataUpdate. */
    public void reload() {
        redraw();
        if (listener != null) listener.onDataUpdate();
    }

    /** Shows only the selected day's week. The grid changes at once; duration (ms) is not used. */
    public void collapse(int duration) {
        expanded = false;
        redraw();
        if (listener != null) listener.onCollapse();
    }

    /** Shows every week of the month. The grid changes at once; duration (ms) is not used. */
    public void expand(int duration) {
        expanded = true;
        redraw();
        if (listener != null) listener.onExpand();
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void moveMonth(int months) {
        shown.add(Calendar.MONTH, months);
        redraw();
        if (listener != null) listener.onMonthChange();
    }

    private void redraw() {
        title.setText(DateFormat.format("MMMM yyyy", shown));
        weeks.removeAllViews();
        int year = shown.get(Calendar.YEAR);
        int month = shown.get(Calendar.MONTH);
        int lead = shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int count = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean selectionShown = selectedDay != null
                && selectedDay.getYear() == year && selectedDay.getMonth() == month;
        // Each row starts on a Sunday; i counts the month's days from 0.
        for (int start = -lead; start < count; start += 7) {
            LinearLayout week = row(weeks);
            boolean hasSelected = false;
            for (int i = start; i < start + 7; i++) {
                if (i < 0 || i >= count) {
                    cell(week, "");
                    continue;
                }
                Day day = new Day(year, month, i + 1);
                TextView cell = cell(week, String.valueOf(i + 1));
                boolean blocked = isBlocked(day);
                cell.setTextColor(blocked ? BLOCKED : TEXT);
                if (day.equals(selectedDay)) {
                    cell.setBackground(circle(SELECTED));
                    cell.setTextColor(Color.WHITE);
                    hasSelected = true;
                } else if (eventTags.contains(day)) {
                    cell.setBackground(circle(TAGGED));
                }
                if (!blocked) {
                    cell.setOnClickListener(v -> {
                        if (listener != null) listener.onItemClick(v);
                        select(day);
                    });
                }
            }
            if (!expanded && !hasSelected && (selectionShown || start != -lead)) weeks.removeView(week);
        }
    }

    private boolean isBlocked(Day day) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.set(day.getYear(), day.getMonth(), day.getDay());
        // Whole days from today to the day; the hour and minute are the same on both.
        long days = Math.round((other.getTimeInMillis() - today.getTimeInMillis()) / 86_400_000.0);
        return (params.prevDays >= 0 && days < -params.prevDays)
                || (params.nextDaysBlocked >= 0 && days > params.nextDaysBlocked);
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        parent.addView(row);
        return row;
    }

    /** A day-sized text cell centred in its seventh of the row. */
    private TextView cell(LinearLayout row, String text) {
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(getContext());
        row.addView(frame, new LayoutParams(0, size + 4, 1f));
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        cell.setTextColor(TEXT);
        frame.addView(cell, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return cell;
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }
}
