package ir.lormevel.calendar;

/**
 * A day of the Persian (solar hijri) calendar; month runs from 1 (Farvardin) to 12 (Esfand).
 */
public class PersianDate
{
	private final int year;
	private final int month;
	private final int day;

	public PersianDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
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
