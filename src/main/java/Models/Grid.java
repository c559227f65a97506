/*
 * Paging fields inherited by the result classes that extend it.
 */
package Models;

public class Grid {
	public int PageIndex ;
	public int PageSize;
	public int RowCount;
}
