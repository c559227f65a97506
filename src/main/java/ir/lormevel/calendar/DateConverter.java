package ir.lormevel.calendar;

/**
 * Gregorian to Persian conversion through the Julian day number, with the Persian leap years taken
 * from the break years of the 33-year cycles.
 */
public class DateConverter
{
	private static final int[] BREAKS = { -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635,
			2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178 };

	public static PersianDate civilToPersian(CivilDate civil)
	{
		int gy = civil.getYear();
		int jdn = civilToJdn(gy, civil.getMonth(), civil.getDayOfMonth());
		int jy = gy - 621;
		int[] cal = persianYear(jy);
		int k = jdn - civilToJdn(gy, 3, cal[1]);
		if (k >= 0)
		{
			if (k <= 185)
			{
				return new PersianDate(jy, 1 + k / 31, k % 31 + 1);
			}
			k -= 186;
		}
		else
		{
			jy -= 1;
			k += 179;
			if (cal[0] == 1)
			{
				k += 1;
			}
		}
		return new PersianDate(jy, 7 + k / 30, k % 30 + 1);
	}

	/** The Julian day number of a Gregorian day. */
	private static int civilToJdn(int gy, int gm, int gd)
	{
		int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408;
		return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
	}

	/**
	 * For Persian year jy: how many years have passed since the last leap year (0 when jy is leap,
	 * 1 when the year before it was), and the day of March on which jy begins.
	 */
	private static int[] persianYear(int jy)
	{
		if (jy < BREAKS[0] || jy >= BREAKS[BREAKS.length - 1])
		{
			throw new YearOutOfRangeException("year " + jy + " is out of range");
		}
		int gy = jy + 621;
		int leapJ = -14;
		int jp = BREAKS[0];
		int jump = 0;
		for (int i = 1; i < BREAKS.length; i++)
		{
			int jm = BREAKS[i];
			jump = jm - jp;
			if (jy < jm)
			{
				break;
			}
			leapJ += jump / 33 * 8 + jump % 33 / 4;
			jp = jm;
		}
		int n = jy - jp;
		leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
		if (jump % 33 == 4 && jump - n == 4)
		{
			leapJ += 1;
		}
		int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
		int march = 20 + leapJ - leapG;
		if (jump - n < 6)
		{
			n = n - jump + (jump + 4) / 33 * 33;
		}
		int leap = ((n + 1) % 33 - 1) % 4;
		if (leap == -1)
		{
			leap = 4;
		}
		return new int[] { leap, march };
	}
}
