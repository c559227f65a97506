/*
 * Robolectric tests of the about screen, the ad-fetching AdvertiseService and the Ads screen. Each
 * test resets the servers and the app's static state through Host, then registers a user and
 * stores its id as SUserID. The tests drive activities and the service directly, then check the
 * intents started, the notifications posted, the dialogs shown and the form the ad server last
 * received. Host.stop disconnects any bound SignalRService after each test.
 */
package ir.lormevel.pasokhgu;

import static ir.lormevel.pasokhgu.Host.launch;
import static ir.lormevel.pasokhgu.Host.next;
import static ir.lormevel.pasokhgu.Host.visible;
import static ir.lormevel.pasokhgu.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.AdService;
import standins.Servers;

@RunWith(RobolectricTestRunner.class)
public class AboutAdsJobsTest {

    /**
     * The Robolectric application, used for default preferences, system services and the queues of
     * started activities and services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // The user's id is the first field of the registration reply. commit writes it
        // synchronously, so any screen launched afterwards can already read the SUserID key.
        String[] ids = Host.register("09121234567", "secret1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SUserID", ids[0]).commit();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aboutShowsThePageAndTheDeveloperDialogOnEveryEighthTap() throws Exception {
        AboutUs about = launch(AboutUs.class, new Intent());
        // The txt2 page must hold the portal address and the escaped digit string checked on the
        // next line.
        String page = ((TextView) about.findViewById(R.id.txt2)).getText().toString();
        assertTrue(page.contains("Online.Portal.example"));
        assertTrue(page.contains("\u06f1\u06f0\u06f0\u06f0\u06f1\u06f2\u06f3\u06f4"));
        // None of the eight texts may contain an ASCII digit 0-9. The (?s) flag lets the dot cross
        // newlines, so multi-line texts are matched as a whole.
        for (int id : new int[] { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5, R.id.txt6, R.id.txt7, R.id.txt8 }) {
            assertFalse(((TextView) about.findViewById(id)).getText().toString().matches("(?s).*[0-9].*"));
        }
        assertTrue(((TextView) about.findViewById(R.id.txt4)).getText().toString().contains("\u06f1\u06f0\u06f0"));

        // Both views must open the developer address with ACTION_VIEW. getNextStartedActivity
        // removes the intent it returns from the queue, so each click is checked against its own
        // intent.
        for (int id : new int[] { R.id.txt3, R.id.font_link }) {
            about.findViewById(id).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://developer.example", view.getDataString());
        }
        TextView fontLink = about.findViewById(R.id.font_link);
        // The font link must be drawn with the fontawesome.ttf family, read through the typeface
        // shadow's font description.
        assertEquals("fontawesome.ttf", shadowOf(fontLink.getTypeface()).getFontDescription().getFamilyName());

        View ss = about.findViewById(R.id.ss);
        // Across two rounds the dialog must appear on tap 8 and again on tap 16, and never on taps
        // 1-7 or 9-15.
        for (int round = 0; round < 2; round++) {
            for (int tap = 0; tap < 7; tap++) {
                ss.performClick();
            }
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            ss.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog title is the developer string followed directly by "1.0", and the message
            // is developer_info.
            assertEquals(app.getString(R.string.developer) + "1.0", shadowOf(dialog).getTitle().toString());
            assertEquals(app.getString(R.string.developer_info), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            // reset forgets the latest dialog, so the next round's assertNull sees only a dialog
            // opened by that round's taps.
            ShadowAlertDialog.reset();
        }
    }

    /** Launches the respondents screen and hands the intent it starts, if any, to AdvertiseService. */
    private Intent launchAndRunAdService() throws Exception {
        // hostSignalRService registers the binder first, so the respondents screen can bind when
        // it is created.
        Host.hostSignalRService();
        launch(SelectedPasokhgo.class, new Intent());
        Intent started;
        // Drains the started-service queue and skips any other service. The first AdvertiseService
        // intent is run at once with handleIntent, so its request and effects finish before the
        // method returns. null means the launch started no AdvertiseService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AdvertiseService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(AdvertiseService.class, started).create().handleIntent();
                return started;
            }
        }
        return null;
    }

    @Test
    public void aNotificationAdIsShownOnceFromTheSecondLaunchOn() throws Exception {
        Servers.ads.ad = AdService.ad("Khabar", 4, "", 77, "http://portal.example/news/new post?id=7");
        // The first launch starts no AdvertiseService and the second does, so ads begin from the
        // second launch.
        assertNull(launchAndRunAdService());
        assertNotNull(launchAndRunAdService());
        // The ad request's form must carry appid "YOUR_APP_ID".
        assertEquals("YOUR_APP_ID", Servers.ads.lastForm.get("appid"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The space in the ad's link must reach the notification's view intent encoded as %20.
        assertEquals("http://portal.example/news/new%20post?id=7", open.getDataString());

        // A third launch with the same ad id 77 adds no notification. A new id, 78, adds a second
        // one even though its link has no scheme.
        launchAndRunAdService();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        Servers.ads.ad = AdService.ad("Khabar", 4, "", 78, "portal.example/news");
        launchAndRunAdService();
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anImageAdOpensTheAdScreenOnceAndNotWithoutNetwork() throws Exception {
        // showAds is set to 1 before this image-ad flow runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("showAds", 1).commit();
        // The launcher icon's bytes serve as the image the ad server returns for the ad's image
        // URL.
        Servers.ads.image = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // A type 2 ad with an image URL makes the service start the Ads activity, whose intent is
        // checked next.
        Servers.ads.ad = AdService.ad("Tasvir", 2, "http://core.portal.example/ads/image.png", 78, "");
        launchAndRunAdService();
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(Ads.class.getName(), ad.getComponent().getClassName());
        Ads screen = launch(Ads.class, ad);
        assertTrue(visible(screen.findViewById(R.id.layImage)));
        // The image is set some time after setup, so waitFor runs the looper until the ImageView
        // has a drawable.
        waitFor("the image", () -> ((android.widget.ImageView) screen.findViewById(R.id.layImage)).getDrawable() != null);
        assertEquals("Tasvir", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());

        // Running the same ad id 78 again must not start the Ads screen a second time.
        launchAndRunAdService();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clearing lastForm lets the last assertion prove that no ad request was sent at all while
        // offline.
        Servers.ads.lastForm = null;
        Servers.ads.ad = AdService.ad("Digar", 2, "http://core.portal.example/ads/image.png", 79, "");
        // A null active network makes the device look offline for the next run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launchAndRunAdService();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(Servers.ads.lastForm);
    }

    /**
     * Builds the intent the Ads screen reads: type, a fixed title, link and comment.
     */
    private static Ads adScreen(int type, String link, String comment) {
        Intent i = new Intent().putExtra("type", type).putExtra("title", "Onvan").putExtra("link", link)
                .putExtra("comment", comment);
        return launch(Ads.class, i);
    }

    @Test
    public void theAdScreenCountsDownThenLetsTheUserOut() throws Exception {
        // Type 3 with an HTML comment shows the web layout and loads the comment as data.
        Ads screen = adScreen(3, "", "<p>Matn</p>");
        assertTrue(visible(screen.findViewById(R.id.layWeb)));
        assertEquals("Onvan", ((TextView) screen.findViewById(R.id.webTitle)).getText().toString());
        assertEquals("<p>Matn</p>", shadowOf((android.webkit.WebView) screen.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data);
        Button timer = screen.findViewById(R.id.btnTimer);
        Button exit = screen.findViewById(R.id.btnExit);
        // The countdown starts at "10". Back does not finish the screen during it. After 5 looper
        // seconds the timer still shows and exit is hidden. After 11 seconds in all the timer is
        // gone and exit finishes the screen.
        assertEquals("10", timer.getText().toString());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(visible(timer));
        assertFalse(visible(exit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(visible(timer));
        exit.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVideoAdPlaysAndClosesAtItsEnd() throws Exception {
        // Type 1 shows the video player with the link as its URI. Firing the VideoView's
        // completion listener must finish the screen.
        Ads screen = adScreen(1, "http://core.portal.example/ads/video.mp4", "");
        EasyVideoPlayer player = screen.findViewById(R.id.player);
        assertTrue(visible(player));
        assertEquals("Onvan", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        VideoView video = (VideoView) player.getChildAt(0);
        assertEquals("http://core.portal.example/ads/video.mp4", shadowOf(video).getVideoURIString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());
    }
}
