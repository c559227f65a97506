package Models;

import java.util.Date;

/**
 * What the hub sends with a message, a delivery, a new id or a user who came online.
 */
public class GetMsg {
	public String MSG;
	public String Alisename;
	public String SID;
	public String UserID;
	public String Username;
	public int MainID;
	public int TypeAnswering;
	public Date SendDate;
}
