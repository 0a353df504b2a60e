/*
 * Checks DateTimeHelper's reformatting of date text and its whole-day difference between two
 * instants.
 */
package com.bridarex.baselib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The date helpers behind the feeding widget's time labels and the firmware-check intervals. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {

    @Test
    public void reformatOfTextInAnotherLayoutGivesAnEmptyLabel() {
        assertEquals("08:30", DateTimeHelper.reformatDate("2024-05-01 08:30", "yyyy-MM-dd HH:mm", "HH:mm"));
        // The text lacks the time the input pattern asks for, so it does not parse and the label
        // comes back empty.
        assertEquals("", DateTimeHelper.reformatDate("2024-05-01", "yyyy-MM-dd HH:mm", "HH:mm"));
    }

    @Test
    public void dayDiffCountsEveryYearBetween() {
        Calendar first = Calendar.getInstance();
        // clear drops the current time's fields, so both instants fall at exactly 12:00.
        first.clear();
        first.set(2024, Calendar.MARCH, 1, 12, 0);
        Calendar second = Calendar.getInstance();
        second.clear();
        second.set(2022, Calendar.MARCH, 1, 12, 0);
        // 2022-03-01 to 2024-03-01 is 365 days plus 366, since 2024 holds 29 February; the sign is
        // that of first minus second.
        assertEquals(731, DateTimeHelper.dayDiff(first.getTimeInMillis(), second.getTimeInMillis()));
        assertEquals(-731, DateTimeHelper.dayDiff(second.getTimeInMillis(), first.getTimeInMillis()));
    }
}
