/*
 * Renders UserAdapter entries as rows with a name, an avatar picked by TypeAnswering, and a notify
 * marker read from bNotify at the same position. Both lists are held by reference, so the caller
 * must keep them aligned and equal in length; Add grows only the user list.
 */
package Tools;

import Models.UserAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.lormevel.pasokhgu.R;

import java.util.ArrayList;
import java.util.List;

public class UserCustomAdapter extends BaseAdapter{

	public LayoutInflater mInflater;
	public List<UserAdapter> _contactList ;
	public ArrayList<Boolean> bNotify ;
	public Context _activity ;
	
	public UserCustomAdapter(List<UserAdapter> Conatct, Context Activity,ArrayList<Boolean> bNotifyArr) {
		mInflater = (LayoutInflater)Activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_activity = Activity;
		_contactList = Conatct;
		bNotify=bNotifyArr;
	}

	public void Add(UserAdapter obj){
		
		_contactList.add(obj);
		
	}
	
	@Override
	public int getCount() {

		return  _contactList.size();
	}

	@Override
	public UserAdapter getItem(int i) {
		return _contactList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return _contactList.get(i).Id;
	}


	/**
	 * Returns its argument unchanged and touches no state.
	 */
	public Boolean notifyChange(Boolean update){
		return update;
		}
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		view = mInflater.inflate(R.layout.user_group_row, viewGroup,false);
		TextView lbl1=view.findViewById(R.id.txtUser);
		ImageView img1=view.findViewById(R.id.imgAvatar);
		ImageView imgN=view.findViewById(R.id.imgNotify);
		// Any exception is swallowed, such as bNotify being shorter or holding null at this
		// position, which leaves the row partly filled.
		try{
			int typeAnswering=_contactList.get(position).TypeAnswering;
			// TypeAnswering -1, 0 or 1 shows one drawable; any other value, such as 2, shows the
			// other.
			if(typeAnswering==1 || typeAnswering==0 || typeAnswering==-1)
			{ img1.setImageResource(R.drawable.user_sharei);}else{img1.setImageResource(R.drawable.user_eteghadi);}
			
			if(_contactList.size()>0)
			{  lbl1.setText(_contactList.get(position).Name);
			   if(bNotify.get(position))
			   {imgN.setVisibility(View.VISIBLE);}
			   else{imgN.setVisibility(View.GONE);}
			   
			}
		}catch(Exception ex){}
		return view;
	}
}
