/*
 * Timetable entry parsed by Gson, with converters that turn entries into CalendarCell objects from
 * the calendar view. course_day is held in seconds, so both converters turn it into milliseconds
 * before building a cell and pass the item itself as the cell's last argument. The list converter
 * also compares each entry's time with the current time to set one flag, then sorts the cells by
 * CalendarCell's own ordering.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.melmenex.koreanclass.view.CalendarView.CalendarCell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimetableItem implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("course_id")
    private int mCourseId;
    @SerializedName("userid")
    private String mUserId;
    @SerializedName("teacher_id")
    private int mTeacherId;
    /**
     * Seconds since the epoch, not milliseconds; the converters scale it with
     * TimeUnit.SECONDS.toMillis.
     */
    @SerializedName("course_day")
    private long mDate;
    @SerializedName("title")
    private String mLabel;
    @SerializedName("add_time")
    private long mAddTime;
    @SerializedName("chapter_id")
    private int mChapterId;
    @SerializedName("status")
    private int mStatus;

    public int getId() {
        return mId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public long getDate() {
        return mDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Passes a fixed true for the argument that the list converter computes from compareSameDay,
     * so the same item can get a different cell here than from the list version.
     */
    public static CalendarCell convertTo(TimetableItem item) {
        CalendarCell cell = new CalendarCell(
                TimeUnit.SECONDS.toMillis(item.getDate()),
                item.getLabel(),
                true,
                true,
                false,
                item);
        return cell;
    }

    public static List<CalendarCell> convertTo(List<TimetableItem> items) {
        List<CalendarCell> cells = new ArrayList<>();
        // The current time is read once before the loop, so every item is compared against the
        // same instant; an item with date 86400 becomes 86400000 ms before the comparison.
        Calendar today = Calendar.getInstance();
        long nowDateTime = today.getTimeInMillis();
        // A null list throws NullPointerException here, and an empty list gives an empty result.
        for (TimetableItem item : items) {
            long mills = TimeUnit.SECONDS.toMillis(item.getDate());
            cells.add(new CalendarCell(mills, item.getLabel(), true,
                    CalendarCell.compareSameDay(nowDateTime, mills) > 0, false, item));
        }
        // Sorting happens after all cells are built, so the result order comes from CalendarCell's
        // comparison, not from the order of the input items.
        Collections.sort(cells);
        return cells;
    }
}
