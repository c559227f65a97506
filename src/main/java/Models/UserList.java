/*
 * Paged list of ActiveUser rows with query timing and hit totals.
 */
package Models;

import java.util.List;

public class UserList extends Grid {

	public List<ActiveUser> Rows;
	
	public int QueryTime;
	public int TotalHits;

}
