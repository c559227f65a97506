/*
 * Robolectric tests of Login, CreateAccunt and ForgetPassword against Servers.accounts. They check
 * what each screen saves in the default SharedPreferences, which error toast each bad input gives,
 * and which screen each button opens. The helpers below fill fields by setText and press the
 * button, so each test drives a screen as a user would, with the server answering in the same
 * process. Servers.start with another code makes the app's code wrong for the server.
 */
package ir.lormevel.pasokhgu;

import static ir.lormevel.pasokhgu.Host.click;
import static ir.lormevel.pasokhgu.Host.launch;
import static ir.lormevel.pasokhgu.Host.next;
import static ir.lormevel.pasokhgu.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Sets the text directly, so no key events or focus changes are involved.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills all five fields, then presses register; the screen is returned so the caller can read
     * the activity it starts.
     */
    private CreateAccunt registerScreen(String mobile, String email, String password, String first, String last) {
        CreateAccunt screen = launch(CreateAccunt.class, new Intent());
        type(screen, R.id.txtMobile, mobile);
        type(screen, R.id.txtEmail, email);
        type(screen, R.id.txtPassword, password);
        type(screen, R.id.txtFirstname, first);
        type(screen, R.id.txtLastname, last);
        click(screen, R.id.btnReg);
        return screen;
    }

    private Login loginScreen(String username, String password) {
        Login login = launch(Login.class, new Intent());
        type(login, R.id.txtUsername, username);
        type(login, R.id.txtPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void registerFromLoginSavesTheIdsAndOpensLoginWithTheUsername() throws Exception {
        Login login = launch(Login.class, new Intent());
        click(login, R.id.btnReg);
        Intent toRegister = next(login);
        assertEquals(CreateAccunt.class.getName(), toRegister.getComponent().getClassName());

        // A successful registration starts Login and finishes itself. It saves the server's sid
        // and numeric id, and although no gender field is filled, the account is stored with
        // gender "1".
        CreateAccunt screen = registerScreen("09121234567", "ali@mail.example", "secret1", "Ali", "Karimi");
        Intent back = next(screen);
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        String sid = prefs.getString("SUserID", "");
        assertEquals(Servers.accounts.byName("09121234567").sid, sid);
        assertEquals(Servers.accounts.byName("09121234567").id, prefs.getInt("UserID", 0));
        assertEquals("1", Servers.accounts.byName("09121234567").gender);
        // Relaunching Login with the intent that registration started pre-fills the username.
        Login again = launch(Login.class, back);
        assertEquals("09121234567", ((EditText) again.findViewById(R.id.txtUsername)).getText().toString());
    }

    /**
     * Each call breaks exactly one field of an otherwise valid form, so each toast can be tied to
     * that field. For the password, "12345" fails while "secret1" passes. After every rejection,
     * no account exists on the server.
     */
    @Test
    public void registerRejectsEachInvalidField() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        registerScreen("not a phone", "ali@mail.example", "secret1", "Ali", "Karimi");
        waitForToast(app.getString(R.string.ErrorNotValidNumber));
        registerScreen("09121234567", "not mail", "secret1", "Ali", "Karimi");
        waitForToast(app.getString(R.string.ErrorNotValidEmail));
        registerScreen("09121234567", "ali@mail.example", "12345", "Ali", "Karimi");
        waitForToast(app.getString(R.string.ErrorNotValidPassword));
        registerScreen("09121234567", "ali@mail.example", "secret1", "", "Karimi");
        waitForToast(app.getString(R.string.ErrorFirstname));
        registerScreen("09121234567", "ali@mail.example", "secret1", "Ali", "");
        waitForToast(app.getString(R.string.ErrorLastname));
        assertNull(Servers.accounts.byName("09121234567"));
    }

    @Test
    public void registerReportsATakenUsernameAndAWrongSCode() throws Exception {
        // Registering an existing username gives ErrorExistUsername.
        Host.register("09121234567", "secret1");
        registerScreen("09121234567", "ali@mail.example", "secret1", "Ali", "Karimi");
        waitForToast(RuntimeEnvironment.getApplication().getString(R.string.ErrorExistUsername));

        // After the servers restart with a different code, registration fails with ErrorScode and
        // SUserID stays empty.
        Servers.start("ANOTHER_SCODE");
        registerScreen("09127654321", "ali@mail.example", "secret1", "Ali", "Karimi");
        waitForToast(RuntimeEnvironment.getApplication().getString(R.string.ErrorScode));
        assertEquals("", prefs.getString("SUserID", ""));
    }

    @Test
    public void loginOpensTheRespondentsAndSavesTheUser() throws Exception {
        // Host.register returns the session id first and the numeric user id as a string second;
        // login must save both, along with the username, the password and login=1.
        String[] ids = Host.register("09121234567", "secret1");
        Login login = loginScreen("09121234567", "secret1");
        Intent intent = next(login);
        assertEquals(SelectedPasokhgo.class.getName(), intent.getComponent().getClassName());
        assertEquals(ids[0], prefs.getString("SUserID", ""));
        assertEquals(Integer.parseInt(ids[1]), prefs.getInt("UserID", 0));
        assertEquals("09121234567", prefs.getString("username", ""));
        assertEquals("secret1", prefs.getString("password", ""));
        assertEquals(1, prefs.getInt("login", 0));

        // With login=1 saved, the next start logs in by itself.
        Login restart = launch(Login.class, new Intent());
        assertEquals(SelectedPasokhgo.class.getName(), next(restart).getComponent().getClassName());
    }

    @Test
    public void loginReportsAWrongPasswordAnUnknownUserAndAWrongSCode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.register("09121234567", "secret1");
        loginScreen("09121234567", "wrong12");
        waitForToast(app.getString(R.string.ErrorDontUsernameAndPassword));
        // Clearing toasts stops the second identical error from being satisfied by the toast left
        // over from the first attempt.
        org.robolectric.shadows.ShadowToast.reset();
        loginScreen("09120000000", "secret1");
        waitForToast(app.getString(R.string.ErrorDontUsernameAndPassword));
        Servers.start("ANOTHER_SCODE");
        loginScreen("09121234567", "secret1");
        waitForToast(app.getString(R.string.ErrorScode));
        // None of the three failures sets the login flag.
        assertEquals(0, prefs.getInt("login", 0));
    }

    @Test
    public void loginWithoutInternetSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Login shows the toast as soon as it starts, before any input.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(Login.class, new Intent());
        waitForToast(RuntimeEnvironment.getApplication().getString(R.string.ErrorDontInternet));
    }

    @Test
    public void forgottenPasswordChecksTheNumberAndTheUser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.register("09121234567", "secret1");
        Login login = launch(Login.class, new Intent());
        click(login, R.id.btnForgot);
        Intent intent = next(login);
        assertEquals(ForgetPassword.class.getName(), intent.getComponent().getClassName());

        // Three attempts in order: "abc" is not a phone number, an unknown number is reported as
        // missing, and a known number gives SendPassToMobile and returns to Login.
        ForgetPassword screen = launch(ForgetPassword.class, intent);
        type(screen, R.id.txtUsername, "abc");
        click(screen, R.id.btnForgot);
        waitForToast(app.getString(R.string.ErrorNotValidNumber));
        type(screen, R.id.txtUsername, "09120000000");
        click(screen, R.id.btnForgot);
        waitForToast(app.getString(R.string.ErrorDontExistUsername));
        type(screen, R.id.txtUsername, "09121234567");
        click(screen, R.id.btnForgot);
        waitForToast(app.getString(R.string.SendPassToMobile));
        assertEquals(Login.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void theThreeScreensLeadToEachOtherAndTheFirstBackOnlyWarns() throws Exception {
        String exit = RuntimeEnvironment.getApplication().getString(R.string.exit_message);
        // Row s of buttons and targets belongs to screens[s]. Each screen has two buttons leading
        // to the other two screens.
        Activity[] screens = { launch(Login.class, new Intent()), launch(CreateAccunt.class, new Intent()),
                launch(ForgetPassword.class, new Intent()) };
        int[][] buttons = { { R.id.btnReg, R.id.btnForgot }, { R.id.btnLogin, R.id.btnForgot },
                { R.id.btnLogin, R.id.btnReg } };
        Class<?>[][] targets = { { CreateAccunt.class, ForgetPassword.class }, { Login.class, ForgetPassword.class },
                { Login.class, CreateAccunt.class } };
        for (int s = 0; s < screens.length; s++) {
            for (int b = 0; b < 2; b++) {
                // A fresh instance is launched for each button because pressing one finishes the
                // screen.
                Activity screen = launch(screens[s].getClass(), new Intent());
                click(screen, buttons[s][b]);
                assertEquals(targets[s][b].getName(), next(screen).getComponent().getClassName());
                assertTrue(screen.isFinishing());
            }
            // Toasts are cleared so that Host.toast reads only this screen's exit warning. On the
            // originally launched instance, the first back only warns and the second finishes it.
            org.robolectric.shadows.ShadowToast.reset();
            screens[s].onBackPressed();
            assertEquals(exit, Host.toast());
            assertFalse(screens[s].isFinishing());
            screens[s].onBackPressed();
            assertTrue(screens[s].isFinishing());
        }
    }
}
