/*
 * Serves as the home screen after login. On creation it starts the advertising service on every
 * launch except the first, binds to SignalRService and finds the two user lists. The two history
 * methods open the matching history screens, passing type 0 for "sharei" and 1 for "eteghadi".
 * onStop stops analytics tracking and unbinds when mBound is set, and a double back press clears
 * the login flag and ends the process.
 */
package ir.lormevel.pasokhgu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class SelectedPasokhgo extends BaseActivity {
	
    private final Context mContext = this;
    private boolean mBound = false;
    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	private boolean doubleBackToExitPressedOnce = false;
	ImageView imgInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        setContentView(R.layout.selectedpasokhgo);
        // The first creation only records the flag, so ads start from the second creation onward.
        if(shp.getInt("showAds", 0) == 0) {
			SharedPreferences.Editor editor = shp.edit();
			editor.putInt("showAds", 1);
			editor.commit();
		} else {
			//Turn on the service that displays ads
			startService(new Intent(this, AdvertiseService.class));
		}
        
        imgInfo = findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	startActivity(new Intent(SelectedPasokhgo.this, AboutUs.class)); 
		    }
        });
        
        try {
	        // Bind to SignalRService
	        Intent intent = new Intent();
		    intent.setClass(mContext, SignalRService.class);
		    // BIND_AUTO_CREATE creates the service if needed; any exception here is swallowed,
		    // which also skips the list lookups that follow.
		    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	        
	 		//Start On Selecter Pasokhgo In list
	 		lvPasokhgoSharei = findViewById(R.id.list_user_group_1);
	 		lvPasokhgoEteghadi = findViewById(R.id.list_user_group_2);
        } catch (Exception ex) {}
        
 	} 
	
	
	public void history_sharei(View v){
		Intent i = new Intent(this, HistorySharei.class);
		i.putExtra("type", 0);
		startActivity(i);
	}
	
	public void history_eteghadi(View v){
		Intent i = new Intent(this, HistoryEteghadi.class);
		i.putExtra("type", 1);
		startActivity(i);
	}
	
	@Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        if (mBound) {
    		// Release information about the service's state.
	        // Detach our existing connection.
            unbindService(mConnection);
	        mService.disconnect();
    		mBound = false;
		}
    	super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onBackPressed() {
    	if (doubleBackToExitPressedOnce) {
    		SharedPreferences.Editor editor = shp.edit();
            // Resetting the flag stops Login from logging in automatically next time; System.exit
            // does not return, so the lines after it never run.
            editor.putInt("login", 0);
            editor.commit();
    		finish();
        	System.exit(0);
            super.onBackPressed();                        
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        // The second press must come within 2000 ms, or the flag resets and the exit warning shows
        // again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
