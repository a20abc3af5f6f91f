/*
 * Turns dates, epoch timestamps and durations into display strings, and offers a few parsing and
 * comparison helpers, all as static methods with no shared state. The duration formatters use
 * integer division to split a count of seconds into hours, minutes and seconds, and the largest
 * non-zero unit picks the pattern. getDurationTime and the two hour formatters hand off to the
 * seconds and minutes versions. The relative-date methods compare Calendar fields in the default
 * time zone against the current time, then fall back to a SimpleDateFormat pattern in UTC.
 */
package com.evlazo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

    /**
     * Takes the text before the first 'T' (or the whole string if there is none), splits it on '-'
     * into year, month and day, and rebuilds it as day, month name, year. The day is copied as
     * text, so a leading zero stays; a month part of "03" parses to 3 and becomes March. Fewer
     * than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric month throws
     * NumberFormatException.
     */
    public static String formatendDate(String endDate){
        StringBuilder stringBuilder = new StringBuilder();
        /**
         * "yyyy-MM-ddTHH:mm:ss..." -> "dd <month name> yyyy"
         */
        String[] endDateFormat = endDate.split("T");
        endDateFormat = endDateFormat[0].split("-");
        stringBuilder.append(endDateFormat[2]).append(" ");
        stringBuilder.append(getMonth(Integer.parseInt(endDateFormat[1]))).append(" ");
        stringBuilder.append(endDateFormat[0]);

        return stringBuilder.toString();
    }

    /**
     * Any number outside 1 to 12, including 0, falls through every case and returns the starting
     * text "Invalid month" instead of throwing.
     */
    private static String getMonth(int month) {
        String Month = "Invalid month";
        switch (month)
        {
            case 1:  Month = "January";
                break;
            case 2:  Month = "February";
                break;
            case 3:  Month = "March";
                break;
            case 4:  Month = "April";
                break;
            case 5:  Month = "May";
                break;
            case 6:  Month = "June";
                break;
            case 7:  Month = "July";
                break;
            case 8:  Month = "August";
                break;
            case 9:  Month = "September";
                break;
            case 10: Month = "October";
                break;
            case 11: Month = "November";
                break;
            case 12: Month = "December";
                break;
        }
        return Month;
    }

    /**
     * Formats a duration given in milliseconds.
     *
     * @param value
     *            the duration in milliseconds
     * @return the duration time
     */
    public static String getDurationTime(long value) {

        // Integer division drops the remainder, so 1999 ms becomes 1 s and anything under 1000 ms
        // prints as "00s".
        final long seconds = value / 1000;
        return getDurationTimeFromSeconds(seconds);
    }

    public static String getDurationTimeFromSeconds(long value) {

        // Worked example for 3725 s: totalMinutes 62, totalHours 1, seconds_left 5, minutes_left
        // 2, giving "1h 02m 05s".
        final long totalMinutes = value / 60;
        final long totalHours = totalMinutes / 60;

        long seconds_left = value - (totalMinutes) * 60;
        long minutes_left = totalMinutes - (totalHours) * 60;

        String time;

        // Leading units that are zero are left out: 125 s gives "02m 05s" and 45 s gives "45s".
        // Hours are not padded and have no upper bound.
        if (totalHours > 0) {

            time = String.format("%dh %02dm %02ds", totalHours, minutes_left,
                    seconds_left);
        } else if (totalMinutes > 0) {

            time = String.format("%02dm %02ds", minutes_left, seconds_left);
        } else {

            time = String.format("%02ds", seconds_left);
        }
        return time;
    }

    public static String getDurationTimeInHourAndMinFromSeconds(long value) {
        // Seconds are dropped, not rounded: 3725 s gives "1h 02m", 119 s gives "01m", and anything
        // under 60 s gives the fixed "0m".
        final long totalMinutes = value / 60;
        final long totalHours = totalMinutes / 60;

        long minutes_left = totalMinutes - (totalHours) * 60;

        String time;

        if (totalHours > 0) {

            time = String.format("%dh %02dm", totalHours,
                    minutes_left);
        } else if (totalMinutes > 0) {

            time = String.format("%02dm", minutes_left);
        } else {

            time = "0m";
        }
        return time;
    }

    public static String getDurationHoursFromSeconds(long seconds) {
    // Counts whole hours only, truncated: 5400 s gives "1hr" and 7200 s gives "2hrs". Below 3600 s
    // the result comes from getDurationMinutesFromSeconds, so 125 s gives "2mins", and the
    // starting "0" is always overwritten.
    long hrs = seconds / 3600;
        String durationHr = "0";
        if (hrs > 0) {
            if (hrs > 1) {
                durationHr = String.format("%dhrs", hrs);
            } else {
                durationHr = String.format("%dhr", hrs);
            }

        } else {
            durationHr = getDurationMinutesFromSeconds(seconds);
        }

        return durationHr;
    }

    public static String getDurationHoursFullFromSeconds(long seconds) {
        // Same rules as getDurationHoursFromSeconds but with full words and still no space, so
        // 7200 s gives "2hours". Under an hour, the short minute forms such as "2mins" are
        // returned.
        long hrs = seconds / 3600;
        String durationHr = "0";
        if (hrs > 0) {
            if (hrs > 1) {
                durationHr = String.format("%dhours", hrs);
            } else {
                durationHr = String.format("%dhour", hrs);
            }

        } else {
            durationHr = getDurationMinutesFromSeconds(seconds);
        }

        return durationHr;
    }


    public static String getDurationMinutesFromSeconds(long seconds) {
        // Counts truncated whole minutes, and only counts above 1 take the plural: 59 s gives
        // "0min", 60 s gives "1min" and 120 s gives "2mins".
        long minute = seconds / 60;

        String time;
        if (minute > 1) {
            time = String.format("%dmins", minute);

        } else {
            time = String.format("%dmin", minute);
        }

        return time;
    }

    public static String getPublicationDateFromEpochSeconds(long value) {
        // value is in seconds; multiplying by 1000 gives the milliseconds that Date and Calendar
        // expect.
        long epochTimeStampMiliSeconds = value * 1000;

        Date epochTimeStampDate = new Date(epochTimeStampMiliSeconds);
        SimpleDateFormat simpleDateFormat = null;

        Calendar currentcal = Calendar.getInstance();
        Calendar publishedCal = Calendar.getInstance();

        publishedCal.setTimeInMillis(epochTimeStampMiliSeconds);

        // Day-of-year positions are compared in the default time zone. The absolute value means a
        // timestamp ahead of now counts the same as one behind it: day 40 against today's day 37
        // gives 3, shown as "3 days ago".
        int diff = Math.abs((publishedCal.get(Calendar.DAY_OF_YEAR) - currentcal.get(Calendar.DAY_OF_YEAR)));

        String duration = null;

        // The day difference is used only inside one calendar year; a different year, even a
        // single day apart across the new year, goes straight to the month-and-year form.
        if (currentcal.get(Calendar.YEAR) == publishedCal.get(Calendar.YEAR)) {
            switch (diff) {
                case 0:
                    duration = "Today";
                    break;
                case 1:
                    duration = "Yesterday";
                    break;
                case 2:
                case 3:
                case 4:
                    duration = diff + " days ago";
                    break;
                default:
                    // Used for gaps of five or more days. This text is formatted in UTC while the
                    // gap above is measured in the default zone, and the pattern leaves a trailing
                    // space in the output.
                    simpleDateFormat = new SimpleDateFormat("MMM yy ", Locale.ENGLISH);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    duration = simpleDateFormat.format(epochTimeStampDate);
                    break;
            }
        }
        else {
            simpleDateFormat = new SimpleDateFormat("MMM yy ", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            duration = simpleDateFormat.format(epochTimeStampDate);
        }
        return duration;
    }

    public static String getPublicationDateFromEpochSeconds(long value,boolean isDayShow) {
        // With isDayShow false, this is exactly the one-argument version.
        if(!isDayShow)
            return  getPublicationDateFromEpochSeconds( value);

        long epochTimeStampMiliSeconds = value * 1000;

        Date epochTimeStampDate = new Date(epochTimeStampMiliSeconds);
        SimpleDateFormat simpleDateFormat = null;

        Calendar currentcal = Calendar.getInstance();
        Calendar publishedCal = Calendar.getInstance();

        publishedCal.setTimeInMillis(epochTimeStampMiliSeconds);

        int diff = Math.abs((publishedCal.get(Calendar.DAY_OF_YEAR) - currentcal.get(Calendar.DAY_OF_YEAR)));

        String duration = null;

        if (currentcal.get(Calendar.YEAR) == publishedCal.get(Calendar.YEAR)) {
            switch (diff) {
                case 0:
                    duration = "Today";
                    break;
                case 1:
                    duration = "Yesterday";
                    break;
                case 2:
                case 3:
                case 4:
                    duration = diff + " days ago";
                    break;
                default:
                    // Adds the day of month to the fallback text: an unpadded "d" within the
                    // current year and a padded "dd" in the other-year branch, each with the
                    // trailing space.
                    simpleDateFormat = new SimpleDateFormat("d MMM yy ", Locale.ENGLISH);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    duration = simpleDateFormat.format(epochTimeStampDate);
                    break;
            }
        }
        else {
            simpleDateFormat = new SimpleDateFormat("dd MMM yy ", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            duration = simpleDateFormat.format(epochTimeStampDate);
        }
        return duration;
    }

    public static long getDateFrom(String pub_date) {
        // Expects "year-month-day" with only digits in each part; a time suffix on the day such as
        // "T..." makes parseInt throw NumberFormatException.
        String[] splited=pub_date.split("-");
        int year=Integer.parseInt(splited[0]);
        int month=Integer.parseInt(splited[1]);
        int date=Integer.parseInt(splited[2]);
        Calendar calender=Calendar.getInstance();
        // Calendar months are zero-based, hence month-1. Hour of day and minute are set to 0 in
        // the default time zone, but this set call keeps the seconds and milliseconds from the
        // current time.
        calender.set(year,month-1,date,0,0);

        return calender.getTimeInMillis();
    }

    /**
     * Compares year, month and day of month in the default time zone, so two instants a minute
     * apart on either side of local midnight count as different dates.
     */
    public static boolean isSameDate(long dateinMilis1, long dateinMilis2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(dateinMilis1);
        cal2.setTimeInMillis(dateinMilis2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public static String getDateStr(int month,int date) {
        Calendar calendar=Calendar.getInstance();

        // month is zero-based like Calendar.MONTH, hence month+1, and the year is always the
        // current one: month 0 and date 5 give the current year followed by "-01-05".
        return String.format("%d-%02d-%02d",calendar.get(Calendar.YEAR),month+1, date);
    }



}
