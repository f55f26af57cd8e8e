package weblogic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void formatsDuration() {
        assertEquals("1:02:03.004", TimeUtils.formatDuration(3723004));
        assertEquals("1:03.004", TimeUtils.formatDuration(63004));
        assertEquals("5.004", TimeUtils.formatDuration(5004));
        assertEquals("0.000", TimeUtils.formatDuration(0));
    }

    @Test
    public void padsOnlyBehindALeadingFieldAndDropsTheSign() {
        assertEquals("10:00:00.000", TimeUtils.formatDuration(36000000));
        assertEquals("10:05.050", TimeUtils.formatDuration(605050));
        assertEquals("1.500", TimeUtils.formatDuration(-1500));
    }
}
