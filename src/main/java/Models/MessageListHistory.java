/*
 * Plain message history entry whose date is kept as text.
 */
package Models;

public class MessageListHistory {
 public  int Sender;
 public  String Msg;
 public  String Date;
 
}
