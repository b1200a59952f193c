/*
 * Static helpers for calendar days: they build Calendar values, format them as yyyyMMdd strings
 * and parse such strings back, compute a two-week Monday-to-Sunday window, and list each day
 * between two dates. All formatting goes through one shared SimpleDateFormat, and main prints
 * sample results.
 */
package fbk.hlt.utility.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Manages Time Classes
 * 
 */
public class Day {

	static SimpleDateFormat fm = new SimpleDateFormat("yyyyMMdd");

	public static String getCalendarString(int year, int month, int date) {
		// Month is zero-based as in GregorianCalendar, so 0 means January, and the time of day
		// stays at midnight.
		GregorianCalendar day = new GregorianCalendar(year, month, date);
		return fm.format(day.getTime());
	}

	public static String getCalendarString(Calendar cal) {
		return fm.format(cal.getTime());
	}

	/**
	 * Sets time portion to midnight.
	 * 
	 */
	public static Calendar getCalendar(int year, int month, int date) {
		return new GregorianCalendar(year, month, date);
	}

	public static Calendar getCalendar(String day) {
		// Reads the first eight characters as yyyyMMdd and subtracts 1 from the month to fit
		// Calendar's zero-based months; shorter or non-numeric input throws.
		return new GregorianCalendar(Integer.parseInt(day.substring(0, 4)),
				Integer.parseInt(day.substring(4, 6)) - 1, Integer
						.parseInt(day.substring(6, 8)));
	}

	/*
	 * Returns the Monday of the given day's week and the Sunday of the
	 * following week.
	 */
	public static Calendar[] getInterval2Week(Calendar day) {
		Calendar currday = (Calendar) day.clone();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Saturday (7) moves 2 - 7 = -5
		// days to Monday. Working on a clone leaves the caller's calendar untouched.
		currday.add(Calendar.DATE, (-currday.get(Calendar.DAY_OF_WEEK)) + 2);
		Calendar endday = (Calendar) currday.clone();
		// Monday plus 13 days is the Sunday of the following week.
		endday.add(Calendar.DATE, 13);
		Calendar[] dates = { currday, endday };
		return dates;
	}

	public static Vector getDates(Date from, Date to) {

		Vector dates = new Vector();
		dates.add(from);

		// Adds one day per pass and stops once the value equals to, so both ends are in the list;
		// equal inputs give one element.
		while (!(from.equals(to))) {
			Calendar c = Calendar.getInstance();
			c.setTime(from);
			c.add(Calendar.DATE, 1);
			from = c.getTime();
			dates.add(from);
		}
		return dates;

	}

	public static void getDayofTheDate() {

		Date d1 = new Date();
		String day = null;
		DateFormat f = new SimpleDateFormat("EEEE");
		try {
			day = f.format(d1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("The date for " + d1 + " is " + day);
	}

	public static void main(String[] args) {
		System.err.println(getCalendarString(2007, 0, 20));
		Day.getDayofTheDate();
		Calendar[] interval = getInterval2Week(getCalendar(2008, 0, 19));
		System.err.println("dal " + fm.format(interval[0].getTime()) + " al "
				+ fm.format(interval[1].getTime()));
		interval = getInterval2Week(GregorianCalendar.getInstance());
		System.err.println("dal " + fm.format(interval[0].getTime()) + " al "
				+ fm.format(interval[1].getTime()));
	}

}
