package ir.lormevel.pasokhgu;

import static org.robolectric.Shadows.shadowOf;

import Models.MessageList;
import Tools.SharedClass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standins.Servers;

/**
 * The Android host's part in the tests: a fresh app start, the server stand-ins, the raw sounds
 * that MediaPlayer may open, the service binding, and waiting for what comes from other threads.
 */
class Host {

    static void start() throws Exception {
        Servers.start();
        for (int raw : new int[] { R.raw.trembling, R.raw.coins, R.raw.code, R.raw.notify }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ir.lormevel.pasokhgu/" + raw),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // A new process: the app's static state starts empty.
        BaseActivity.mService = null;
        BaseActivity.Messageadapter = null;
        BaseActivity.UsercustomadapterSharei = null;
        BaseActivity.UsercustomadapterEteghadi = null;
        BaseActivity.TempMsglist = new ArrayList<MessageList>();
        BaseActivity.catType = 0;
        BaseActivity.current = null;
        SharedClass.TypeAnswering = 0;
    }

    static void stop() {
        if (BaseActivity.mService != null) {
            BaseActivity.mService.disconnect();
        }
    }

    /** Runs the looper clock on until the condition holds, for ten seconds at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity that the screen started, once it has. */
    static Intent next(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> text.equals(toast()));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** A user of the account service, registered through the service's own call. */
    static String[] register(String mobile, String password) {
        Map<String, String> p = new HashMap<>();
        p.put("Username", mobile);
        p.put("Email", "user@mail.example");
        p.put("Password", password);
        p.put("Gender", "1");
        p.put("Firstname", "Ali");
        p.put("Lastname", "Karimi");
        p.put("SCode", Servers.SCODE);
        return Servers.accounts.call("RegisteredUser", p).split("aaawwl");
    }

    /**
     * Plays the host's part for the binding: makes SignalRService, which connects to the hub, and
     * hands its binder to bindService.
     */
    static SignalRService hostSignalRService() {
        final SignalRService service = Robolectric.buildService(SignalRService.class).create().get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), SignalRService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.new LocalBinder() {
                    @Override
                    public SignalRService getService() {
                        // Android calls onBind when an activity binds, just before it connects.
                        service.onBind(new Intent());
                        return super.getService();
                    }
                });
        return service;
    }
}
