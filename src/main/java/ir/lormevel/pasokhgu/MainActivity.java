/*
 * Runs a chat screen with one partner over a SignalR hub, using fields and helpers that are not
 * declared in this class, such as mService, Msglist and Messageadapter. onCreate reads the chat
 * ids and category from the intent, then calls StartChatPage, which asks the hub to start the
 * chat. A text watcher sends one typing notice until the flag is cleared again. Sending stores the
 * message under a random id in the local "eteghadi" or "sharei" table, chosen by catType, then
 * adds it to the adapter and invokes the hub's sendMessage with the same id. Long-pressing a
 * message collects texts for sharing, and connectivity changes show toasts.
 */
package ir.lormevel.pasokhgu;

import Models.MessageList;

import Tools.MessageListAdapter;
import Tools.SharedClass;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class MainActivity extends BaseActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
	/**
	 * Builds up across several "add" taps and is reset to empty only after a share.
	 */
	String textCopied = "";
    /**
     * Static so EndProgressbar can dismiss it without an instance; each call to ShowProgressbar
     * replaces it with a new dialog.
     */
    public static ProgressDialog progress;
	/**
	 * Set to 1 when send is pressed while offline; nothing in this class resets it, so later sends
	 * show the server-disconnect toast.
	 */
	int connectID = 0;
    Cursor cursor;
	DBHandler db=new DBHandler();
	SQLiteDatabase sql;
	Date d;
	SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	
	
	public static void EndProgressbar()
	{
		Log.e("EndCallProgressBar", "1");
		progress.dismiss();
	}
	/**
	 * Clearing the flag lets the next non-empty text change send a new typing notice.
	 */
	public void EndTypeing()
	{
		Log.e("EndTypeing", "1");
	    TypeingSendFlag=false;
	}
	public void ShowProgressbar()
	{
		progress=new ProgressDialog(this);
	    progress.setTitle(getString(R.string.Loading));
		progress.setMessage(getString(R.string.WatingLoading));
		progress.setCancelable(true);
		progress.show();
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.main);
		contex=this;
		UserChatID = getIntent().getIntExtra("UserChatID", 0);
		User2ID = getIntent().getStringExtra("User2ID");
		// When the extra is absent, TypeAnswering becomes 0, while the header check below treats a
		// missing extra as 1.
		SharedClass.TypeAnswering = getIntent().getIntExtra("Eteghadi", 0);
		
		lvMessages=findViewById(R.id.Messages);
		textViewTypeing=findViewById(R.id.textViewTypeing);
		final EditText inputmsg=findViewById(R.id.InputMsg);
		ImageView imgFile = findViewById(R.id.imgFile);
		final ImageView imgVoice = findViewById(R.id.imgVoice);
		final ImageView imgSend = findViewById(R.id.imgSend);
		header = findViewById(R.id.header);
		
		if (getIntent().getIntExtra("Eteghadi", 1) == 1)
			header.setImageResource(R.drawable.header_eteghadi);
		else 
			header.setImageResource(R.drawable.header_sharei);

	    // Returning false leaves the long click unconsumed.
	    lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
	    		final Dialog dialog = new Dialog(MainActivity.this);
	        	dialog.setContentView(R.layout.list_dialog);
	    		
	        	TextView txtAdd = dialog.findViewById(R.id.txtAdd);
	        	TextView txtShare = dialog.findViewById(R.id.txtShare);
	        	
	        	txtAdd.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				//collect message text for sharing
	    				textCopied = textCopied + "\n" + Messageadapter.getItem(i).Msg;
	    				dialog.dismiss();
	    			}
	    		});
	        	
	        	txtShare.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				textCopied = textCopied + "\n" + Messageadapter.getItem(i).Msg;
	    				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    		        sharingIntent.setType("text/plain");
	    		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textCopied);
	    				startActivity(Intent.createChooser(sharingIntent, "اشتراک..."));
	    				// Resetting after the chooser starts makes the next share begin empty.
	    				textCopied = "";
	    				dialog.dismiss();
	    			}
	    		});
	        	dialog.show();
			    return false;
			}
		});

		
        //TYPEING
	    //StartChatPage to send ChatPage to server
		StartChatPage();
		// StartChatPage runs before the watcher is attached, so the text listener is not yet
		// active while the chat starts.
		inputmsg.addTextChangedListener(new TextWatcher() {
		    
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // when form has change
		        if(s.length()>0){
		        	try
		        	{	
			        	// Only the first change after the flag is cleared calls Istyping;
			        	// EndTypeing and sendMessage clear the flag again.
			        	if(TypeingSendFlag==false)
			        	{
				        	Istyping();
			        		TypeingSendFlag=true;
			        	}
	        		}
		        	catch(Exception ex)
		        	{	    
		        	}
		        }
		    }
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		imgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) { //on Line
					// The if without braces governs only the try block, so the input is cleared
					// even when it was empty or sending threw.
					if (connectID == 0) {
						if (inputmsg.getText().toString().length() != 0)
							try
							{
								sendMessage(inputmsg.getText().toString());
							}
							catch (Exception ex) {}
							inputmsg.setText("");
					} else
						showSnack(true);
				} else { //off Line
					showSnack(false);
				    connectID = 1;	    
				}				
			}
		});
		
		//Vioce Button
		imgVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
    protected void onStop() {
		super.onStop();
	}		
		
	public void StartChatPage()
    {
		// The list is cleared in place and a new temporary list is created only when there were
		// messages to drop.
		if(Msglist.size()>0)
		{
	    	Msglist.clear();
	    	TempMsglist=new ArrayList<MessageList>();	
		}
	    // Rebuilding happens only when an adapter already exists; the first adapter is created in
	    // sendMessage.
	    if(Messageadapter!=null)
	    {
		    Messageadapter=new MessageListAdapter(Msglist,this);
	        lvMessages.setAdapter(Messageadapter);
		    lvMessages.setSelection(Messageadapter.getCount()-1);

			View v =lvMessages.getChildAt(Messageadapter.getCount()-1);
			if (v!=null)
				v.requestFocus();
		}
	    
		mService.mHubProxy.invoke("startChat",mService.SUserID,User2ID,2);
		CallProgressBar();
    }
	
	
    public void sendMessage(String message){
    	try
    	{
        	TypeingSendFlag=false; 
			Random rand = new Random();
			// nextInt(Integer.MAX_VALUE - 1066) returns 0 to MAX-1067, so adding 1066 keeps the id
			// in the range 1066 to Integer.MAX_VALUE-1.
			final int i = rand.nextInt(Integer.MAX_VALUE - 1066) + 1066;	
			MessageList m =new MessageList();
			m.Flag=0;
			m.Id=0;
			m.MsgID=""+i;
			m.Msg=message;
			m.DeliverDate=null;
			m.SendDate=new Date();
			
			
			// This local handler shadows the db field and is closed at the end of this block.
			DBHandler db=new DBHandler();
	        try {
	            db.createDataBase();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	     
	        try {
	            //Open the database
	            db.openDataBase();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
			
			SQLiteDatabase sql=db.getReadableDatabase();
			//Select Data
            if (catType == 1)
            	cursor1=sql.rawQuery("select msgid from eteghadi where msgid = "+ i + " and user = ?",
            						new String[]{shp.getString("username", "")});
            else if (catType == 0)
            	cursor1=sql.rawQuery("select msgid from sharei where msgid = "+ i + " and user = ?",
    							new String[]{shp.getString("username", "")});
			// A row is written only when no row with this id exists for the current user; pid
			// comes from the UserChatID extra.
			if (cursor1.getCount() == 0) {
				sql=db.getWritableDatabase();
				ContentValues insertValues=new ContentValues();
				insertValues.put("content",message);
				insertValues.put("date", new Date().toString());
				insertValues.put("sender", 0);
				insertValues.put("msgid", i);
				insertValues.put("pid",getIntent().getIntExtra("UserChatID", 0));
				insertValues.put("user", shp.getString("username", ""));
				
				if (catType == 1)
            		sql.insert("eteghadi",null,insertValues);
				else if (catType == 0)
	            	sql.insert("sharei",null,insertValues);
			}
			cursor1.close();
			db.close();
	
	    	TempMsglist.add(m);
	    	
	    	// After an adapter is created here it is no longer null, so the next block also runs
	    	// and adds the message in both cases.
	    	if(Messageadapter==null)
	    	{
	    		Messageadapter=new MessageListAdapter(Msglist,this);
	    		lvMessages.setAdapter(Messageadapter);
				Messageadapter.notifyDataSetChanged();
	    		lvMessages.setSelection(Messageadapter.getCount()-1);

	    		View v =lvMessages.getChildAt(Messageadapter.getCount()-1);
				if (v!=null)
					v.requestFocus();
	    	}
	    	if(Messageadapter!=null)
	    	{
				Messageadapter.Add(message,mService.UserID,i+"",0,new Date(),null, SharedClass.TypeAnswering);
	    		SetAdapterMessageList();
		        Messageadapter.notifyDataSetChanged();
	    	}
			// The hub receives the same id that was stored locally, which links the local row to
			// the sent message.
			mService.mHubProxy.invoke("sendMessage",mService.SUserID, User2ID, 2, message, i);
            
    	}
    	catch(Exception ex)
    	{
    		Log.e("SendMessage_Error", ex.toString());
    	}
    	// Runs even after an exception inside the try.
    	CallEndTypeing();
    }
    
    private void showSnack(boolean isConnected) {
        // The first text applies when isConnected is true and is replaced when it is false.
        String message = "ارتباط شما با سرور قطع شده. لطفا نرم افزار را بسته و مجددا اجرا کنید.";
        if (!isConnected) {
            message = "ارتباط اینترنتی شما قطع شده و پیامهای شما ارسال نمیشود!";
        }

        Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
    }

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		showSnack(isConnected);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// register connection status listener
		App.getInstance().setConnectivityListener(this);
	}
	
	// Method to manually check connection status
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
        = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires both an active network and a connected state, which is stricter than the check
        // in Login.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
