/*
 * Plain JUnit tests of the DateTimeHelper conversions the forms and lists rest on: server ISO to
 * display date, display date to API date, unpadded API dates, and compareDate's ordering. The
 * default time zone is set to UTC so the expected texts do not depend on the machine.
 */
package co.in.midarix.tps.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DateTimeHelperTest {
    private TimeZone mDefaultTimeZone;

    @Before
    public void setUp() {
        mDefaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultTimeZone);
    }

    @Test
    public void isoDateTimeIsShownAsUiDateAndTime() {
        assertEquals("18 Dec 2026", DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT("2026-12-18T10:00:00.000Z"));
        assertEquals("05 Mar 2024", DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT("2024-03-05T23:30:00.000+0000"));
        // An offset is honoured: 02:00 at +05:30 is still the previous day in UTC.
        assertEquals("04 Mar 2024", DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT("2024-03-05T02:00:00.000+05:30"));
        assertEquals("10:00 AM", DateTimeHelper.getUITimeFromIOSDate("2026-12-18T10:00:00.000Z"));
        assertEquals("18 Dec 2026 10:00 AM", DateTimeHelper.getUIDateTime("2026-12-18T10:00:00.000Z"));
        assertEquals(Long.valueOf(0L), DateTimeHelper.getTimeInMSFromISODateFormat("1970-01-01T00:00:00.000Z"));
    }

    @Test
    public void uiAndApiDatesConvertBothWaysIncludingUnpadded() {
        assertEquals("2024-03-05", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY("05 Mar 2024"));
        assertEquals("2024-03-05", DateTimeHelper.getAPIDateTime("05 Mar 2024"));
        assertEquals("05 Mar 2024", DateTimeHelper.getDDMMMYYYYFromYYYYMMDD("2024-3-5"));
        assertEquals("05 Mar 2024", DateTimeHelper.getDDMMMYYYYFromYYYYMMDD("2024-03-05"));
        assertEquals("2024-12-31", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(
                DateTimeHelper.getDDMMMYYYYFromYYYYMMDD("2024-12-31")));
    }

    @Test
    public void compareDateIsNegativeWhenFirstIsEarlier() {
        assertTrue(DateTimeHelper.compareDate("04 Mar 2024", "05 Mar 2024") < 0);
        assertTrue(DateTimeHelper.compareDate("05 Mar 2024", "04 Mar 2024") > 0);
        assertEquals(0, DateTimeHelper.compareDate("05 Mar 2024", "05 Mar 2024"));
        assertTrue(DateTimeHelper.compareDate("01 Jan 2025", "31 Dec 2024") > 0);
        assertEquals(3, DateTimeHelper.getDaysBetween("2024-03-05T00:00:00.000Z", "2024-03-08T00:00:00.000Z"));
    }
}
