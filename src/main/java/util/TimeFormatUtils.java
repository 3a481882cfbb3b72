/*
 * Turns millisecond durations and epoch timestamps into display strings. The duration formatters
 * split a value with integer division into hours, minutes, seconds and hundredths, each padding
 * with zeros in its own style. formatChatTime compares a timestamp with the current date through
 * isToday, isYesterday, isSameWeekDay and isThisYear to choose a relative or absolute label.
 * Methods taking Long throw NullPointerException on null through unboxing.
 */
package util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import log.Logger;

public class TimeFormatUtils {
    private static final String TAG = "TimeFormatUtils";

    /**
     * Returns the seconds within the current minute plus hundredths; whole minutes are dropped.
     * Example: 65432 gives minutes 1, seconds 5 and remainder 432, so the string is 5.43. A
     * remainder of 0 gives 5.0, and a remainder under 10 gives 5.00. The 0.2 default is returned
     * only if parsing fails.
     */
    public static float toSecondsFloat(Long duration) {
        Long minutes = duration / 60000L;
        Long seconds = (duration - minutes * 60000L) / 1000L;
        Long tenths = (duration - minutes * 60000L - seconds * 1000L);
        StringBuilder sb = new StringBuilder();
        if (seconds > 0) {
            sb.append(seconds);
            sb.append(".");
        } else {
            sb.append("0.");
        }

        if (tenths > 0) {
            sb.append(String.format(Locale.US, "%02d", tenths / 10L));
        } else {
            sb.append("0");
        }

        float result = 0.2F;
        try {
            result = Float.valueOf(sb.toString());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return result;
    }

    /**
     * Minutes are unpadded and seconds always have two digits: 65432 gives 1:05, 5000 gives 0:05
     * and 725000 gives 12:05.
     */
    public static String formatMinutesSeconds(Long duration) {
        Long minutes = duration / 60000L;
        Long seconds = (duration - minutes * 60000L) / 1000L;
        StringBuilder sb = new StringBuilder();
        if (minutes > 0) {
            if (minutes < 10) {
                sb.append(minutes);
                sb.append(":");

            } else {
                sb.append(minutes);
                sb.append(":");
            }
        } else {
            sb.append("0:");
        }

        if (seconds > 0) {
            if (seconds < 10) {
                sb.append("0");
                sb.append(seconds);
            } else {
                sb.append(seconds);
            }
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * Up to and including one minute, the result is seconds with one decimal and an s: 1234 gives
     * 1.2s and 60000 gives 60.0s. Longer values use M:SS, so 61000 gives 1:01.
     */
    public static String formatDuration(long duration) {
        StringBuilder builder = new StringBuilder();
        if (duration <= 60000L) {
            builder.append(duration / 1000L).append(".").append((int) ((duration % 1000L) / 100L)).append("s");
            return builder.toString();
        }

        long millisPerMinute = 60000L;
        long minutes = duration / millisPerMinute;
        long seconds = ((duration - (millisPerMinute * minutes)) / 1000L);

        if (minutes < 10) {
            builder.append(minutes);
            builder.append(":");
        } else {
            builder.append(minutes);
            builder.append(":");
        }

        if (seconds > 0) {
            if (seconds < 10) {
                builder.append("0");
                builder.append(seconds);
            } else {
                builder.append(seconds);
            }
        } else {
            builder.append("00");
        }

        return builder.toString();
    }


    /**
     * Gives two-digit seconds plus hundredths, with no minute split: 5432 gives 05.43, 999 gives
     * 00.99 and 125000 gives 125.00.
     */
    public static String formatSecondsTenths(Long duration) {
        Long seconds = duration / 1000L;
        StringBuffer sb = new StringBuffer();
        if (seconds > 0) {
            if (seconds < 10) {
                sb.append("0");
                sb.append(seconds);
                sb.append(".");
            } else {
                sb.append(seconds);
                sb.append(".");
            }
        } else {
            sb.append("00.");
        }

        sb.append(String.format(Locale.US, "%02d", (duration - seconds * 1000L) / 10L));

        return sb.toString();
    }

    /**
     * Chooses the layout by size. At least an hour gives H:MM:SS, at least a minute gives MM:SS,
     * and anything shorter gives bare seconds with an s. Examples: 3723000 gives 1:02:03, 65000
     * gives 01:05 and 5000 gives 5s.
     */
    public static String formatDurationAdaptive(Long duration) {
        Long hours = duration / (60 * 60000L);
        Long minutes = duration / 60000L;
        // Seconds must be computed from the total minutes before the next line reduces minutes
        // modulo 60; swapping the two lines would change the result.
        Long seconds = (duration - minutes * 60000L) / 1000L;
        minutes = minutes % 60L;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours);
            sb.append(":");

            if (minutes > 0) {
                if (minutes < 10) {
                    sb.append("0");
                    sb.append(minutes);
                    sb.append(":");
                } else {
                    sb.append(minutes);
                    sb.append(":");
                }
            } else {
                sb.append("00:");
            }

            if (seconds > 0) {
                if (seconds < 10) {
                    sb.append("0");
                    sb.append(seconds);
                } else {
                    sb.append(seconds);
                }
            } else {
                sb.append("00");
            }
        } else {
            if (minutes > 0) {
                if (minutes < 10) {
                    sb.append("0");
                    sb.append(minutes);
                    sb.append(":");
                } else {
                    sb.append(minutes);
                    sb.append(":");
                }

                if (seconds > 0) {
                    if (seconds < 10) {
                        sb.append("0");
                        sb.append(seconds);
                    } else {
                        sb.append(seconds);
                    }
                } else {
                    sb.append("00");
                }
            } else {
                sb.append(seconds);
                sb.append("s");
            }
        }

        return sb.toString();
    }

    /**
     * Zero-padded MM:SS with no hour part. Minutes grow past 59, so 6000000 gives 100:00 and 65000
     * gives 01:05.
     */
    public static String formatClock(Long duration) {
        Long minutes = duration / 60000L;
        Long seconds = (duration - minutes * 60000L) / 1000L;
        StringBuilder sb = new StringBuilder();
        if (minutes > 0) {
            if (minutes < 10) {
                sb.append("0");
                sb.append(minutes);
                sb.append(":");
            } else {
                sb.append(minutes);
                sb.append(":");
            }
        } else {
            sb.append("00:");
        }

        if (seconds > 0) {
            if (seconds < 10) {
                sb.append("0");
                sb.append(seconds);
            } else {
                sb.append(seconds);
            }
        } else {
            sb.append("00");
        }

        return sb.toString();
    }

    /**
     * Labels are chosen from the most recent case to the least: today, yesterday, same week, same
     * year, then full date. Today and yesterday are checked first, so a date in the current week
     * is shown with a weekday name only when it is neither of those.
     */
    public static String formatChatTime(long timeStamp) {
        Date date = new Date();
        date.setTime(timeStamp);
        if (isThisYear(date)) {
            // 是今年
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            if (isToday(date)) {
                // 是今天
                int minutesAgo = minutesSince(timeStamp);
                // Anything at most 1 minute old gets the fixed label; this includes a future
                // timestamp, which yields 0 or a negative count. 2 to 59 minutes give a count, and
                // 60 or more give HH:mm.
                if (minutesAgo < 60) {
                    // 小于60分钟
                    if (minutesAgo <= 1) {
                        // 刚刚
                        return "刚刚";
                    } else {
                        // 几分钟前
                        return minutesAgo + "分钟前";
                    }
                } else {
                    // xx:xx
                    return simpleDateFormat.format(date);
                }
            } else if (isYesterday(date)) {
                // 昨天 xx:xx
                return "昨天 " + simpleDateFormat.format(date);
            } else if (isSameWeekDay(date)) {
                // 这周 xx xx:xx
                String dayNumString = null;
                // Date.getDay returns 0 for Sunday through 6 for Saturday, in the default time
                // zone.
                if (date.getDay() == 1) {
                    dayNumString = "周一";
                }
                if (date.getDay() == 2) {
                    dayNumString = "周二";
                }
                if (date.getDay() == 3) {
                    dayNumString = "周三";
                }
                if (date.getDay() == 4) {
                    dayNumString = "周四";
                }
                if (date.getDay() == 5) {
                    dayNumString = "周五";
                }
                if (date.getDay() == 6) {
                    dayNumString = "周六";
                }
                if (date.getDay() == 0) {
                    dayNumString = "周日";
                }
                return dayNumString + " " + simpleDateFormat.format(date);
            } else {
                // MM-dd HH:mm
                simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                return simpleDateFormat.format(date);
            }
        } else {
            // 不是今年 yyyy-MM-dd HH:mm
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            return simpleDateFormat.format(date);
        }
    }

    /**
     * Calendar.DATE rolls across month and year ends, and a negative amount moves backwards.
     */
    public static Date addDays(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, amount);
        return c.getTime();
    }

