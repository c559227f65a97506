/*
 * One page of C_S_Msg search rows with timing and hit totals.
 */
package Models;

import java.util.List;

public class C_S_MsgSearchResult extends Grid {

	public List<C_S_Msg> Rows ;
	public String Photo2;
	public int QueryTime;
	public int TotalHits;
}
