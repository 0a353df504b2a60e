/*
 * A plain holder for one day's date fields and flags, filled through its setters by whatever
 * builds the strip; nothing is validated or derived here.
 */
package com.bridarex.chair.widget.calendar2;

/**
 * One day of the report's date strip. week runs from 0 (Sunday) to 6 (Saturday).
 */
public class ChairCalendar {
    private int year;
    private int month;
    private int day;
    private int week;
    /**
     * weekend and currentDay are stored flags, not computed from the date, so callers must set
     * them to match year, month and day.
     */
    private boolean weekend;
    private boolean currentDay;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public boolean isWeekend() {
        return weekend;
    }

    public void setWeekend(boolean weekend) {
        this.weekend = weekend;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(boolean currentDay) {
        this.currentDay = currentDay;
    }
}
