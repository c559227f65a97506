/*
 * Shows the sign-in screen and runs the login exchange with a SOAP web service. onCreate copies
 * and opens the local database, fills in the saved username, wires the buttons, and starts an
 * automatic login when a stored flag says a previous login succeeded. Both manual and automatic
 * login disable the button, show the shared progress dialog and run ConnectionToLogin. That task
 * calls LoginUser off the UI thread and branches on the reply string. On success it saves the
 * returned ids and the credentials to default preferences, then replaces this screen with
 * SelectedPasokhgo.
 */
package ir.lormevel.pasokhgu;

import Tools.SoapCaller;
import Tools.Utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

import org.ksoap2.serialization.PropertyInfo;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends Activity {
    
	public ImageView btnLogin; 
    /**
     * Kept as fields so the background task can re-enable the button and close the same dialog
     * that the click handler opened.
     */
    public  ProgressDialog progress;
       
    DBHandler db = new DBHandler();
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    
    /**
     * Holds the saved "username", "password" and "login" flag that are written after a successful
     * login and read on the next start.
     */
    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	
    
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    
    public boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only checks that an active network exists, not that it is connected; a missing network
        // shows a warning but does not stop the rest of onCreate.
        return cm.getActiveNetworkInfo() != null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                               
        setContentView(R.layout.login);
        
        if (!isNetworkConnected()) {
        	Toast.makeText(getApplicationContext(), getString(R.string.ErrorDontInternet),Toast.LENGTH_LONG).show();
        }
        
        //Create Database
        try {
            // createDataBase must run before openDataBase; a failure in either is only printed,
            // and setup continues.
            db.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            db.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
     
                                                        
        btnLogin = findViewById(R.id.btnLogin);
        ImageView btnReg = findViewById(R.id.btnReg);
        final EditText txtUsername = findViewById(R.id.txtUsername);
        final EditText txtPass = findViewById(R.id.txtPassword);
        
        
        txtUsername.setText(shp.getString("username", ""));
        
        // One dialog instance serves both the button path and the auto-login path.
        progress = new ProgressDialog(this);
       
        ImageView btnForgot = findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(new View.OnClickListener() {
       		@Override
       		public void onClick(View v) {
       			try {
       				 Intent myIntent = new Intent(Login.this,  ForgetPassword.class);
                     Login.this.startActivity(myIntent);
                     Login.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                     // Finishing here means pressing back on the next screen does not return to
                     // this one.
                     Login.this.finish();
       			} catch (Exception e) {
       				Log.e("error", e.toString());
       			}

       		}
       	}); 
        
        btnReg.setOnClickListener(new View.OnClickListener() {
       		@Override
       		public void onClick(View v) {
       			try {
       				 Intent myIntent = new Intent(Login.this,  CreateAccunt.class);
                     Login.this.startActivity(myIntent);
                     Login.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                     Login.this.finish();
       			} catch (Exception e) {
       				Log.e("error", e.toString());
       			}

       		}
       	});     
                
      //Login Button
        btnLogin.setOnClickListener(new View.OnClickListener() {
       		@Override
       		public void onClick(View v) {
                 
       			try {
       				// Disabling the button blocks a second concurrent login task until the
       				// background task re-enables it.
       				btnLogin.setEnabled(false);
       				progress.setTitle(getString(R.string.Loading));
       				progress.setMessage(getString(R.string.WatingLoading));
       				progress.setCancelable(false);
       				progress.show();
       				String SCode = "SCODE_PLACEHOLDER";
       				
   					// The argument order username, password, code must match params[0], params[1]
   					// and params[2] in doInBackground.
   					new ConnectionToLogin().execute(txtUsername.getText().toString(), 
   							txtPass.getText().toString(), SCode);
			} catch (Exception ex) {
				btnLogin.setEnabled(true);
				progress.dismiss();
				Log.e("Login_ex", ex.toString());
			}
       		}
       	});
        
        //check login
        if (shp.getInt("login", 0) == 1) {
			btnLogin.setEnabled(false);
			progress.setTitle(getString(R.string.Loading));
			progress.setMessage(getString(R.string.WatingLoading));
			progress.setCancelable(false);
			progress.show();
			String SCode = "SCODE_PLACEHOLDER";
			new ConnectionToLogin().execute(shp.getString("username", ""),
					shp.getString("password", ""), SCode);			
        }
        
        
    }
    
    @Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {       
            finish();
            super.onBackPressed();                        
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

	}
    
    /**
     * The whole request and its handling run in doInBackground; every widget change except the
     * dialog dismissal is posted back through runOnUiThread, so the task has no onPostExecute.
     */
    private class ConnectionToLogin extends AsyncTask<String, String , Void> {
		@Override
		protected Void doInBackground(String... params) {
			SoapCaller webservice = new SoapCaller();
	     	//Define Parameters
	     	PropertyInfo[] Params =new PropertyInfo[3];
	     	//1
	     	PropertyInfo username = new PropertyInfo();
	     	username.setName ("Username");
	     	username.setValue (params[0]); 
	     	username.setType(String.class);
	     	Params[0]=username;
	     	//2
	        PropertyInfo pass = new PropertyInfo();
		 	pass.setType(String.class);
	     	pass.setName ("Password");
	     	pass.setValue (params[1]); 
	     	Params[1]=pass;
	     	//3
	        PropertyInfo SCode = new PropertyInfo();
		 	SCode.setName ("SCode");
	     	SCode.setValue (params[2]); 
	     	SCode.setType(String.class); 
	     	Params[2]=SCode;
	     	// A blocking SOAP call whose string reply selects the outcome below.
	     	String Str=webservice.CallWebFunc("https://online.service.example/WebServiceMobile/MobileWebService.asmx?WSDL","LoginUser",Params);
	        
	     	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnLogin.setEnabled(true);
				}
			});
			// The dialog closes before the reply is examined, whatever the outcome.
			progress.dismiss();
	         
			// "-2" and "0" each show their own error toast and play the same sound; any other
			// reply of 10 characters or fewer does nothing beyond re-enabling the button.
			if (Str.equals("-2")) { //Error SCode
	     		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorScode), Toast.LENGTH_LONG).show();
						Utility.PlaySound(getApplicationContext(), R.raw.code);
					}
				});
	     	} else if (Str.equals("0")) {
	     		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorDontUsernameAndPassword),
								Toast.LENGTH_LONG).show();
						Utility.PlaySound(getApplicationContext(), R.raw.code);
					}
				});
	     	} else if (Str.length() > 10) {
	     		// response format: <SUserID>aaawwl<UserID>
	     		String[] ids = Str.split("aaawwl");
	     		// For example, "ABCDEFaaawwl17" has 14 characters and splits into "ABCDEF"
	     		// (SUserID) and "17" (UserID 17); a long reply without the separator does nothing.
	     		if (ids.length > 1) {
	     			//Online
		     		SharedPreferences.Editor idEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		     		idEditor.putString("SUserID", ids[0]);
		     		// The part after the separator must parse as an int.
		     		idEditor.putInt("UserID", Integer.parseInt(ids[1]));
		     		idEditor.commit();
		     		//Save Data 
		            SharedPreferences.Editor loginEditor = shp.edit();
		            loginEditor.putString("username", params[0]);
		            loginEditor.putString("password", params[1]);
		            // A login flag of 1 makes the next onCreate log in automatically with these
		            // saved values.
		            loginEditor.putInt("login", 1);
		            loginEditor.commit();
		     		//navigate to
	     			Intent myIntent = new Intent(Login.this,
		     						SelectedPasokhgo.class);
		     		Login.this.startActivity(myIntent);
		     		Login.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		     		Login.this.finish();
	     		}
	     	}
	     	return null;
		}

    }
    
 // Convert Persian digits to ASCII digits and Persian ye/kaf to their Arabic forms
 	public static String UnConvertNumeric(String StrNumber) {
 		return StrNumber.replace("\u06f0", "0").replace("\u06f1", "1").replace("\u06f2", "2")
 				.replace("\u06f3", "3").replace("\u06f4", "4").replace("\u06f5", "5")
 				.replace("\u06f6", "6").replace("\u06f7", "7").replace("\u06f8", "8")
 				.replace("\u06f9", "9").replace("\u06cc", "\u064a").replace("\u06a9", "\u0643");
 	}
    
}
