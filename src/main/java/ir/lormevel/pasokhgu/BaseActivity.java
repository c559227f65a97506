/*
 * Shared base for the app's screens: it binds to a SignalRService through mConnection and, once
 * connected, registers hub handlers that turn server events into changes to static user and
 * message lists and their list view adapters. Incoming users go into UserlistSharei or
 * UserlistEteghadi, chosen by TypeAnswering, and each list is paired index for index with a flag
 * list (sNotify, eNotify) that marks unread chats. Messages for the open chat
 * (mService.UserChatID) are added to TempMsglist and the message adapter, saved to a local
 * database table chosen by catType, and acknowledged with setReadMSG. List and view changes are
 * mostly posted with runOnUiThread. The static views start null, so they have to be assigned
 * before the handlers and setters that use them run.
 */
package ir.lormevel.pasokhgu;

import Models.ActiveUser;
import Models.C_S_Msg;
import Models.C_S_MsgSearchResult;
import Models.GetMsg;
import Models.MessageList;
import Models.UserAdapter;
import Models.UserList;

import Tools.MessageListAdapter;
import Tools.SharedClass;
import Tools.UserCustomAdapter;
import Tools.Utility;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.github.signalr4j.client.hubs.SubscriptionHandler1;

public class BaseActivity extends AppCompatActivity {
    /**
     * Bound service, set in onServiceConnected. It is static, so every screen shares one hub
     * proxy, one open-chat UserChatID and one SUserID for the caller.
     */
    public static SignalRService mService;
    /**
     * Player for the incoming-message sound. PlayAlarm releases the old player before it creates
     * the next, so each activity holds at most one.
     */
    public MediaPlayer _player;
    /**
     * Static adapters shared by all instances. Each setter creates its adapter only on the first
     * call and afterwards just notifies it, so an adapter keeps wrapping the lists of the instance
     * that first built it.
     */
    public static UserCustomAdapter UsercustomadapterSharei = null;
    public static UserCustomAdapter UsercustomadapterEteghadi = null;
    public static MessageListAdapter Messageadapter = null;
    /**
     * Backing list for Messageadapter before the adapter exists. Once the adapter wraps this list,
     * new rows go through Messageadapter.Add instead.
     */
    public List<MessageList> Msglist = new ArrayList<MessageList>();
    /**
     * Static record of every message row added by these handlers, searched by id
     * (Utility.SearchInMSGList) when the server reports a delivery or assigns an id. A position
     * found here is passed unchanged to Messageadapter, so the code relies on both holding the
     * rows in the same order.
     */
    public static List<MessageList> TempMsglist = new ArrayList<MessageList>();
    /**
     * Users shown in the Sharei list view. sNotify holds one flag per entry at the same index, and
     * every add or remove here in this class is paired with one on sNotify.
     */
    public List<UserAdapter> UserlistSharei = new ArrayList<UserAdapter>();
    /**
     * Users shown in the Eteghadi list view, kept index for index with eNotify in the same way
     * UserlistSharei is kept with sNotify.
     */
    public List<UserAdapter> UserlistEteghadi = new ArrayList<UserAdapter>();
    private boolean mBound = false;
    /**
     * Views shared statically so that hub handlers can reach the screen that shows them. They
     * start null and must be assigned before the setters below touch them.
     */
    public static ListView lvPasokhgoSharei = null;
    public static ListView lvPasokhgoEteghadi = null;
    public static ListView lvMessages = null;
    public static TextView textViewTypeing = null;
    public static ImageView header = null;
    public TextView typing;
    public int UserChatID = 0;
    /**
     * Peer id sent with the typing notice in Istyping.
     */
    public String User2ID = "000";
    /**
     * Records which list the open chat came from: 1 after a click in the Eteghadi list, 0 after a
     * click in the Sharei list. getMessage uses it to choose the eteghadi or sharei table and the
     * flag list to mark.
     */
    public static int catType = 0;
    /**
     * Unread markers. getMessage sets them true, and a click on the user sets them false.
     */
    public ArrayList<Boolean> sNotify = new ArrayList<Boolean>();
    public ArrayList<Boolean> eNotify = new ArrayList<Boolean>();
    public Context contex = this;
    /**
     * Cursor for getMessage's duplicate check. Because it is a field, each message overwrites it
     * and then closes it.
     */
    Cursor cursor1;
    /**
     * Default preferences. The stored "username", or "" when none is stored, keys every local
     * database row written and queried here.
     */
    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());

    public boolean TypeingSendFlag = false;
    /** The screen the user is on: the last of these activities to resume. */
    public static BaseActivity current = null;

    /**
     * Records the resumed screen in current, so that events which show dialogs (activePrayer) draw
     * on the visible activity rather than on the one that bound the service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    /**
     * Only MainActivity has the loading dialog, so for other subclasses this does nothing.
     */
    void CallProgressBar()
    {
        try
        {
            if (this instanceof MainActivity)
            {
                ((MainActivity) this).ShowProgressbar();
            }
        }
        catch(Exception e)
        {
            Log.e("CallProgressBar",e.toString());
        }
    }
    /**
     * Asks MainActivity to end its typing state. On any other subclass it does nothing, and errors
     * are only logged.
     */
    void CallEndTypeing()
    {
        try
        {
            if (this instanceof MainActivity)
            {
                ((MainActivity) this).EndTypeing();
            }
        }
        catch(Exception e)
        {
            Log.e("CallEndTypeing",e.toString());
        }
    }

    /**
     * Calls MainActivity's static EndProgressbar whatever the subclass is. Any exception is logged
     * and swallowed, so callers on any thread carry on.
     */
    void EndCallProgressBar()
    {
        try
        {
            MainActivity.EndProgressbar();
        }
        catch(Exception e)
        {
            Log.e("EndCallProgressBar",e.toString());
        }
    }


    /**
     * Plays R.raw.trembling through _player. The getMessage handlers call it after they refresh
     * the lists.
     */
    private void PlayAlarm() {
        try
        {

            // The previous player is released, which stops its sound, before a new player
            // replaces it. Errors are ignored, so a failed sound never aborts the caller.
            if (_player != null)
                _player.release();
            _player = MediaPlayer.create(getApplicationContext(), R.raw.trembling);
            _player.start();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Sends the isTypeMsg hub call with the caller's SUserID, the peer User2ID and the constant 2.
     * Any failure, including an unset mService, is caught and only logged.
     */
    public void Istyping()
    {
        try
        {
            mService.mHubProxy.invoke("isTypeMsg",mService.SUserID,User2ID,2);
        }
        catch(Exception e)
        {
            Log.e("Istyping_Error",e.toString());
        }
    }

    /**
     * Binds or refreshes the chat list view, then scrolls to its last row. The first call wraps
     * Msglist in a new static adapter, and later calls only notify it. For 5 rows, setSelection(4)
     * selects the last row.
     */
    public void SetAdapterMessageList()
    {
        try
        {
            if (Messageadapter == null) {
                Log.e("SetAdapterMessageList", "1");
                Messageadapter = new MessageListAdapter(Msglist, contex);
                lvMessages.setAdapter(Messageadapter);
            } else {
                Log.e("SetAdapterMessageList", "2");
                Messageadapter.notifyDataSetChanged();
            }
            lvMessages.setSelection(Messageadapter.getCount() - 1);
            // getChildAt indexes the views currently on screen, not the adapter's rows, so v is
            // null when fewer children are shown than that index needs. In that case no row takes
            // focus.
            View v = lvMessages.getChildAt(Messageadapter.getCount() - 1);
            if (v != null) {
                v.requestFocus();
            }
        }
        catch(Exception e)
        {
            Log.e("error_A_2:",e.toString());
        }
    }

    /**
     * Builds the Eteghadi list view's adapter and click handler on the first call. Later calls
     * only notify the adapter that UserlistEteghadi or eNotify changed.
     */
    public void SetAdapterPasokhgoEteghadi()
    {
        try
        {
            if (UsercustomadapterEteghadi == null) {
                UsercustomadapterEteghadi = new UserCustomAdapter(UserlistEteghadi, getApplicationContext(), eNotify);
                lvPasokhgoEteghadi.setAdapter(UsercustomadapterEteghadi);

                // A click clears that user's unread flag and rebuilds the adapter so the flag
                // redraws. It then opens MainActivity with the user's Id, SId and Eteghadi=1.
                lvPasokhgoEteghadi.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
                    {
                        UserAdapter item = (UserAdapter) adapter.getItemAtPosition(position);

                        eNotify.set(position, false);
                        UsercustomadapterEteghadi = new UserCustomAdapter(UserlistEteghadi, getApplicationContext(), eNotify);
                        lvPasokhgoEteghadi.setAdapter(UsercustomadapterEteghadi);

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("UserChatID", item.Id);
                        intent.putExtra("User2ID", item.SId);
                        intent.putExtra("Eteghadi", 1);

                        // catType and mService.UserChatID are set before the new screen starts, so
                        // getMessage already treats this user as the open chat and writes to the
                        // eteghadi table.
                        catType = 1;
                        mService.UserChatID = item.Id;
                        startActivity(intent);
                    }
                });

            }
            else
            {
                UsercustomadapterEteghadi.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            Log.e("error_A_1",e.toString());
        }
    }

    /**
     * Works like SetAdapterPasokhgoEteghadi, but for UserlistSharei and sNotify. A click here
     * opens the chat with Eteghadi=0 and sets catType to 0.
     */
    public void SetAdapterPasokhgoSharei()
    {
        try
        {
            if (UsercustomadapterSharei == null) {
                UsercustomadapterSharei = new UserCustomAdapter(UserlistSharei, getApplicationContext(), sNotify);
                lvPasokhgoSharei.setAdapter(UsercustomadapterSharei);
                lvPasokhgoSharei.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
                    {
                        UserAdapter item = (UserAdapter) adapter.getItemAtPosition(position);

                        sNotify.set(position, false);
                        UsercustomadapterSharei = new UserCustomAdapter(UserlistSharei, getApplicationContext(), sNotify);
                        lvPasokhgoSharei.setAdapter(UsercustomadapterSharei);
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("UserChatID", item.Id);
                        intent.putExtra("User2ID", item.SId);
                        intent.putExtra("Eteghadi", 0);
                        catType = 0;
                        mService.UserChatID = item.Id;
                        startActivity(intent);
                    }
                });
            }
            else
            {
                UsercustomadapterSharei.notifyDataSetChanged();
            }
        }
        catch(Exception e)
        {
            Log.e("error_A_1",e.toString());
        }
    }

    /**
     * Receives the bound service. onServiceConnected stores it in the static mService and calls
     * on(...) on its hub proxy for every server event handled below, each time a connection is
     * made.
     */
    public final ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast relies on the service returning its own LocalBinder.
            SignalRService.LocalBinder binder = (SignalRService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            //region Deliveri
            mService.mHubProxy.on("showDeliveri", new SubscriptionHandler1<GetMsg>()
            {

                // showDeliveri: obj.Alisename carries a comma-separated list of message ids
                // delivered at obj.SendDate. For "12,0,15", ids 12 and 15 are looked up, while "0"
                // and empty pieces are skipped. Ids that are not in TempMsglist are ignored.
                @Override
                public void run(final GetMsg obj)
                {
                    Log.e("MSG", obj.MSG);
                    Log.e("Alisename", obj.Alisename);

                    String InputIds = obj.Alisename ;
                    Date time = obj.SendDate;
                    int pos = 0;

                    String[] Ids = InputIds.split(",");
                    for(String id : Ids)
                    {
                        if(!id.equals("0") && !id.equals(""))
                        {
                            pos = Utility.SearchInMSGList(TempMsglist, id);
                            if (pos >= 0)
                            {
                                // Each row that is found takes the date both in TempMsglist and in
                                // the adapter. The list view then refreshes, and the coins sound
                                // plays once for each delivered id, on the UI thread.
                                TempMsglist.get(pos).DeliverDate = time;
                                Messageadapter.UpdateDeliveri(pos,time);
                                runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run() {
                                            SetAdapterMessageList();
                                        }
                                    });
                                runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        Utility.PlaySound(getApplicationContext(), R.raw.coins);
                                    }
                                });
                            }
                        }
                    }
                }
            }, GetMsg.class);
            //endregion

            //region getTypeIng
            mService.mHubProxy.on("getTypeIng", new SubscriptionHandler1<Integer>()
            {
                // Shows the typing label only when the typing user is the open chat (obj equals
                // mService.UserChatID) and the label is not already visible. getMessage hides it
                // again when that peer's message arrives.
                @Override
                public void run(final Integer obj)
                {
                    if((mService.UserChatID == obj) && (textViewTypeing.getVisibility() != View.VISIBLE)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewTypeing.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }, Integer.class);
            //endregion

            //region ServerLog
            mService.mHubProxy.on("log", new SubscriptionHandler1<String>()
            {
                // Every server log line is written to the log and shown as a long toast. Lines
                // that contain "showDeliveri" are also parsed for delivery ids.
                @Override
                public void run(final String obj)
                {
                    Log.e("ServerLog",obj);

                    if(obj.contains("showDeliveri"))
                    {
                        int pos = 0;
                        // Delivery notices can also arrive as log text, with the ids between the
                        // first and second '#'. For "showDeliveri#5,7" the ids are 5 and 7. A text
                        // with nothing after a '#' has no ids.
                        String[] temp = obj.split("#");
                        String[] Ids = temp.length > 1 ? temp[1].split(",") : new String[0];
                        for(String id : Ids)
                        {
                            if(!id.equals("0") && !id.equals(""))
                            {
                                pos = Utility.SearchInMSGList(TempMsglist, id);
                                // An id that is not in TempMsglist falls back to the adapter's
                                // last row, and the time used is the phone's current time rather
                                // than a server time. With an empty adapter, pos becomes -1 and
                                // the id is skipped.
                                if (pos == -1)
                                    pos = (Messageadapter._contactList.size() - 1);

                                if (pos >= 0)
                                {

                                    Messageadapter.UpdateDeliveri(pos, new Date());
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            SetAdapterMessageList();
                                        }
                                    });
                                    runOnUiThread(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            Utility.PlaySound(getApplicationContext(), R.raw.coins);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), obj, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }, String.class);
            //endregion

            //region addMSGID
            mService.mHubProxy.on("addMSGID", new SubscriptionHandler1<GetMsg>()
            {

                // addMSGID: obj.MSG is the key searched for in TempMsglist, and obj.MainID and
                // obj.SendDate are the id and time the server assigned. Both the list entry and
                // the adapter row take them. Keys "0", "" or keys not found change nothing.
                @Override
                public void run(final GetMsg obj)
                {
                    String InputIds = obj.MSG ;
                    Integer ID =  obj.MainID;
                    Date time = obj.SendDate;
                    int pos = 0;
                    if(!InputIds.equals("0") && !InputIds.equals(""))
                    {
                        pos = Utility.SearchInMSGList(TempMsglist,InputIds);
                        if (pos >= 0)
                        {
                            TempMsglist.get(pos).SendDate = time;
                            TempMsglist.get(pos).Id = ID;
                            Messageadapter.UpdateID(pos, time,ID);
                        }
                    }
                }
            }, GetMsg.class);
            //endregion

            //region Remove_User
            mService.mHubProxy.on("removeUser", new SubscriptionHandler1<String>()
            {
                // removeUser: removes the user whose id matches obj from each list it appears in,
                // together with the flag at the same index, and refreshes the matching list view.
                // A user in both lists leaves both.
                @Override
                public void run(final String obj)
                {
                    // The lists back the list views, so only the UI thread reads and changes them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int pos = Utility.SearchInUserList(UserlistSharei,obj);
                            if (pos >=0)
                            {
                                UserlistSharei.remove(pos);
                                sNotify.remove(pos);
                                // runOnUiThread runs its action at once when it is already on the
                                // UI thread, so this refresh happens right after the removal.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SetAdapterPasokhgoSharei();
                                    }
                                });
                            }

                            pos = Utility.SearchInUserList(UserlistEteghadi,obj);
                            if (pos >=0)
                            {
                                UserlistEteghadi.remove(pos);
                                eNotify.remove(pos);
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SetAdapterPasokhgoEteghadi();
                                    }
                                });
                            }
                        }
                    });
                }
            }, String.class);
            //endregion

            //region Add_User
            mService.mHubProxy.on("addUser", new SubscriptionHandler1<GetMsg>()
            {
                // addUser: for TypeAnswering 2, the user goes to Eteghadi. For TypeAnswering 1,
                // the user goes to Sharei on the first addUser, and a second addUser with the same
                // MainID finds it there and files it under Eteghadi. The Eteghadi branch adds a
                // MainID at most once, while the Sharei branch appends without searching.
                @Override
                public void run(final GetMsg item)
                {
                    // The lists back the list views, so only the UI thread reads and changes them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserAdapter ua = new UserAdapter();
                            ua.SId = item.UserID;
                            ua.Id = item.MainID;
                            ua.Name = item.Username;
                            // The alias replaces the username unless it is null, empty or the text
                            // "null". The UserList and getMessage handlers apply the same rule.
                            if (item.Alisename != null && !item.Alisename.equals("") && !item.Alisename.equals("null"))
                                ua.Name = item.Alisename;
                            ua.TypeAnswering = item.TypeAnswering;

                            // Users already listed as Sharei also go to the Eteghadi list
                            if (((item.TypeAnswering != 1) && (item.TypeAnswering != -1) && (item.TypeAnswering != 0))
                                    || Utility.SearchInUserList(UserlistSharei, item.MainID) != -1) {
                                //Eteghadi
                                if (Utility.SearchInUserList(UserlistEteghadi, item.MainID) == -1) {
                                    UserlistEteghadi.add(ua);
                                    eNotify.add(false);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SetAdapterPasokhgoEteghadi();
                                        }
                                    });
                                }
                            }
                            else
                                {
                                //Sharei
                                UserlistSharei.add(ua);
                                sNotify.add(false);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetAdapterPasokhgoSharei();
                                    }
                                });
                            }
                        }
                    });
                }
            }, GetMsg.class);
            //endregion

            //region TempChat
            mService.mHubProxy.on("tempChat", new SubscriptionHandler1<C_S_MsgSearchResult>()
            {
                // tempChat: loads the open chat's history. obj.Rows is reversed in place before
                // use, so rows are appended in the opposite order to how they were received.
                @Override
                public void run(final C_S_MsgSearchResult obj) {
                    Log.e("tempChat", "1");
                    // The progress dialog is ended twice, once from the callback's thread and once
                    // on the UI thread. EndCallProgressBar swallows any error from either call.
                    EndCallProgressBar();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EndCallProgressBar();
                        }
                    });

                    // The rows go into the lists on the UI thread, as Msglist backs the list view.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Collections.reverse(obj.Rows);
                            for (C_S_Msg item : obj.Rows)
                            {
                                MessageList m = new MessageList();
                                m.Flag = 0;
                                // Flag 1 marks rows whose sender is the open chat's peer (SenderID
                                // equals mService.UserChatID), and 0 marks all other rows. The
                                // adapter call below computes the same value.
                                if (item.SenderID == mService.UserChatID) {
                                    m.Flag = 1;
                                }
                                m.SenderID = item.SenderID;
                                m.MsgID = item.Id;
                                m.Msg = item.Message;
                                m.SendDate = item.SendDate;
                                // TypeAnswering comes from the shared SharedClass value, not from
                                // the row.
                                m.TypeAnswering = SharedClass.TypeAnswering;
                                Log.i("okok",m.TypeAnswering + "");
                                m.DeliverDate = item.DeliverDate;

                                TempMsglist.add(m);

                                // Depending on whether the adapter exists yet, the row goes into
                                // the adapter or into Msglist. SetAdapterMessageList at the end
                                // then binds or refreshes the list view.
                                if (Messageadapter != null)
                                    Messageadapter.Add(item.Message, item.SenderID, item.Id, (item.SenderID == mService.UserChatID ? 1 : 0), item.SendDate, item.DeliverDate , SharedClass.TypeAnswering);
                                else
                                    Msglist.add(m);
                            }

                            SetAdapterMessageList();
                        }
                    });
                }
            }, C_S_MsgSearchResult.class);
            //endregion

            //region UserList
            mService.mHubProxy.on("UserList", new SubscriptionHandler1<UserList>()
            {
                // UserList: fills both lists from the server's active users, splitting them by
                // TypeAnswering: 0, -1 and 1 go to Sharei, and every other value goes to Eteghadi.
                // Rows are appended to whatever the lists already hold. Here SId comes from
                // RoleName and Id from UserID.
                @Override
                public void run(final UserList obj)
                {
                    // The lists back the list views, so only the UI thread reads and changes them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ActiveUser item : obj.Rows)
                            {
                                UserAdapter ua = new UserAdapter();
                                ua.SId = item.RoleName;
                                ua.Id = item.UserID;
                                ua.Name = item.Username;
                                if (item.Alisename != null && !item.Alisename.equals("") && !item.Alisename.equals("null"))
                                    ua.Name = item.Alisename;

                                ua.TypeAnswering = item.TypeAnswering;
                                if ((item.TypeAnswering == 0) || (item.TypeAnswering == -1) || (item.TypeAnswering == 1)) {
                                    UserlistSharei.add(ua);
                                    sNotify.add(false);
                                } else {
                                    UserlistEteghadi.add(ua);
                                    eNotify.add(false);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetAdapterPasokhgoSharei();
                                    SetAdapterPasokhgoEteghadi();
                                }
                            });
                        }
                    });
                }
            }, UserList.class);
            //endregion

            //region ActivePrayer
            mService.mHubProxy.on("activePrayer", new SubscriptionHandler1<Integer>()
            {
                // activePrayer: only the value 1 shows the prayer_dialog layout, and other values
                // do nothing. current is read once into screen, so the dialog and its
                // runOnUiThread use the same activity even if another screen resumes in the
                // meantime.
                @Override
                public void run(final Integer num)
                {
                    if(num == 1)
                    {
                        // The dialog goes on the screen the user is on, on the UI thread.
                        final BaseActivity screen = current;
                        screen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Dialog dialog = new Dialog(screen);
                                dialog.setContentView(R.layout.prayer_dialog);

                                dialog.show();
                            }
                        });
                    }
                }
            }, Integer.class);
            //endregion

            //region getMessage

            mService.mHubProxy.on("getMessage", new SubscriptionHandler1<GetMsg>()
            {
                // getMessage: if the message comes from the open chat (MainID equals
                // mService.UserChatID), it is saved locally, added to the chat and shown.
                // Otherwise the sender is added to both user lists if neither has it, and the
                // message is saved locally. Both paths refresh the lists, play the alarm and end
                // by sending setReadMSG for msg.UserID.
                @Override
                public void run(final GetMsg msg)
                {
                    if (msg.MainID == mService.UserChatID) {

                        MessageList m = new MessageList();
                        m.Flag = 1;
                        m.Id = msg.MainID;
                        m.MsgID = msg.SID;
                        m.Msg = msg.MSG;
                        m.DeliverDate = new Date();
                        m.SendDate = msg.SendDate ;
                        m.TypeAnswering = SharedClass.TypeAnswering;

                        // DBHandler prepares and opens the local database. Failures are only
                        // printed, and the queries below run regardless.
                        DBHandler db = new DBHandler();
                        try {
                            db.createDataBase();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            db.openDataBase();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        SQLiteDatabase sql = db.getReadableDatabase();
                        // catType picks the table for the list the chat was opened from. It also
                        // marks the sender's unread flag in that same list.
                        if (catType == 1)
                        {
                            cursor1 = sql.rawQuery("select msgid from eteghadi where msgid = ? and user = ?", new String[] { String.valueOf(msg.SID), shp.getString("username", "") });
                            eNotify.set(Utility.SearchInUserList(UserlistEteghadi,msg.MainID), true);
                        }
                        else if (catType == 0)
                        {
                            cursor1 = sql.rawQuery("select msgid from sharei where msgid = ? and user = ?", new String[] { String.valueOf(msg.SID), shp.getString("username", "") });
                            sNotify.set(Utility.SearchInUserList(UserlistSharei,msg.MainID), true);
                        }

                        // A stored row with the same msgid and user means the message was saved
                        // before, so only a count of 0 leads to the insert. Repeated deliveries of
                        // one message therefore add one row.
                        if(cursor1.getCount() == 0)
                        {
                            sql = db.getWritableDatabase();
                            ContentValues insertValues = new ContentValues();
                            insertValues.put("content", msg.MSG);
                            // The date column holds the Date.toString() text, and sender is always
                            // 1 in this handler.
                            insertValues.put("date", msg.SendDate.toString());
                            insertValues.put("sender", 1);
                            insertValues.put("msgid", m.MsgID);
                            insertValues.put("pid", msg.MainID);
                            insertValues.put("user", shp.getString("username", ""));
                            if (catType == 1) {
                                sql.insert("eteghadi", null, insertValues);
                            } else if (catType == 0) {
                                sql.insert("sharei", null, insertValues);
                            }
                        }
                        // The cursor and the DBHandler are both closed before the row is shown.
                        cursor1.close();
                        db.close();
                        // TempMsglist gets the row here, so later showDeliveri and addMSGID events
                        // can find it by id.
                        TempMsglist.add(m);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Until the adapter exists, the row goes into Msglist, which
                                // SetAdapterMessageList wraps when it first builds the adapter.
                                // The list backs the list view, so it changes on the UI thread.
                                if (Messageadapter != null)
                                    Messageadapter.Add(msg.MSG, msg.MainID, msg.SID, 1, msg.SendDate, new Date() , SharedClass.TypeAnswering );
                                else
                                    Msglist.add(m);
                                // After the row is added, the list scrolls to it, the typing label
                                // hides because the peer's message has arrived, both user lists
                                // redraw to show their flags, and the alarm plays.
                                SetAdapterMessageList();
                                try {
                                    if (textViewTypeing != null) {
                                        textViewTypeing.setVisibility(View.GONE);
                                    }
                                }
                                catch(Exception e)
                                {

                                }
                                SetAdapterPasokhgoSharei();
                                SetAdapterPasokhgoEteghadi();
                                PlayAlarm();
                            }
                        });
                    }
                    else
                    {
                        // Each value is the sender's index in that list, or -1. A sender found in
                        // neither list is added to both with its unread flag set, and each
                        // addition redraws its list and plays the alarm.
                        int pos = Utility.SearchInUserList(UserlistSharei, msg.MainID);
                        int pos2 = Utility.SearchInUserList(UserlistEteghadi, msg.MainID);
                        if(pos == -1 && pos2 == -1)
                        {
                            UserAdapter ua = new UserAdapter();
                            ua.SId = msg.UserID;
                            ua.Id = msg.MainID;
                            ua.Name = msg.Username;
                            if (msg.Alisename != null && !msg.Alisename.equals("") && !msg.Alisename.equals("null"))
                                ua.Name = msg.Alisename;
                            if (pos == -1) {
                                UserlistSharei.add(ua);
                                sNotify.add(true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetAdapterPasokhgoSharei();
                                        PlayAlarm();
                                    }
                                });
                            }
                            if (pos2 == -1) {
                                UserlistEteghadi.add(ua);
                                eNotify.add(true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetAdapterPasokhgoEteghadi();
                                        PlayAlarm();
                                    }
                                });
                            }
                        }

                        // The message is saved even though its chat is not open, in the table
                        // named by catType, which still reflects the last chat opened.
                        DBHandler db = new DBHandler();
                        try
                        {
                            db.createDataBase();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            db.openDataBase();
                        } catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
                        SQLiteDatabase sql = db.getReadableDatabase();
                        if (catType == 1)
                        {
                            cursor1 = sql.rawQuery("select msgid from eteghadi where msgid = ? and user = ?", new String[] { String.valueOf(msg.SID), shp.getString("username", "") });
                            // Flags are set here only for a sender that was found earlier. A
                            // sender added just above already got its flag as true.
                            if (pos2 >= 0)
                                eNotify.set(pos2, true);
                        }
                        else if (catType == 0)
                        {
                            cursor1 = sql.rawQuery("select msgid from sharei where msgid = ? and user = ?", new String[] { String.valueOf(msg.SID), shp.getString("username", "") });
                            if (pos >= 0)
                                sNotify.set(pos, true);
                        }

                        if(cursor1.getCount() == 0)
                        {
                            sql = db.getWritableDatabase();
                            ContentValues insertValues = new ContentValues();
                            insertValues.put("content", msg.MSG);
                            insertValues.put("date", msg.SendDate.toString());
                            insertValues.put("sender", 1);
                            insertValues.put("msgid", msg.SID);
                            insertValues.put("pid", msg.MainID);
                            insertValues.put("user", shp.getString("username", ""));
                            if (catType == 1) {
                                sql.insert("eteghadi", null, insertValues);
                            } else if (catType == 0) {
                                sql.insert("sharei", null, insertValues);
                            }
                        }
                        cursor1.close();
                        db.close();
                        // Redraws both lists and plays the alarm once more, so a newly added
                        // sender hears it from this post as well as from the posts above.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SetAdapterPasokhgoSharei();
                                SetAdapterPasokhgoEteghadi();
                                PlayAlarm();
                            }
                        });
                    }
                    // This runs after both branches, on the UI thread, once a chat has built
                    // Messageadapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Messageadapter != null)
                                Messageadapter.notifyDataSetChanged();
                        }
                    });
                    // The read notice is sent for every incoming message, whether its chat is open
                    // or not, from the callback's thread.
                    mService.mHubProxy.invoke("setReadMSG", mService.SUserID ,  msg.UserID);
                }
            }, GetMsg.class);
            //endregion
        }

        // Only clears mBound. mService is left holding the last service.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mBound = false;
        }
    };
}
