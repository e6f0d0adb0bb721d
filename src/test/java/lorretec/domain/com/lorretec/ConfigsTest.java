/*
 * Checks that timeAgoSinceDate names the largest unit with a whole count, across each unit's
 * boundary.
 */
package lorretec.domain.com.lorretec;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ConfigsTest {

    static String ago(long seconds) {
        return Configs.timeAgoSinceDate(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void timeAgoNamesTheLargestWholeUnit() {
        assertEquals("Just now", ago(59));
        assertEquals("1 minute ago", ago(60));
        assertEquals("59 minutes ago", ago(3599));
        assertEquals("2 hours ago", ago(2 * 3600 + 5));
        assertEquals("1 day ago", ago(86400));
        assertEquals("3 weeks ago", ago(22 * 86400));
        // 61 days is 5,270,400 s, which divided by the 30-day month of 2,592,000 s gives 2.
        assertEquals("2 months ago", ago(61 * 86400));
        assertEquals("1 year ago", ago(400 * 86400));
    }
}
