/*
 * Drives the wheel-based pickers (birthday, half-hour time, text array and room head count) by
 * setting wheel positions directly and reading results through the dialogs' getters or confirm
 * listeners. confirm presses the right-hand button and checks that the dialog closed, wheel looks
 * up a WheelView by id, and date formats a birthday as year-month-day. Listener results go into
 * mPicked in order, so each test reads them by index.
 */
package com.mellatec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.melmenex.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class WheelPickerTest {

    private Activity mActivity;
    private final List<Object> mPicked = new ArrayList<Object>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static WheelView wheel(Dialog dialog, int id) {
        return (WheelView) dialog.findViewById(id);
    }

    private static String date(BirthdayPickDialog d) {
        // The month is printed as the dialog reports it, so a February date reads "1990-2-28".
        return d.getYear() + "-" + d.getMonth() + "-" + d.getDay();
    }

    private static Calendar calendar(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, so month 2 is stored as 1; hour, minute and second keep
        // the current time.
        c.set(year, month - 1, day);
        return c;
    }

    @Test
    public void birthdayPickerGivesTheDateClampedToMonthAndLimits() {
        BirthdayPickDialog dialog = new BirthdayPickDialog(mActivity, 1990, 2, 31,
                d -> mPicked.add(date(d)), null);
        dialog.show();
        // February 1990 has 28 days; 2000 is a leap year
        confirm(dialog);
        assertEquals("1990-2-28", mPicked.get(0));
        // Getters work without showing the dialog first.
        assertEquals("2000-2-29", date(new BirthdayPickDialog(mActivity, 2000, 2, 29, null, null)));

        BirthdayPickDialog limited = new BirthdayPickDialog(mActivity, 1990, 5, 20, null, null);
        limited.setUpLimitTime(calendar(2000, 6, 15));
        limited.setLowLimitTime(calendar(1950, 3, 10));
        // The year wheel index is the year minus 1900, so index 110 is 2010, past the upper limit;
        // the whole date, month and day included, snaps to the limit 2000-6-15.
        wheel(limited, R.id.year).setCurrentItem(2010 - 1900);
        assertEquals("2000-6-15", date(limited));
        // Index 20 is 1920, before the lower limit, so the date snaps to 1950-3-10.
        wheel(limited, R.id.year).setCurrentItem(1920 - 1900);
        assertEquals("1950-3-10", date(limited));
    }

    @Test
    public void halfTimePickerGivesWholeOrHalfHours() {
        // Hour 25 comes back as 1 and minute 45 as 30.
        HalfTimePickDialog dialog = new HalfTimePickDialog(mActivity, 25, 45,
                d -> mPicked.add(d.getHour() + ":" + d.getMinute()), null);
        dialog.show();
        confirm(dialog);
        assertEquals("1:30", mPicked.get(0));

        // Minute 10 comes back as 0, so minutes round down to the half hour, as 45 did to 30.
        HalfTimePickDialog morning = new HalfTimePickDialog(mActivity, 9, 10, null, null);
        assertEquals(9, morning.getHour());
        assertEquals(0, morning.getMinute());
        // the minute wheel holds just :00 and :30 and does not turn round
        wheel(morning, R.id.minute).setCurrentItem(2);
        assertEquals(0, morning.getMinute());
    }

    @Test
    public void arrayAndPeoplePickersReturnThePickedEntry() {
        String[] levels = { "入门", "初级", "中级", "高级" };
        TextArrayWheelDialog levelDialog = new TextArrayWheelDialog(mActivity, 1, levels,
                d -> mPicked.add(levels[d.getCurrentItem()]), null);
        levelDialog.show();
        // Moves from the initial index 1 to index 2.
        wheel(levelDialog, R.id.text_wheel).setCurrentItem(2);
        confirm(levelDialog);
        assertEquals("中级", mPicked.get(0));

        // Starts with 3 and 4; the listener records the dialog itself.
        RoomPeopleDialog people = new RoomPeopleDialog(mActivity, 3, 4, d -> mPicked.add(d), null);
        people.show();
        // past 12 the count turns round to 0
        wheel(people, R.id.male_count).setCurrentItem(13);
        wheel(people, R.id.female_count).setCurrentItem(6);
        confirm(people);
        // Index 1, because the level text sits at index 0.
        assertSame(people, mPicked.get(1));
        assertEquals(0, people.getMaleCount());
        assertEquals(6, people.getFemaleCount());
    }
}
