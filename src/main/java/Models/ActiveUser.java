/*
 * Plain data holder for one user record: public mutable fields for identity, role, site, activity
 * timestamps and counters, with no behavior.
 */
package Models;

import java.util.Date;

public class ActiveUser {
	public String ConnectionId;
	public String Id;
	public String Comment;
	public int UserID;
	public int SiteID;
	public int RoleID;
	public Date LastActiveDate;
	public Date MaxLastActiveDate;
	public Date MinLastActiveDate;
	public int PernicketyGoTo;
	public int TypeAnswering;
	public String Photo;
	public String AyatEzam;
	public int Gender;
	public String Username;
	public String FLastname;
	public int Status;
	public String Alisename;
	public String RoleName;
	public int CountRel;

}
