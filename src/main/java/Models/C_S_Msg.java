package Models;

import java.util.Date;

/**
 * One stored chat message, a row of C_S_MsgSearchResult.
 */
public class C_S_Msg {
	public String Id;
	public int SenderID;
	public String Message;
	public Date SendDate;
	public Date DeliverDate;
}