    /**
     * Two dates match when they format to the same text under the pattern regex, using the default
     * locale and time zone.
     */
    private static boolean isSameFormat(Date date, String regex) {
        Date dt = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(regex);
        String s = dateFormat.format(dt);
        String ss = dateFormat.format(date);
        if (ss.equals(s)) {
            return true;
        }

        return false;
    }

    public static boolean isToday(Date date) {
        return isSameFormat(date, "yyyy-MM-dd");
    }


    /**
     * WEEK_OF_YEAR comes from a default-locale Calendar, so the first day of the week follows that
     * locale.
     */
    public static boolean isSameWeekDay(Date date) {
        if (isThisYear(date)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int week = cal.get(Calendar.WEEK_OF_YEAR);

            Date dates = new Date();
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(dates);
            int week2 = cal2.get(Calendar.WEEK_OF_YEAR);

            if (week == week2) {
                return true;
            }
        }

        return false;
    }

    public static boolean isThisYear(Date date) {
        return isSameFormat(date, "yyyy");
    }

    /**
     * Adding one day to yesterday's date lands on today, so yesterday is tested through isToday.
     */
    public static boolean isYesterday(Date date) {
        return isToday(addDays(date, 1));
    }

    /**
     * Counts whole minutes elapsed, truncated toward zero: 119999 ms ago gives 1, and future times
     * give zero or a negative count.
     */
    public static int minutesSince(long time) {
        return (int) ((System.currentTimeMillis() - time) / 60000);
    }

    /**
     * Uses the default locale and time zone, and returns an empty string if formatting throws.
     */
    public static String formatTimestamp(long time) {
        Timestamp ts = new Timestamp(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String tsStr = "";
        try {
            tsStr = sdf.format(ts);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return tsStr;
    }
}
