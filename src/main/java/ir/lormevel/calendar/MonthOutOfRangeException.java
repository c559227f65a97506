/*
 * Unchecked exception with an optional message; because it extends RuntimeException, callers need
 * not declare or catch it.
 */
package ir.lormevel.calendar;

public class MonthOutOfRangeException extends RuntimeException 
{
	private static final long serialVersionUID = 1871328381608677472L;
	
	public MonthOutOfRangeException()
	{
		super();
	}
	
	public MonthOutOfRangeException(String message)
	{
		super(message);
	}
}
