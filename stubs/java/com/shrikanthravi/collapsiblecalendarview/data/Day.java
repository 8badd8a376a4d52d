// Stand-in for Day of the collapsible calendar view (com.shrikanthravi.collapsiblecalendarview),
// which is not served: one calendar day, month counted from 0 as in java.util.Calendar.
package com.shrikanthravi.collapsiblecalendarview.data;

public final class Day {
    private final int year;
    private final int month;
    private final int day;

    public Day(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Day && ((Day) o).year == year && ((Day) o).month == month && ((Day) o).day == day;
    }

    @Override
    public int hashCode() { return (year * 12 + month) * 31 + day; }

    @Override
    public String toString() { return year + "-" + (month + 1) + "-" + day; }
}
