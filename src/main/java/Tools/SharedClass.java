/*
 * Single process-wide mutable TypeAnswering value, starting at zero.
 */
package Tools;

public  class  SharedClass
{
	
	static public int TypeAnswering = 0;

}
