/*
 * Pins the output of TimeUtils.formatDuration and of the shared yMdhmsS date format.
 */
package weblogic.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void formatsDuration() {
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms; hours and minutes appear only when non-zero, and
        // milliseconds take three digits.
        assertEquals("1:02:03.004", TimeUtils.formatDuration(3723004));
        assertEquals("1:03.004", TimeUtils.formatDuration(63004));
        assertEquals("5.004", TimeUtils.formatDuration(5004));
        assertEquals("0.000", TimeUtils.formatDuration(0));
    }

    @Test
    public void padsOnlyBehindALeadingFieldAndDropsTheSign() {
        // The leading field is not zero-padded (10 hours stays "10") but later fields are, and
        // -1500 prints as 1.500, its absolute value.
        assertEquals("10:00:00.000", TimeUtils.formatDuration(36000000));
        assertEquals("10:05.050", TimeUtils.formatDuration(605050));
        assertEquals("1.500", TimeUtils.formatDuration(-1500));
    }

    @Test
    public void sharedFormatKeepsAfternoonHours() {
        Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 4, 13, 5, 6);
        c.set(Calendar.MILLISECOND, 7);
        // Hour 13 must print as 13, which rules out a 12-hour hour field in the pattern.
        assertEquals("2026-03-04 13:05:06.007", TimeUtils.yMdhmsS.format(c.getTime()));
    }
}
