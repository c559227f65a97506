/*
 * Robolectric tests of the chat between an app user and respondents, played through the ChatHub in
 * Servers.hub. Each test resets the servers and the app's static fields via Host, adds two online
 * respondents with typeAnswering 0 and 2, and registers a user whose sid is kept in user. Most
 * tests log in, host SignalRService, open the respondents screen and chats, then check
 * BaseActivity's static adapters, the local SQLite tables and what the hub recorded. Hub callbacks
 * arrive on other threads and post work to the main looper, so waitFor idles that looper until
 * each condition holds.
 */
package ir.lormevel.pasokhgu;

import static ir.lormevel.pasokhgu.Host.click;
import static ir.lormevel.pasokhgu.Host.launch;
import static ir.lormevel.pasokhgu.Host.next;
import static ir.lormevel.pasokhgu.Host.visible;
import static ir.lormevel.pasokhgu.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.MessageList;
import Models.UserAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.ChatHub;
import standins.Servers;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Respondent sids. SHAREI, with type 0, lands in list group 1. ETEGHADI, with type 2, lands in
     * list group 2.
     */
    private static final String SHAREI = "r-sharei";
    private static final String ETEGHADI = "r-eteghadi";
    private ChatHub hub;
    /**
     * The first field of the registration reply. It serves as the user's sid in every hub call the
     * tests check.
     */
    private String user;

    @Before
    public void setUp() throws Exception {
        Host.start();
        hub = Servers.hub;
        hub.addRespondent(SHAREI, 11, "sharei1", "Sheikh Ahmad", 0);
        hub.addRespondent(ETEGHADI, 12, "eteghadi1", "Sheikh Hasan", 2);
        hub.online(SHAREI);
        hub.online(ETEGHADI);
        user = Host.register("09121234567", "secret1")[0];
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** From Login to the respondent lists, with the hub's user list in them. */
    private SelectedPasokhgo respondents() throws Exception {
        // Logs in through the UI, then launches the respondents screen with the intent Login
        // started. hostSignalRService runs before that launch so the bind finds the binder. The
        // method returns only once mService is set and both lists have rows.
        Login login = launch(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.txtUsername)).setText("09121234567");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        click(login, R.id.btnLogin);
        Intent intent = next(login);
        Host.hostSignalRService();
        SelectedPasokhgo screen = launch(SelectedPasokhgo.class, intent);
        waitFor("the service binding", () -> BaseActivity.mService != null);
        waitFor("the user lists", () -> count(screen, R.id.list_user_group_1) > 0 && count(screen, R.id.list_user_group_2) > 0);
        return screen;
    }

    private static int count(android.app.Activity a, int list) {
        ListAdapter adapter = ((ListView) a.findViewById(list)).getAdapter();
        // Gives 0 while no adapter is set, so waitFor can poll before the first user list arrives.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View row(android.app.Activity a, int list, int position) {
        ListView lv = a.findViewById(list);
        // Builds a fresh row from the adapter with no convertView, so it reflects the adapter's
        // data at the moment of the call.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String name(android.app.Activity a, int list, int position) {
        return ((TextView) row(a, list, position).findViewById(R.id.txtUser)).getText().toString();
    }

    private static int drawable(View row, int id) {
        ImageView img = row.findViewById(id);
        // 0 when the image has no drawable, else the resource id the drawable was created from.
        return img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    private MainActivity openChat(SelectedPasokhgo screen, int list) throws Exception {
        return openChat(screen, list, 0);
    }

    private MainActivity openChat(SelectedPasokhgo screen, int list, int position) throws Exception {
        ListView lv = screen.findViewById(list);
        // Clicks the row at position, with the position also as its id, then launches the chat
        // activity from the intent that click started.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        return launch(MainActivity.class, next(screen));
    }

    private static MessageList message(int i) {
        // Reads from the static adapter, which points at whichever chat opened last.
        return BaseActivity.Messageadapter.getItem(i);
    }

    private int stored(String table) {
        // Counts the rows of the given table whose user column is the registered mobile. The table
        // name is joined into the SQL, and the tests pass only fixed names.
        Cursor c = new DBHandler().getReadableDatabase().rawQuery("select * from " + table + " where user = ?",
                new String[] { "09121234567" });
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void respondentListsFollowTheHub() throws Exception {
        SelectedPasokhgo screen = respondents();
        assertEquals("Sheikh Ahmad", name(screen, R.id.list_user_group_1, 0));
        assertEquals("Sheikh Hasan", name(screen, R.id.list_user_group_2, 0));

        // A type 1 respondent with an empty alias joins group 1. Its row then shows the name,
        // where other rows show the alias.
        hub.addRespondent("r-new", 13, "sharei2", "", 1);
        hub.online("r-new");
        // Sleeping without idling the looper leaves the count at 1, which shows addUser only takes
        // effect once the main looper runs.
        Thread.sleep(500);
        assertEquals("the list changes on the UI thread only", 1, count(screen, R.id.list_user_group_1));
        waitFor("addUser", () -> count(screen, R.id.list_user_group_1) == 2);
        assertEquals("sharei2", name(screen, R.id.list_user_group_1, 1));
        hub.offline("r-new");
        waitFor("removeUser", () -> count(screen, R.id.list_user_group_1) == 1);

        // A message from a respondent whose chat isn't open marks the row, and is reported read.
        assertFalse(visible(row(screen, R.id.list_user_group_1, 0).findViewById(R.id.imgNotify)));
        // A message for a chat that is not open must raise the unread mark. It must also make the
        // app report it read, which sets deliverDate in the hub.
        hub.sendAs(SHAREI, user, "Salam");
        waitFor("the unread mark", () -> visible(row(screen, R.id.list_user_group_1, 0).findViewById(R.id.imgNotify)));
        waitFor("the read report", () -> hub.between(SHAREI, user).get(0).deliverDate != null);

        click(screen, R.id.imgInfo);
        assertEquals(AboutUs.class.getName(), next(screen).getComponent().getClassName());
        // The history handlers are called directly with a null view and must start their screens.
        screen.history_sharei(null);
        assertEquals(HistorySharei.class.getName(), next(screen).getComponent().getClassName());
        screen.history_eteghadi(null);
        assertEquals(HistoryEteghadi.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void bindingDoesNotWaitForTheHub() throws Exception {
        // With connect answering after 2000 ms, onBind must still return within 1000 ms.
        hub.connectDelay = 2000;
        SignalRService service = Host.hostSignalRService();
        long start = System.currentTimeMillis();
        service.onBind(new Intent());
        assertTrue(System.currentTimeMillis() - start < 1000);
        service.disconnect();
    }

    @Test
    public void typeAnsweringSplitsTheRespondentsIntoTheTwoLists() throws Exception {
        // Types 1 and -1 join group 1, and 3 and -2 join group 2, each after that group's first
        // respondent. That gives 3 rows per list, in the order they came online.
        int[] types = { 1, -1, 3, -2 };
        for (int i = 0; i < types.length; i++) {
            hub.addRespondent("r" + i, 20 + i, "type" + types[i], "", types[i]);
            hub.online("r" + i);
        }
        SelectedPasokhgo screen = respondents();
        assertEquals(3, count(screen, R.id.list_user_group_1));
        assertEquals(3, count(screen, R.id.list_user_group_2));
        assertEquals("type1", name(screen, R.id.list_user_group_1, 1));
        assertEquals("type-1", name(screen, R.id.list_user_group_1, 2));
        assertEquals("type3", name(screen, R.id.list_user_group_2, 1));
        assertEquals("type-2", name(screen, R.id.list_user_group_2, 2));
    }

    @Test
    public void chatWithARespondent() throws Exception {
        SelectedPasokhgo screen = respondents();
        hub.sendAs(SHAREI, user, "Salam");
        waitFor("the first message", () -> hub.between(SHAREI, user).get(0).deliverDate != null);
        MainActivity chat = openChat(screen, R.id.list_user_group_1);
        assertEquals(R.drawable.header_sharei, shadowOf(((ImageView) chat.findViewById(R.id.header)).getDrawable()).getCreatedFromResId());
        // While history loads, the latest dialog is the static progress dialog. It is hidden once
        // the one stored message is shown.
        assertEquals(MainActivity.progress, ShadowDialog.getLatestDialog());
        waitFor("the history", () -> BaseActivity.Messageadapter != null && BaseActivity.Messageadapter.getCount() == 1);
        assertFalse(MainActivity.progress.isShowing());
        View first = BaseActivity.Messageadapter.getView(0, null, null);
        assertEquals("Salam", ((TextView) first.findViewById(R.id.lbl1)).getText().toString());
        // The time label must begin with the escaped digit pair.
        assertTrue(((TextView) first.findViewById(R.id.lbl2)).getText().toString().startsWith("\u06f1\u06f4"));

        EditText input = chat.findViewById(R.id.InputMsg);
        // Two edits, yet the hub must count exactly one typing notice from user to SHAREI.
        input.setText("S");
        input.setText("Soal");
        waitFor("the typing notice", () -> hub.typing.getOrDefault(user + ">" + SHAREI, 0) == 1);
        click(chat, R.id.imgSend);
        // The sent message shows at once at index 1 and is stored locally beside the received one:
        // 2 rows.
        assertEquals("Soal", message(1).Msg);
        assertEquals(2, stored("sharei"));
        // The message's MsgID must become the id the hub assigned and returned through addMSGID.
        waitFor("the hub's id", () -> hub.between(SHAREI, user).size() == 2
                && String.valueOf(hub.between(SHAREI, user).get(1).id).equals(message(1).MsgID));
        assertEquals("Soal", hub.between(SHAREI, user).get(1).text);
        // No delivery icon until the respondent reads the message. After readAs it becomes
        // R.drawable.deliver.
        assertEquals(0, drawable(BaseActivity.Messageadapter.getView(1, null, null), R.id.lbl3));
        hub.readAs(SHAREI, user);
        waitFor("the delivered mark", () -> drawable(BaseActivity.Messageadapter.getView(1, null, null), R.id.lbl3) == R.drawable.deliver);

        TextView typing = chat.findViewById(R.id.textViewTypeing);
        hub.typeAs(SHAREI, user);
        waitFor("the partner typing", () -> visible(typing));
        hub.sendAs(SHAREI, user, "Javab: www.lormevel.ir");
        // As above, the answer only joins the list once the main looper runs. The count stays 2
        // until waitFor idles it.
        Thread.sleep(500);
        assertEquals("the list changes on the UI thread only", 2, BaseActivity.Messageadapter.getCount());
        waitFor("the answer", () -> BaseActivity.Messageadapter.getCount() == 3 && !visible(typing));
        View answer = BaseActivity.Messageadapter.getView(2, null, null);
        CharSequence text = ((TextView) answer.findViewById(R.id.lbl1)).getText();
        assertEquals("Javab: www.lormevel.ir", text.toString());
        assertEquals("http://www.lormevel.ir", ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertEquals(R.drawable.user_sharei, drawable(answer, R.id.img));
        assertEquals(3, stored("sharei"));
        waitFor("the read report", () -> hub.between(SHAREI, user).get(2).deliverDate != null);

        Context app = RuntimeEnvironment.getApplication();
        // A connectivity broadcast while online must toast the server-link text. Once the network
        // is null, sending toasts the offline text and the hub still holds 3 messages.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the connectivity toast", () -> Host.toast() != null && Host.toast().startsWith("ارتباط شما با سرور"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("Offline");
        click(chat, R.id.imgSend);
        assertEquals("ارتباط اینترنتی شما قطع شده و پیامهای شما ارسال نمیشود!", Host.toast());
        assertEquals(3, hub.between(SHAREI, user).size());
    }

    @Test
    public void anEteghadiAnswerGetsTheEteghadiAvatar() throws Exception {
        // Inserts 800 rows, ids 1066 to 1865, in one transaction. Both new messages must still be
        // stored, for 802 in all.
        SQLiteDatabase db = new DBHandler().getWritableDatabase();
        db.beginTransaction();
        for (int id = 1066; id < 1866; id++) {
            db.execSQL("insert into eteghadi (content, msgid, user) values ('Qadimi', ?, ?)", new Object[] { id, "09121234567" });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        SelectedPasokhgo screen = respondents();
        MainActivity chat = openChat(screen, R.id.list_user_group_2);
        assertEquals(R.drawable.header_eteghadi, shadowOf(((ImageView) chat.findViewById(R.id.header)).getDrawable()).getCreatedFromResId());
        waitFor("the empty history", () -> BaseActivity.Messageadapter != null);
        ((EditText) chat.findViewById(R.id.InputMsg)).setText("Soal");
        click(chat, R.id.imgSend);
        hub.sendAs(ETEGHADI, user, "Javab");
        waitFor("the answer", () -> BaseActivity.Messageadapter.getCount() == 2);
        assertEquals(R.drawable.user_eteghadi, drawable(BaseActivity.Messageadapter.getView(1, null, null), R.id.img));
        assertEquals("both stored beside 800 older messages", 802, stored("eteghadi"));
    }

    @Test
    public void eachMessageShowsOnceInChatsThatOpenEmpty() throws Exception {
        hub.addRespondent("r-second", 14, "sharei2", "", 0);
        hub.online("r-second");
        SelectedPasokhgo screen = respondents();
        // The order of the two group-1 rows is not fixed, so the test finds SHAREI's row by its
        // text.
        int first = name(screen, R.id.list_user_group_1, 0).equals("Sheikh Ahmad") ? 0 : 1;
        MainActivity chat = openChat(screen, R.id.list_user_group_1, first);
        waitFor("the empty history", () -> BaseActivity.Messageadapter != null && !MainActivity.progress.isShowing());
        hub.sendAs(SHAREI, user, "Avval");
        waitFor("the message", () -> BaseActivity.Messageadapter.getCount() > 0);
        // The extra 200 ms gives a duplicate delivery time to show up before the count is checked.
        Thread.sleep(200);
        assertEquals(1, BaseActivity.Messageadapter.getCount());

        chat.onBackPressed();
        // The second respondent's chat opens empty. Exactly 2 messages, the sent one first and
        // then the answer, show that nothing from the first chat is carried over or repeated.
        MainActivity second = openChat(screen, R.id.list_user_group_1, 1 - first);
        waitFor("the second empty history", () -> !MainActivity.progress.isShowing());
        ((EditText) second.findViewById(R.id.InputMsg)).setText("Soal");
        click(second, R.id.imgSend);
        hub.sendAs("r-second", user, "Javab");
        waitFor("the answer", () -> BaseActivity.Messageadapter.getCount() > 1 && message(BaseActivity.Messageadapter.getCount() - 1).Msg.equals("Javab"));
        assertEquals(2, BaseActivity.Messageadapter.getCount());
        assertEquals("Soal", message(0).Msg);
    }

    @Test
    public void keepAndShareMessages() throws Exception {
        SelectedPasokhgo screen = respondents();
        hub.sendAs(SHAREI, user, "Avval");
        hub.sendAs(SHAREI, user, "Dovvom");
        waitFor("the messages", () -> hub.between(SHAREI, user).get(1).deliverDate != null);
        MainActivity chat = openChat(screen, R.id.list_user_group_1);
        waitFor("the history", () -> BaseActivity.Messageadapter != null && BaseActivity.Messageadapter.getCount() == 2);
        ListView lv = chat.findViewById(R.id.Messages);
        // Long-clicking item 0 and choosing add, then item 1 and choosing share, sends "\n" + each
        // message joined. textCopied is left empty afterwards.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtAdd).performClick();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtShare).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("\nAvval\nDovvom", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("", chat.textCopied);
    }

    @Test
    public void historyShowsTheStoredMessagesOfTheUser() throws Exception {
        SelectedPasokhgo screen = respondents();
        MainActivity chat = openChat(screen, R.id.list_user_group_1);
        waitFor("the history", () -> BaseActivity.Messageadapter != null);
        ((EditText) chat.findViewById(R.id.InputMsg)).setText("Soal-e sharei");
        click(chat, R.id.imgSend);
        hub.sendAs(SHAREI, user, "Javab-e sharei");
        // Waits until both the question and the answer are in the sharei table before opening the
        // history screens.
        waitFor("the answer", () -> stored("sharei") == 2);

        HistorySharei sharei = launch(HistorySharei.class, new Intent());
        ListView lv = sharei.findViewById(R.id.Messages);
        assertEquals(2, lv.getAdapter().getCount());
        View sent = lv.getAdapter().getView(0, null, lv);
        View received = lv.getAdapter().getView(1, null, lv);
        assertEquals("Soal-e sharei", ((TextView) sent.findViewById(R.id.lbl1)).getText().toString());
        assertEquals("Javab-e sharei", ((TextView) received.findViewById(R.id.lbl1)).getText().toString());
        assertTrue(((TextView) received.findViewById(R.id.lbl2)).getText().toString().startsWith("\u06f1\u06f4"));
        HistoryEteghadi eteghadi = launch(HistoryEteghadi.class, new Intent());
        // This user stored nothing in eteghadi, so that history is empty.
        assertEquals(0, ((ListView) eteghadi.findViewById(R.id.Messages)).getAdapter().getCount());
    }

    @Test
    public void serverNoticesReachTheScreenTheUserIsOn() throws Exception {
        SelectedPasokhgo screen = respondents();
        // A hub log call reaches the respondents screen as a toast of its text.
        hub.log("Payam-e server");
        waitFor("the log toast", () -> "Payam-e server".equals(Host.toast()));
        MainActivity chat = openChat(screen, R.id.list_user_group_1);
        waitFor("the history", () -> BaseActivity.Messageadapter != null);
        hub.prayerTime();
        // The prayer dialog must not be the progress dialog, and its context must wrap the chat
        // activity. getBaseContext unwraps the ContextWrapper to compare them.
        waitFor("the prayer dialog", () -> ShadowDialog.getLatestDialog() != MainActivity.progress
                && ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == chat);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prayer_time), text.getText().toString());
    }

    @Test
    public void deliveryArrivesByIdAndByLogText() throws Exception {
        SelectedPasokhgo screen = respondents();
        MainActivity chat = openChat(screen, R.id.list_user_group_1);
        waitFor("the history", () -> BaseActivity.Messageadapter != null);
        EditText input = chat.findViewById(R.id.InputMsg);
        input.setText("Yek");
        click(chat, R.id.imgSend);
        input.setText("Do");
        click(chat, R.id.imgSend);
        waitFor("both ids", () -> hub.between(SHAREI, user).size() == 2);
        // A log text of "showDeliveri#0," followed by the id at TempMsglist index 1 must mark only
        // that message delivered. The hub's read report then marks the first.
        hub.log("showDeliveri#0," + BaseActivity.TempMsglist.get(1).MsgID + ",");
        waitFor("the second delivered", () -> message(1).DeliverDate != null);
        assertEquals(null, message(0).DeliverDate);
        hub.readAs(SHAREI, user);
        waitFor("the first delivered", () -> message(0).DeliverDate != null);
    }

    @Test
    public void theFirstBackOnTheRespondentsOnlyWarns() throws Exception {
        SelectedPasokhgo screen = respondents();
        // The first back press must only toast exit_message and leave the screen open.
        screen.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exit_message), Host.toast());
        assertFalse(screen.isFinishing());
    }
}
