package com.jalrorix.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {

    /**
     * "yyyy-MM-dd HH:mm:ss" in milliseconds; 0 if the text doesn't parse.
     */
    public static long getTimeMillis(String time) {
        return parse(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The start (00:00) of today.
     */
    public static long getDawnTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The start (00:00) of a day given as "yyyy-MM-dd"; 0 if the text doesn't parse.
     */
    public static long getBlurTimeMillis(String date) {
        return parse(date, "yyyy-MM-dd");
    }

    private static long parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
