/*
 * Formats a date relative to the current time in Chinese, as today's time, 昨天, 前天 or a weekday
 * name, falling back to month and day or to a full date. The parent SimpleDateFormat first renders
 * three space-separated parts: year, month-day and time. format splits that text and rebuilds it
 * by how far the date is from now. The result is finally wrapped in the printf-style pattern.
 */
package util;

import androidx.annotation.NonNull;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RelativeDateFormat extends SimpleDateFormat {
	private static Locale locale = Locale.CHINA;
	private static String[] weekNames = new String[]{"周日","周一","周二","周三","周四","周五","周六"};
	/**
	 * Index 0 is used only for hour 12; any other hour picks 1 + hour / 6.
	 */
	private static String[] dayPeriods = new String[]{"中午","凌晨","早上","下午","晚上"};
	private String pattern = "%s";
	public RelativeDateFormat() {
		this("%s", "yyyy年", "M月d日", "HH:mm");
	}

	@Override
	public StringBuffer format(@NonNull Date date,@NonNull StringBuffer toAppendTo,@NonNull FieldPosition pos) {
		StringBuffer stringBuffer = super.format(date, toAppendTo, pos);
		Calendar c = this.calendar;
		Calendar now = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
        // Needs the three parts separated by single spaces with none inside them, as with the
        // default patterns.
        String[] data = stringBuffer.toString().split(" ");
        String periodTime = data[2];
        // For example 09:15 gives 1 + 9 / 6 = 2, and 14:30 gives 1 + 14 / 6 = 3.
        String periodDt =( hour == 12 ? dayPeriods[0] : dayPeriods[1 + (hour / 6)])  + " " + periodTime;
		String dt = data[1] + " " + periodDt;
		String dateYeat = data[0] + dt;
		stringBuffer.delete(0, stringBuffer.length());
		boolean isThisYear = now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
		if(isThisYear){
			if (now.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
				// Only day numbers within the same month are compared, so a date in the previous
				// month falls to the month-day form even when it was yesterday.
				switch(now.get(Calendar.DATE) - c.get(Calendar.DATE) ){
					case 0:
						stringBuffer.append(periodDt);
						break;
					case 1:
						stringBuffer.append("昨天 ").append(periodDt);
						break;
					case 2:
						stringBuffer.append("前天 ").append(periodDt);
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						// Three to six days back, a weekday name is used only when both dates are
						// in the same week of the month; a Sunday in that case still shows the
						// month-day form.
						if(c.get(Calendar.WEEK_OF_MONTH) == now.get(Calendar.WEEK_OF_MONTH) ){
							if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
								stringBuffer.append(dt);
							}else{
								stringBuffer.append(weekNames[c.get(Calendar.DAY_OF_WEEK) - 1]).append(' ').append(periodDt);
							}
						}else{
							stringBuffer.append(dt);
						}
						break;
					default:
						stringBuffer.append(dt);
				}
			}else{
				stringBuffer.append(dt);
			}
		}else{
			stringBuffer.append(dateYeat);
		}
		// The text is formatted through pattern, appended after itself, and the original part is
		// deleted; with the default %s the text is unchanged.
		int index = stringBuffer.length();
		stringBuffer.append(String.format(locale, pattern, stringBuffer.toString()));
		stringBuffer.delete(0, index);
		return stringBuffer;
	}

	public RelativeDateFormat(String pattern) {
		// this() sets up the parent's date pattern, and the wrapper pattern is then replaced.
		this();
		this.pattern = pattern;
	}

	public RelativeDateFormat(String yearDateTimePattern, String dateTimePattern, String timePattern) {
		super(String.format(locale,  "%s %s %s", yearDateTimePattern, dateTimePattern, timePattern), locale);
	}
	
	public RelativeDateFormat(String pattern, String yearDateTimePattern, String dateTimePattern, String timePattern){
		this(yearDateTimePattern, dateTimePattern, timePattern);
		this.pattern = pattern;
	}
	
}
