package ir.lormevel.calendar;

import java.util.Calendar;

/**
 * A day of the Gregorian (civil) calendar; month runs from 1 to 12.
 */
public class CivilDate
{
	private final int year;
	private final int month;
	private final int day;

	public CivilDate(Calendar calendar)
	{
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDayOfMonth()
	{
		return day;
	}
}
