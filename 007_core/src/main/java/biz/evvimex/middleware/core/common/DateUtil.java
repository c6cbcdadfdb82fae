/*
 * Converts between Date objects and epoch-millisecond timestamps and reports the current time in
 * both forms.
 */
package biz.evvimex.middleware.core.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	/*
	 * Date To TimeStamp
	 */
	public static Long getUTCTimeStamp(Date date) {

		// A null date maps to 0, which cannot be told apart from the epoch itself.
		if (date != null) {
			Calendar oCalendar = Calendar.getInstance();
			oCalendar.setTime(date);

			return oCalendar.getTimeInMillis();
		} else {
			return (long) 0;
		}

	}

	/*
	 * Timestamp to Date
	 */
	public static Date getDateTime(Long timeStamp) {
		Calendar oCalendar = Calendar.getInstance();

		// The UTC zone does not change the result, since epoch milliseconds and Date are
		// zone-independent; a null timeStamp throws NullPointerException when unboxed.
		oCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		oCalendar.setTimeInMillis(timeStamp);
		return oCalendar.getTime();
	}

	/*
	 * Get the Present in UTC TimeStamp
	 */
	public static Long getCurrentUTCTimeStamp() {
		Calendar oCalendar = Calendar.getInstance();

		oCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		oCalendar.setTime(new Date());
		return oCalendar.getTimeInMillis();
	}

	/*
	 * Get the present UTC time
	 */
	public static Date getCurrentUTCTime() {
		Calendar oCalendar = Calendar.getInstance();
		oCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		oCalendar.setTime(new Date());
		return oCalendar.getTime();
	}

	/**
	 * Prints the current timestamp and the Date it converts back to.
	 */
	public static void main(String[] args) {
		System.out.println(getUTCTimeStamp(new Date()));
		System.out.println(getDateTime(getUTCTimeStamp(new Date())));
	}
}
