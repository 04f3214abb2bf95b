/*
 * Turns epoch times given in seconds into display text: a relative age, a today or yesterday label
 * with the weekday, fixed-pattern date strings, and an hours-minutes-seconds breakdown of a
 * duration. The relative and day-label methods compare against the current clock. Every
 * SimpleDateFormat here uses the default time zone and locale.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    /**
     * 取得大概描述时间(正确到年月日时分)
     */
    public static CharSequence getRoundDateDescription(Context context, long second) {
        long nowSecond = TimeUnit.MILLISECONDS.toSeconds(
                System.currentTimeMillis());
        // Units are tried from largest to smallest and the first nonzero count wins, with a year
        // taken as 365 days and a month as 30. For example, a gap of 40 days gives diffYear 0 and
        // diffMonth 1, so the month text is returned. A gap under 60 seconds reaches the final
        // fixed text.
        long diffSecond = nowSecond - second;

        // 年前
        long diffYear = diffSecond / TimeUtils.DAY_SEC / 365;
        if (diffYear != 0) {
            return String.valueOf(diffYear) + "年前";
        }

        // 月前
        long diffMonth = diffSecond / TimeUtils.DAY_SEC / 30;
        if (diffMonth != 0) {
            return String.valueOf(diffMonth) + "月前";
        }

        // 天前
        long diffDay = diffSecond / TimeUtils.DAY_SEC;
        if (diffDay != 0) {
            return String.valueOf(diffDay) + "天前";
        }

        // 小时前
        long diffHour = diffSecond / TimeUtils.HOUR_SEC;
        if (diffHour != 0) {
            return String.valueOf(diffHour) + "小时前";
        }

        // 分前
        long diffMinute = diffSecond / TimeUtils.MINUTE_SEC;
        if (diffMinute != 0) {
            return String.valueOf(diffMinute) + "分钟前";
        }

        // 秒前
        return "刚刚";
    }

    /**
     * 取得详细描述时间(正确到日星期几)
     */
    public static String getExactDateDescription(long second) {
        String time = null;
        SimpleDateFormat sdf = null;
        try {
            // 入力された日付
            Date inputDate = new Date(TimeUnit.SECONDS.toMillis(second));
            //现在的日期
            Date nowDate = new Date();

            // 今日の0時0分0秒
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting now as a bare date and parsing it back gives today's local midnight, so
            // second becomes midnight minus the input time.
            String dateStr = sdf.format(new Date());
            Date date = sdf.parse(dateStr);
            second = TimeUnit.MILLISECONDS.toSeconds(date.getTime())
                            - second;

            // 今日か昨日だったら
            if (second <= TimeUtils.DAY_SEC && second + TimeUtils.DAY_SEC >= 0) {
                // 曜日を取得
                sdf = new SimpleDateFormat("E");
                String dateStr2 = sdf.format(inputDate);

                // 今天/昨天を付ける
                if (second <= 0) {
                    time = "今天 " + dateStr2;
                } else {
                    time = "昨天 " + dateStr2;
                }
            } else {
                //如果同一年 display :MM-dd E  不同显示 yyyy-MM-dd E
                sdf = new SimpleDateFormat("yyyy");
                String year = sdf.format(nowDate);
                String year2 = sdf.format(inputDate);
                // Other dates show month-day and weekday, and add the year only when it differs
                // from the current year.
                if (year.equals(year2)) {
                    sdf = new SimpleDateFormat("MM-dd E");
                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd E");
                }
                time = sdf.format(inputDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a parse failure, yields null, so callers get null rather than
            // text.
            time = null;
        }
        return time;
    }

    public static String getExactTimeDescription(long second) {
        // Only the minute and second fields of the instant are printed. In a whole-hour-offset
        // zone, 3725 seconds shows 02:05 and the hour is dropped.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        return simpleDateFormat.format(TimeUnit.SECONDS.toMillis(second));
    }

    public static String getFormattedTimeString(long second) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormat.format(TimeUnit.SECONDS.toMillis(second));
    }

    public static String getFormattedTimeString(long second, String timeFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
        return simpleDateFormat.format(TimeUnit.SECONDS.toMillis(second));
    }

    public static String getFormattedTimeFromMills(long mills, String timeFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
        return simpleDateFormat.format(mills);
    }

    /**
     * 将秒数转换成时分秒格式的描述
     */
    public static String format(long second) {
        long hour = second / 3600;
        long minute = (second % 3600) / 60;
        // 3725 seconds gives hour 1, minute 2 and s 5, which uses the full pattern. 65 gives the
        // minutes pattern with 1 and 5. Anything under 60, including 0, uses the seconds-only
        // pattern.
        long s = (second % 3600) % 60;

        if (hour > 0) {
            return String.format("%d小时%d分%d秒", hour, minute, s);
        } else if (minute > 0) {
            return String.format("%d分%d秒", minute, s);
        } else {
            return String.format("%d秒", s);
        }
    }

    /**
     * Seconds per minute, per hour (3600) and per day (86400), used by the relative and day-label
     * methods.
     */
    public static final long MINUTE_SEC = 1 * 60;
    public static final long HOUR_SEC = MINUTE_SEC * 60;
    public static final long DAY_SEC = HOUR_SEC * 24;
}
