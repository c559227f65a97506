/*
 * One user row for the user list adapter and the user searches.
 */
package Models;

public class UserAdapter {
	public int Id;
	public int RoleID;
	public String Name;
	public String SId;
	public int TypeAnswering;
	
}
