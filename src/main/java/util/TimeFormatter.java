/*
 * Formats durations as display text: microseconds as an "MM:SS" clock, and a millisecond string as
 * day, hour, minute and second parts with Chinese unit suffixes.
 */
package util;

import android.text.TextUtils;

public class TimeFormatter {
    /**
     * Input is in microseconds and fractions of a second are cut off. Minutes are not carried into
     * hours, so 3,725,000,000 µs is 3725 s, which gives "62:05".
     */
    public static String formatClock(long mircoSeconds) {
        long time = mircoSeconds / 1000000;
        int minute = (int) (time / 60);
        int second = (int) (time - minute * 60);
        String minuteText;
        if (minute < 10) {
            minuteText = "0" + minute;
        } else {
            minuteText = minute + "";
        }

        String secondText = second < 10 ? "0" + second : "" + second;

        return minuteText + ":" + secondText;
    }

    /**
     * Leaves out any unit that is zero. Example: "90061000" is 90061 s, which gives "1天1时1分1秒".
     * Non-numeric text throws NumberFormatException.
     */
    public static String formatDuration(String milliseconds) {
        if (TextUtils.isEmpty(milliseconds)) {
            return "0秒";
        }
        long time = Long.parseLong(milliseconds);
        long tSeconds = time / 1000;
        long seconds = tSeconds % 60;
        long tMinutes = tSeconds / 60;
        long minutes = tMinutes % 60;
        long tHours = tMinutes / 60;
        long hours = tHours % 24;
        long days = tHours / 24;
        StringBuilder duration = new StringBuilder();

        if (days > 0) {
            duration.append(days).append("天");
        }
        if (hours > 0) {
            duration.append(hours).append("时");
        }
        if (minutes > 0) {
            duration.append(minutes).append("分");
        }
        if (seconds > 0) {
            duration.append(seconds).append("秒");
        }

        return duration.toString();
    }
}
