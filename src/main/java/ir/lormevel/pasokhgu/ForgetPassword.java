/*
 * Requests a password reset for a mobile number. A click on the forgot button checks the number,
 * then disables the button, shows a blocking progress dialog and starts a background task with the
 * number and a fixed code string. The task calls the ForgetPassword web method, re-enables the
 * button, closes the dialog and turns the reply into a toast. On the reply 1 it also opens the
 * login screen and closes this one. Two more buttons switch to the login and registration screens,
 * and back must be pressed twice within two seconds to leave.
 */
package ir.lormevel.pasokhgu;

import Tools.SoapCaller;
import Tools.Utility;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.ksoap2.serialization.PropertyInfo;

public class ForgetPassword extends AppCompatActivity {
    /**
     * Created once in onCreate and dismissed by the background task after each call.
     */
    public ProgressDialog progress;
    /**
     * A field rather than a local so the task can re-enable it; it stays disabled while a request
     * is running.
     */
    ImageView btnForgot;
    /**
     * Set by the first back press and cleared two seconds later by a posted runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpassword);
        final ImageView btnLogin = findViewById(R.id.btnLogin);
        final ImageView btnReg = findViewById(R.id.btnReg);
        btnForgot = findViewById(R.id.btnForgot);
        final EditText txtUsername = findViewById(R.id.txtUsername);
        progress = new ProgressDialog(this);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // On this screen the username is the mobile number, matching registration,
                    // which sends the mobile number as Username.
                    if(!Utility.isValidMobile(txtUsername.getText().toString()))
                    {
                        ForgetPassword.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ForgetPassword.this.getApplicationContext(), getString(R.string.ErrorNotValidNumber), Toast.LENGTH_LONG).show();
                                Utility.PlaySound(ForgetPassword.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else
                    {
                        // The button is disabled together with a non-cancelable dialog, so only
                        // one request runs at a time.
                        btnForgot.setEnabled(false);
                        progress.setTitle(getString(R.string.Loading));
                        progress.setMessage(getString(R.string.WatingLoading));
                        progress.setCancelable(false);
                        progress.show();
                        // Index 0 is the username and index 1 the fixed code string, in the order
                        // doInBackground reads them.
                        new ConnectionToServer().execute(txtUsername.getText().toString(),"SCODE_PLACEHOLDER");
                    }
                }
                catch (Exception ex)
                {
                    Log.e("error",ex.toString());
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Opens login with a fade and finishes this screen, so back from login does
                    // not return here.
                    ForgetPassword.this.startActivity(new Intent(ForgetPassword.this,Login.class));
                    ForgetPassword.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    ForgetPassword.this.finish();
                }
                catch (Exception ex)
                {
                    Log.e("error",ex.toString());
                }
            }
        });
        // Opens registration and finishes this screen, so back from there does not return here.
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    ForgetPassword.this.startActivity(new Intent(ForgetPassword.this,CreateAccunt.class));
                    ForgetPassword.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    ForgetPassword.this.finish();
                }
                catch (Exception ex)
                {
                    Log.e("error", ex.toString());
                }
            }
        });
    }

    /**
     * Does all its work in doInBackground and posts UI changes with runOnUiThread; it has no
     * onPostExecute.
     */
    private class ConnectionToServer extends AsyncTask<String,String,Void>
    {
        @Override
        protected Void doInBackground(String... strings) {
                    SoapCaller webservice = new SoapCaller();
            // Two named string parameters, with the same Username and SCode names the registration
            // call uses.
            PropertyInfo[] Params = new PropertyInfo[2];
            PropertyInfo username = new PropertyInfo();
            username.setName("Username");
            username.setValue(strings[0]);
            username.setType(String.class);
            Params[0] = username;
            PropertyInfo SCode = new PropertyInfo();
            SCode.setName("SCode");
            SCode.setValue(strings[1]);
            SCode.setType(String.class);
            Params[1] = SCode;
            // Blocks the background thread until the reply string arrives.
            String Str = webservice.CallWebFunc("https://online.service.example/WebServiceMobile/MobileWebService.asmx?WSDL", "ForgetPassword", Params);
            // The button is re-enabled before the reply is checked, so any outcome allows another
            // try.
            ForgetPassword.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnForgot.setEnabled(true);
                }
            });
            progress.dismiss();
            // Writes the raw reply to the log at error level under the tag ss.
            Log.e("ss",Str);
            // A reply of -2 shows ErrorScode, -1 shows ErrorDontExistUsername, and 1 shows
            // SendPassToMobile and moves to login. Any other reply leaves the user on this screen
            // with no message.
            if(Str.equals("-2"))
            {
                ForgetPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPassword.this.getApplicationContext(),getString(R.string.ErrorScode),Toast.LENGTH_LONG).show();
                        Utility.PlaySound(ForgetPassword.this.getApplicationContext(), R.raw.code);
                    }
                });
            }
            else if(Str.equals("-1"))
            {
                ForgetPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPassword.this.getApplicationContext(),getString(R.string.ErrorDontExistUsername),Toast.LENGTH_LONG).show();
                        Utility.PlaySound(ForgetPassword.this.getApplicationContext(), R.raw.code);
                    }
                });
            }
            else if(Str.equals("1"))
            {
                // Navigation happens inside the posted runnable, so it runs on the UI thread after
                // the toast is shown.
                ForgetPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgetPassword.this.getApplicationContext(),getString(R.string.SendPassToMobile),Toast.LENGTH_LONG).show();
                        ForgetPassword.this.startActivity(new Intent(ForgetPassword.this,Login.class));
                        ForgetPassword.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        ForgetPassword.this.finish();
                    }
                });
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press inside the two-second window finishes the screen and runs the default
        // back handling.
        if (doubleBackToExitPressedOnce) {
            finish();
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        // For example, presses at 0 s and 1 s exit, while presses at 0 s and 3 s only show the
        // hint twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
