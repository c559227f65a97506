/*
 * Renders MessageList entries as chat bubbles in a list view. Add appends a message, and UpdateID
 * and UpdateDeliveri later patch an entry by position with its server id, send time or delivery
 * time, which getView then shows. The adapter holds the caller's own list by reference, and no
 * method here notifies the view, so callers must refresh it after each change.
 */
package Tools;

import Models.MessageList;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.lormevel.calendar.CivilDate;
import ir.lormevel.calendar.DateConverter;
import ir.lormevel.pasokhgu.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter{

	public LayoutInflater mInflater;
	public List<MessageList> _contactList ;
	public Context _activity ;

	public MessageListAdapter(List<MessageList> Conatct, Context Activity) {
		mInflater = (LayoutInflater)Activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_activity = Activity;
		_contactList = Conatct;
	}

	

 
	@Override
	public int getCount() {
		return  _contactList.size();
	}

	@Override
	public MessageList getItem(int i) {
		return _contactList.get(i);
	}

	
	@Override
	public long getItemId(int i) {
		return _contactList.get(i).Id;
	}

	/**
	 * Appends the entry, so its position equals the list size before the call; an exception is
	 * logged and nothing is added.
	 */
	public void Add(String Msg,int Id,String SID,int Flag,Date SendDate,Date DeliveryDate,int TypeAnswering){
		try {
			
			MessageList obj=new MessageList();
			obj.Id=Id;
			obj.Flag=Flag;
			obj.Msg=Msg;
			obj.MsgID=SID;
			obj.DeliverDate=DeliveryDate;
			obj.SendDate=SendDate;
			obj.TypeAnswering=TypeAnswering;
			_contactList.add(obj);

		}catch(Exception ex){Log.e("Error_AddMsg", ex.toString());}

	}
	public void UpdateID(int index,Date Sdate,int Id){
		try{
			Log.e("updateid", index+"");
			// clamp an out-of-range index to the last message
			if(index>=_contactList.size() && _contactList.size()>0)
			{index=_contactList.size()-1;}
			
			// With an empty list no clamp happens, so get(0) throws, the error is logged and
			// nothing changes; a negative index fails the same way.
			_contactList.get(index).SendDate=Sdate;
			_contactList.get(index).Id=Id;
			// MsgID mirrors the new Id as text, so 42 becomes "42" and SearchInMSGList can find it
			// by string.
			_contactList.get(index).MsgID=Id+"";}
		
		catch(Exception ex)
		{Log.e("UpdateID_error", ex.toString());}
		
	}
	public void UpdateDeliveri(int index,Date DelivDate){
		try{
			Log.e("UpdateDeliveri", index+"");
			// Uses the same clamp and the same empty-list behavior as UpdateID.
			if(index>=_contactList.size() && _contactList.size()>0)
			{index=_contactList.size()-1;}
			_contactList.get(index).DeliverDate=DelivDate;}
		
		catch(Exception ex)
		{Log.e("UpdateDeliveri_error", ex.toString());}
		
	}
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		
		// Flag 0 gets the sent layout and every other value the received one; a fresh view is
		// inflated on each call.
		if(_contactList.get(position).Flag==0)
		{ view = mInflater.inflate(R.layout.chat_item_sent, viewGroup,false);}
		else
		{ view = mInflater.inflate(R.layout.chat_item_rcv, viewGroup,false);}
		
		
		ImageView imgDeliver=view.findViewById(R.id.lbl3);
		ImageView img=view.findViewById(R.id.img);
		TextView lbl2=view.findViewById(R.id.lbl2);
		TextView lbl1=view.findViewById(R.id.lbl1);
		lbl1.setMovementMethod(LinkMovementMethod.getInstance());
		if(_contactList.size()>0)
		{     
			  lbl1.setText(_contactList.get(position).Msg);
			  Linkify.addLinks(lbl1, Linkify.WEB_URLS);
			  try{
			  if(_contactList.get(position).SendDate!=null)
			  {Calendar cal=Calendar.getInstance();
			  cal.setTime(_contactList.get(position).SendDate);
			  CivilDate cd=new CivilDate(cal);
			   
					// Formats the send time in the Persian calendar as y/m/d - h:m:s without zero
					// padding, so 9:03:07 shows as 9:3:7.
					lbl2.setText(
							ConvertNumeric(DateConverter.civilToPersian(cd).getYear() + "/" + DateConverter.civilToPersian(cd).getMonth() + "/" + DateConverter.civilToPersian(cd).getDayOfMonth()+" - " + cal.getTime().getHours()+":"+cal.getTime().getMinutes()+":"+cal.getTime().getSeconds()));}
				if(_contactList.get(position).DeliverDate!=null)
				{ imgDeliver.setImageResource(R.drawable.deliver);}
			  
				
				// Only received messages get an avatar: TypeAnswering 1 picks one drawable and any
				// other value the other; sent messages keep the layout's image.
				if(_contactList.get(position).TypeAnswering==1 && _contactList.get(position).Flag==1)
			  { img.setImageResource(R.drawable.user_eteghadi);}
			  else if(_contactList.get(position).Flag==1)
			  {img.setImageResource(R.drawable.user_sharei);}
			  }
			  
			  catch(Exception ex)
			  { 
				  // Any failure while filling the row tints the text gray for sent messages and
				  // red for received ones, and leaves the fields already set.
				  if(_contactList.get(position).Flag==0){
					  lbl1.setBackgroundColor(Color.GRAY);}
				  else{
					  lbl1.setBackgroundColor(Color.RED);}}
			  
			
		}

		return view;
	}

	/**
	 * Swaps ASCII digits for Extended Arabic-Indic digits and swaps the Arabic yeh and kaf for
	 * their Persian forms.
	 */
	public static  String ConvertNumeric(String strFarsi) {
		strFarsi = strFarsi.replace("0", "\u06f0");
		strFarsi = strFarsi.replace("1", "\u06f1");
		strFarsi = strFarsi.replace("2", "\u06f2");
		strFarsi = strFarsi.replace("3", "\u06f3");
		strFarsi = strFarsi.replace("4", "\u06f4");
		strFarsi = strFarsi.replace("5", "\u06f5");
		strFarsi = strFarsi.replace("6", "\u06f6");
		strFarsi = strFarsi.replace("7", "\u06f7");
		strFarsi = strFarsi.replace("8", "\u06f8");
		strFarsi = strFarsi.replace("9", "\u06f9");
		strFarsi = strFarsi.replace("\u064a", "\u06cc");
		strFarsi = strFarsi.replace("\u0643", "\u06a9");
		return strFarsi;
	}
}
