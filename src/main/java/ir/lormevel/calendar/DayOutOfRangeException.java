/*
 * Unchecked exception with an optional message; because it extends RuntimeException, code that
 * throws it needs no throws clause.
 */
package ir.lormevel.calendar;

public class DayOutOfRangeException extends RuntimeException
{
	private static final long serialVersionUID = -9053871584605015203L;
	
	public DayOutOfRangeException()
	{
		super();
	}
	
	public DayOutOfRangeException(String message)
	{
		super(message);
	}
}
