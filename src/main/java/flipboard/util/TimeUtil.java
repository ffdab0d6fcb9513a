/*
 * Formats timestamps for display using Android's DateUtils and Time, and fills counts into string
 * resources through Format.format. formatRelative and formatTimestamp measure minutes and hours
 * from the raw difference but measure days as the difference in local calendar days. As a result,
 * a time from late yesterday counts as one day old even when it is under 24 hours ago. formatSmart
 * uses that day count to choose between the two.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import flipboard.toolbox.Format;

/**
 * Time formatting related utilities.
 */
public class TimeUtil {
    public static CharSequence formatDateTime(Context context, long timestamp) {
        return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Delegates to DateUtils.formatElapsedTime; for example, 125 seconds gives 02:05.
     */
    public static CharSequence formatElapsed(long elapsedSeconds) {
        return DateUtils.formatElapsedTime(elapsedSeconds);
    }

    /**
     * Same as formatRelative with abbreviate set to false.
     */
    public static CharSequence formatTime(Context context, long timestampMillis) {
        return TimeUtil.formatRelative(context, timestampMillis, false);
    }

    /**
     * Picks one of six string resources by age: up to 1 minute (or in the future), under an hour,
     * same calendar day, previous calendar day, or older. Counts are filled in with Format.format.
     * Example: 23:30 yesterday, seen at 00:30 today, gives minutes 60, hours 1 and days 1, so it
     * takes the previous-day string rather than the hours one.
     */
    public static CharSequence formatRelative(Context context, long timestampMillis, boolean abbreviate) {
        int[] resources = {
                2131427884,
                2131427881,
                2131427879,
                2131427884,
                2131427881,
                2131427879,
        };

        int abbrResources[] = {
                2131427887,
                2131427883,
                2131427880,
                2131427433,
                2131427431,
                2131427430,
        };

        if (!abbreviate) {
            resources = abbrResources;
        }

        long now = System.currentTimeMillis();
        long delta = now - timestampMillis;
        long minutes = delta / DateUtils.MINUTE_IN_MILLIS;
        long hours = delta / DateUtils.HOUR_IN_MILLIS;
        long days;

        String result;

        Time td = new Time();
        td.set(timestampMillis);

        Time tn = new Time();
        tn.set(now);

        // Each Julian day number uses that time's own offset, so their difference counts
        // calendar-day boundaries crossed, not 24-hour spans.
        int deltaFormat = Time.getJulianDay(timestampMillis, td.gmtoff);
        days = Time.getJulianDay(now, tn.gmtoff) - deltaFormat;

        // A timestamp in the future gives a negative delta and also lands here.
        if (minutes <= 1) {
            result = context.getString(resources[3]);
            if (abbreviate) {
                result = Format.format(result, 1);
            }
        } else if (hours < 1) {
            result = Format.format(context.getString(resources[0]), minutes);
        } else if (days == 0) {
            // With abbreviate set, the singular strings still get their count formatted in;
            // without it, they are used as they are.
            if (hours == 1) {
                result = context.getString(resources[4]);
                if (abbreviate) {
                    result = Format.format(result, hours);
                }
            } else {
                result = Format.format(context.getString(resources[1]), hours);
            }
        } else if (days == 1) {
            result = context.getString(resources[5]);
            if (abbreviate) {
                result = Format.format(result, days);
            }
        } else {
            result = Format.format(context.getString(resources[2]), days);
        }

        return result;
    }

    /**
     * Buckets by age: under 5 minutes, under 60 minutes, same calendar day, previous calendar day,
     * then the weekday name under 7 days, month and day without year under 365 days, and the
     * abbreviated-month format beyond that. Example: 3 hours ago on the same day gives the hours
     * string filled with 3.
     */
    public static CharSequence formatTimestamp(Context context, long timestampMillis) {
        long now = System.currentTimeMillis();
        long delta = now - timestampMillis;
        long minutes = delta / DateUtils.MINUTE_IN_MILLIS;
        long hours = delta / DateUtils.HOUR_IN_MILLIS;
        long days;

        String result;

        Time td = new Time();
        td.set(timestampMillis);

        Time tn = new Time();
        tn.set(now);

        int deltaFormat = Time.getJulianDay(timestampMillis, td.gmtoff);
        days = Time.getJulianDay(now, tn.gmtoff) - deltaFormat;

        // A future timestamp gives a negative delta and also falls here.
        if (delta < 5 * DateUtils.MINUTE_IN_MILLIS) {
            result = context.getString(2131427843);
        } else if (minutes < 60) {
            if (minutes == 1) {
                result = context.getString(2131427434);
            } else {
                result = Format.format(context.getString(2131427888), minutes);
            }
        } else if (days == 0) {
            if (hours == 1) {
                result = context.getString(2131427432);
            } else {
                result = Format.format(context.getString(2131427882), hours);
            }
        } else if (days == 1) {
            result = context.getString(2131428179);
        } else if (days < 7) {
            result = DateUtils.formatDateTime(context, timestampMillis, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (days < 365) {
            result = DateUtils.formatDateTime(context, timestampMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        } else {
            result = DateUtils.formatDateTime(context, timestampMillis, DateUtils.FORMAT_ABBREV_MONTH);
        }

        return result;
    }

    /**
     * Uses the relative format up to five days back, otherwise {@link #formatTimestamp}.
     *
     * @param context the Context used for getting the time resources
     * @param timestampMillis the time to format in milliseconds
     */
    public static CharSequence formatSmart(Context context, long timestampMillis) {
        long now = System.currentTimeMillis();

        Time td = new Time();
        td.set(timestampMillis);

        Time tn = new Time();
        tn.set(now);

        int deltaFormat = Time.getJulianDay(timestampMillis, td.gmtoff);
        long days = Time.getJulianDay(now, tn.gmtoff) - deltaFormat;

        // Counts calendar days the same way formatRelative does, so times in the future also take
        // the abbreviated relative path.
        if (days <= 5) {
            return TimeUtil.formatRelative(context, timestampMillis, true);
        }

        return TimeUtil.formatTimestamp(context, timestampMillis);
    }

    /**
     * Return number of days from the given timestamp (seconds).
     */
    public static long daysSince(long timestampSec) {
        // Both values are in seconds, and the division by 86400 truncates toward zero. For
        // example, 100000 seconds ago gives 1, and a future timestamp gives 0 or a negative count.
        return ((System.currentTimeMillis() / 1000) - timestampSec) / (DateUtils.DAY_IN_MILLIS / 1000);
    }
}
