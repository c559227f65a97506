/*
 * One chat message as shown by the chat adapter, with its send and delivery times.
 */
package Models;

import java.util.Date;

public class MessageList {
 public int Id;
 public String Msg;
 public String MsgID;
 public int SenderID;
 public Date DeliverDate;
 public Date SendDate;
 public int TypeAnswering;
 public int Flag;//0=Sent,1=Rcv
}
