/*
 * Static date and time conversions between the server's ISO date-times
 * ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", a trailing 'Z' meaning UTC), the API date "yyyy-MM-dd" (month and
 * day may come unpadded, e.g. "2024-3-5") and the screens' "dd MMM yyyy" / "hh:mm a" texts.
 * Parsing accepts any of these forms; display uses the device's time zone and Locale.ENGLISH.
 * Plain Java (no Android classes), so it can be tested without Robolectric.
 */
package co.in.midarix.tps.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper {
    public static final String UI_DATE_FORMAT = "dd MMM yyyy";
    public static final String UI_TIME_FORMAT = "hh:mm a";
    public static final String UI_DATE_TIME_FORMAT = "dd MMM yyyy hh:mm a";
    public static final String API_DATE_FORMAT = "yyyy-MM-dd";
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final String SECTION_TODAY = "Today";
    private static final String SECTION_YESTERDAY = "Yesterday";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Date (and date-time) forms accepted on input, tried in this order. */
    private static final String[] DATE_PARSE_FORMATS = {
            ISO_DATE_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            API_DATE_FORMAT,
            UI_DATE_TIME_FORMAT,
            UI_DATE_FORMAT
    };

    /** Time-of-day forms accepted on input (e.g. a time saved as the display text). */
    private static final String[] TIME_PARSE_FORMATS = {UI_TIME_FORMAT, "HH:mm:ss", "HH:mm"};

    private DateTimeHelper() {
    }

    // ---- parsing ----

    /**
     * Parses any accepted date form, or returns null. A trailing "Z" is read as UTC and an
     * offset written "+05:30" as "+0530".
     */
    private static Date parse(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.endsWith("Z") || text.endsWith("z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        }
        text = text.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        return parseWith(text, DATE_PARSE_FORMATS);
    }

    private static Date parseWith(String text, String[] patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be read, so "2024-03-05T10:00" is not taken as a bare date.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /**
     * Reformats a date text: "" for null / empty, the input unchanged when it cannot be read.
     */
    private static String convert(String value, String pattern) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        Date date = parse(value);
        return date == null ? value : format(date, pattern);
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // ---- dates ----

    /** Server ISO date-time to "dd MMM yyyy", e.g. 2026-12-18T10:00:00.000Z gives "18 Dec 2026". */
    public static String getDDMMMYYYYFromISO8601DATEFORMAT(String isoDate) {
        return convert(isoDate, UI_DATE_FORMAT);
    }

    /** "dd MMM yyyy" to the API date, e.g. "05 Mar 2024" gives "2024-03-05". */
    public static String getYYYYMMDDFromDDMMMYYYY(String uiDate) {
        return convert(uiDate, API_DATE_FORMAT);
    }

    /** API date (padded or not) to "dd MMM yyyy", e.g. "2024-3-5" gives "05 Mar 2024". */
    public static String getDDMMMYYYYFromYYYYMMDD(String apiDate) {
        return convert(apiDate, UI_DATE_FORMAT);
    }

    /** Today as "yyyy-MM-dd". */
    public static String getTodayDateInYYYYMMDD() {
        return format(new Date(), API_DATE_FORMAT);
    }

    /** "dd MMM yyyy" to the API date "yyyy-MM-dd" (same as getYYYYMMDDFromDDMMMYYYY). */
    public static String getAPIDateTime(String uiDate) {
        return convert(uiDate, API_DATE_FORMAT);
    }

    /** Any accepted date text as a Date (an API date at local midnight), or null. */
    public static Date getDateInstance(String date) {
        return parse(date);
    }

    /** The server ISO date-time as a Date, or null when it cannot be read. */
    public static Date getDateFromString(String isoDate) {
        return parse(isoDate);
    }

    /** The server ISO date-time in epoch milliseconds, or null when it cannot be read. */
    public static Long getTimeInMSFromISODateFormat(String isoDate) {
        Date date = parse(isoDate);
        return date == null ? null : date.getTime();
    }

    /** Server date to the screens' date "dd MMM yyyy". */
    public static String getUIDate(String date) {
        return convert(date, UI_DATE_FORMAT);
    }

    /** Server date-time to "dd MMM yyyy hh:mm a", e.g. "18 Dec 2026 10:00 AM" (in UTC). */
    public static String getUIDateTime(String isoDate) {
        return convert(isoDate, UI_DATE_TIME_FORMAT);
    }

    /** The day of a calendar event as day number and short weekday, e.g. "05 Tue". */
    public static String getDay(String date) {
        return convert(date, "dd EEE");
    }

    /** A party date with its weekday, e.g. "Sat, 09 Mar 2024". */
    public static String getDayDate(String date) {
        return convert(date, "EEE, dd MMM yyyy");
    }

    /**
     * Compares two date texts ("dd MMM yyyy" or any accepted form) by calendar day: negative
     * when first is before second, 0 on the same day (or when either cannot be read), positive
     * when after. Callers test compareDate(end, start) < 0 to reject a range.
     */
    public static int compareDate(String first, String second) {
        Date firstDate = parse(first);
        Date secondDate = parse(second);
        if (firstDate == null || secondDate == null) {
            return 0;
        }
        return startOfDay(firstDate).compareTo(startOfDay(secondDate));
    }

    /** True when both dates fall on the same calendar day. */
    public static boolean areEqualDates(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole calendar days from start to end (0 for the same day, 0 when either cannot be read).
     */
    public static int getDaysBetween(String startDate, String endDate) {
        Date start = parse(startDate);
        Date end = parse(endDate);
        if (start == null || end == null) {
            return 0;
        }
        long diff = startOfDay(end).getTimeInMillis() - startOfDay(start).getTimeInMillis();
        // Rounding absorbs the hour gained or lost on a daylight-saving change.
        return (int) Math.round(diff / (double) DAY_MS);
    }

    /** Local midnight of today in epoch milliseconds. */
    public static long startOfToday() {
        return startOfDay(new Date()).getTimeInMillis();
    }

    /**
     * Section title of an upload time: "Today", "Yesterday", else the date "dd MMM yyyy".
     */
    public static String getSectionFromTimestamp(long timestamp) {
        long today = startOfToday();
        long dayStart = startOfDay(new Date(timestamp)).getTimeInMillis();
        if (dayStart == today) {
            return SECTION_TODAY;
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(today);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (dayStart == yesterday.getTimeInMillis()) {
            return SECTION_YESTERDAY;
        }
        return format(new Date(timestamp), UI_DATE_FORMAT);
    }

    // ---- times ----

    /**
     * Time of day as "hh:mm a" from a server date-time, or from a time already saved as text
     * ("hh:mm a" / "HH:mm"); "" for null / empty, the input unchanged when it cannot be read.
     */
    public static String getUITimeFromIOSDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        Date date = parse(value);
        if (date == null) {
            date = parseWith(value.trim().toUpperCase(Locale.ENGLISH), TIME_PARSE_FORMATS);
        }
        return date == null ? value : format(date, UI_TIME_FORMAT);
    }

    /** A picked hour (0-23) and minute as "hh:mm a", e.g. (14, 5) gives "02:05 PM". */
    public static String getDisplayTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return format(calendar.getTime(), UI_TIME_FORMAT);
    }

    /** The clock time of an epoch-millisecond instant as "hh:mm:ss a", e.g. "10:20:30 AM". */
    public static String timeInHMS(long millis) {
        return format(new Date(millis), "hh:mm:ss a");
    }
}
