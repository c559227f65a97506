/*
 * Registers a new user account. A click on the register button checks the mobile number, the
 * email, the password length and both names, in that order, and shows only the first failure as a
 * toast with a sound. If all pass, it disables the button, shows a blocking progress dialog and
 * hands seven strings to a background task. The task sends them as named SOAP parameters to the
 * RegisteredUser web method, re-enables the button and closes the dialog. It then shows an error
 * toast, or for a long reply stores the returned ids and the username in default preferences and
 * opens the login screen. Other buttons switch to the login and forgot-password screens, and back
 * must be pressed twice within two seconds to leave.
 */
package ir.lormevel.pasokhgu;

import Tools.SoapCaller;
import Tools.Utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.ksoap2.serialization.PropertyInfo;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CreateAccunt extends AppCompatActivity{
    /**
     * Shared with the background task, which dismisses it once the server replies; it is created
     * once in onCreate and reused for every submission.
     */
    public ProgressDialog progress;
    /**
     * Kept as a field so the background task can re-enable it after the call; it stays disabled
     * while a request is running, so another tap cannot start a parallel registration.
     */
    public ImageView btnReg;
    /**
     * Set by the first back press and cleared by a delayed runnable two seconds later; a second
     * press while it is true closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);
        ImageView btnLogin = findViewById(R.id.btnLogin);
        btnReg = findViewById(R.id.btnReg);
        // These locals are final because the anonymous click listener below reads them.
        final RadioGroup radioGroup = findViewById(R.id.radio);
        final EditText txtEmail = findViewById(R.id.txtEmail);
        final EditText txtFirstname = findViewById(R.id.txtFirstname);
        final EditText txtLastname = findViewById(R.id.txtLastname);
        final EditText txtMobile = findViewById(R.id.txtMobile);
        final EditText txtPassword = findViewById(R.id.txtPassword);
        progress = new ProgressDialog(this);
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The checks stop at the first failure, so each tap shows one error; for
                    // example, a bad mobile number hides a bad email until the number is
                    // corrected.
                    if(!Utility.isValidMobile(txtMobile.getText().toString()))
                    {
                        // The click already runs on the UI thread, so this only queues the toast
                        // and the sound on it.
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(), getString(R.string.ErrorNotValidNumber), Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else if(!Utility.isValidMail(txtEmail.getText().toString()))
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(), getString(R.string.ErrorNotValidEmail), Toast.LENGTH_LONG).show();
                               Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else if(txtPassword.getText().toString().length() < 6)
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(), getString(R.string.ErrorNotValidPassword), Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else if(txtFirstname.getText().toString().length() ==0)
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(), getString(R.string.ErrorFirstname), Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else if(txtLastname.getText().toString().length() == 0)
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(), getString(R.string.ErrorLastname), Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else
                    {
                        // The gender value sent to the server is the tag of the checked radio
                        // button, turned into a string, not its visible label.
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        RadioButton radioButton = findViewById(selectedId);
                        // The button is disabled and a non-cancelable dialog is shown before the
                        // task starts, so the user cannot submit again until the task re-enables
                        // the button.
                        btnReg.setEnabled(false);
                        progress.setTitle(getString(R.string.Loading));
                        progress.setMessage(getString(R.string.WatingLoading));
                        progress.setCancelable(false);
                        progress.show();
                        // The argument order is the contract with doInBackground: mobile, email,
                        // password, gender tag, first name, last name, then the fixed code string
                        // at index 6. The mobile number is what the server receives as the
                        // username.
                        new ConnectionToServer().execute(txtMobile.getText().toString(),txtEmail.getText().toString(),txtPassword.getText().toString(),radioButton.getTag().toString(),txtFirstname.getText().toString(),txtLastname.getText().toString(),"SCODE_PLACEHOLDER");
                    }
                }
                catch (Exception ex)
                {
                    // Exceptions here are only logged, so the user sees no message for them.
                    Log.e("error",ex.toString());
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Finishing after the fade transition removes this screen from the back stack,
                    // so back from the login screen does not return here.
                    CreateAccunt.this.startActivity(new Intent(CreateAccunt.this,Login.class));
                    CreateAccunt.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    CreateAccunt.this.finish();
                }
                catch (Exception ex)
                {
                    Log.e("error",ex.toString());
                }
            }
        });
        final ImageView btnForgot = findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Same pattern as the login button, but it opens the forgot-password screen.
                    CreateAccunt.this.startActivity(new Intent(CreateAccunt.this,ForgetPassword.class));
                    CreateAccunt.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    CreateAccunt.this.finish();
                }
                catch (Exception ex)
                {
                    Log.e("error", ex.toString());
                }
            }
        });
    }


    /**
     * Runs the registration call off the UI thread. It overrides only doInBackground, so every UI
     * change is posted back with runOnUiThread from inside it.
     */
    private class ConnectionToServer extends AsyncTask<String,String,Void>
    {
        @Override
        protected Void doInBackground(String... strings) {
                    SoapCaller webservice = new SoapCaller();
                    // Holds seven parameters, one for each argument from execute, each with the
                    // name the web method expects and a declared type.
                    PropertyInfo[] Params = new PropertyInfo[7];
                    PropertyInfo username = new PropertyInfo();
                    username.setName("Username");
                    username.setValue(strings[0]);
                    username.setType(String.class);
                    Params[0] = username;
                    PropertyInfo Email = new PropertyInfo();
                    Email.setName("Email");
                    Email.setValue(strings[1]);
                    Email.setType(String.class);
                    Params[1] = Email;
                    PropertyInfo pass = new PropertyInfo();
                    pass.setType(String.class);
                    pass.setName("Password");
                    pass.setValue(strings[2]);
                    Params[2] = pass;
                    PropertyInfo gender = new PropertyInfo();
                    // Declared as Integer, while the value set is the radio button's tag string.
                    gender.setType(Integer.class);
                    gender.setName("Gender");
                    gender.setValue(strings[3]);
                    Params[3] = gender;
                    PropertyInfo Firstname = new PropertyInfo();
                    Firstname.setType(String.class);
                    Firstname.setName("Firstname");
                    Firstname.setValue(strings[4]);
                    Params[4] = Firstname;
                    PropertyInfo Lastname = new PropertyInfo();
                    Lastname.setType(String.class);
                    Lastname.setName("Lastname");
                    Lastname.setValue(strings[5]);
                    Params[5] = Lastname;
                    PropertyInfo SCode = new PropertyInfo();
                    SCode.setName("SCode");
                    SCode.setValue(strings[6]);
                    SCode.setType(String.class);
                    Params[6] = SCode;
                    // Blocks this background thread until the service returns its reply as a
                    // string.
                    String Str = webservice.CallWebFunc("https://online.service.example/WebServiceMobile/MobileWebService.asmx?WSDL", "RegisteredUser", Params);
                    // The button is re-enabled before the reply is examined, so every outcome,
                    // error or success, lets the user try again.
                    CreateAccunt.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnReg.setEnabled(true);
                        }
                    });
                    CreateAccunt.this.progress.dismiss();
                    // A reply of -2 shows the ErrorScode message, -1 shows the ErrorExistUsername
                    // message, and any reply longer than ten characters counts as success. Other
                    // replies give no feedback beyond the reset button and the closed dialog.
                    if(Str.equals("-2"))
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(),getString(R.string.ErrorScode),Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                    else if(Str.equals("-1"))
                    {
                        CreateAccunt.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateAccunt.this.getApplicationContext(),getString(R.string.ErrorExistUsername),Toast.LENGTH_LONG).show();
                                Utility.PlaySound(CreateAccunt.this.getApplicationContext(), R.raw.code);
                            }
                        });
                    }
                else if(Str.length() > 10)
                    {
                        // response holds the string user id and the numeric user id
                        String[] ids = Str.split("aaawwl");
                        // A reply without the separator gives one part and is ignored. For
                        // example, abc123aaawwl42 is 14 characters long, so it passes the length
                        // check and splits into ids[0] = abc123 and ids[1] = 42; the second part
                        // must parse as an int or parseInt throws NumberFormatException.
                        if(ids.length > 1)
                        {
                            // save user ids and username
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CreateAccunt.this.getApplicationContext()).edit();
                            // SUserID keeps the string id, UserID the parsed numeric id, and
                            // username the entered mobile number; the history screens filter their
                            // rows by that username.
                            editor.putString("SUserID", ids[0]);
                            editor.putInt("UserID", Integer.parseInt(ids[1]));
                            editor.putString("username", strings[0]);
                            // commit writes synchronously, so the values are stored before this
                            // screen is finished.
                            editor.commit();

                            // On success the login screen opens with a fade and this screen is
                            // closed.
                            CreateAccunt.this.startActivity(new Intent(CreateAccunt.this,Login.class));
                            CreateAccunt.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            CreateAccunt.this.finish();
                        }
                    }

            // The result type is Void and there is no onPostExecute, so nothing runs after this
            // return.
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the window finishes the screen and lets the default back handling
        // run.
        if (doubleBackToExitPressedOnce) {
            finish();
            super.onBackPressed();
            return;
        }
        // For example, a press at 0 s sets the flag and shows the exit hint; a press at 1.5 s
        // exits, while a press at 2.5 s finds the flag cleared and starts a new window.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        // The Handler is created on the UI thread, where onBackPressed runs, so the reset also
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

}
