/*
 * Shows the stored eteghadi messages of the current user. onCreate prepares and opens the local
 * database through DBHandler and reads each row of the eteghadi table whose user column equals the
 * username saved in preferences. Each row becomes a MessageList entry, and the list is bound to a
 * MessageListAdapter. A long press opens a dialog: add appends that message to a pending text, and
 * share appends it too, sends the whole text through a share chooser and clears it.
 */
package ir.lormevel.pasokhgu;

import Models.MessageList;

import Tools.MessageListAdapter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryEteghadi extends BaseActivity {
    Cursor cursor;
    ListView lstMessage;
    DBHandler db = new DBHandler();
    SQLiteDatabase sql;
    /**
     * The username stored at registration is read from here; when none is saved the empty string
     * is used, which matches only rows whose user is empty.
     */
    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    /**
     * Shared across rows, so a row whose date fails to parse keeps the previous row's date, or
     * null for the first row.
     */
    Date d;
    /**
     * Collects the messages chosen with add across long presses until share sends and empties it;
     * each message is prefixed with a newline, so the shared text starts with one.
     */
    String textCopied = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_history);
        ((ImageView) findViewById(R.id.header)).setImageResource(R.drawable.header_eteghadi);

        // createDataBase runs before openDataBase; failures of either are only printed, and the
        // query still runs.
        try {
            db.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // open the database
        try {
            db.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        lstMessage = findViewById(R.id.Messages);
        Msglist = new ArrayList<MessageList>();
        sql = db.getReadableDatabase();
        // Columns are read by position: 1 is the text, 2 the date string and 3 the flag.
        cursor = sql.rawQuery("select * from eteghadi where user = ?", new String[]{shp.getString("username", "")});
        while (cursor.moveToNext()) {
            MessageList m = new MessageList();
            m.Msg = cursor.getString(1);
            // The pattern matches the layout of Date.toString, with US English day and month
            // names.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                d = sdf.parse(cursor.getString(2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            m.SendDate = d;
            m.Flag = cursor.getInt(3);
            // Fields the history list does not use are set to fixed values.
            m.Id = 0;
            m.MsgID = "";
            m.DeliverDate = null;
            Msglist.add(m);
        }
        cursor.close();
        // The database is closed right after loading; the adapter uses only the list in memory.
        db.close();

        MessageListAdapter msgAdapter = new MessageListAdapter(Msglist, this);
        lstMessage.setAdapter(msgAdapter);
        msgAdapter.notifyDataSetChanged();

        lstMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final Dialog dialog = new Dialog(HistoryEteghadi.this);
                dialog.setContentView(R.layout.list_dialog);
                TextView txtAdd = dialog.findViewById(R.id.txtAdd);
                TextView txtShare = dialog.findViewById(R.id.txtShare);
                txtAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // i is the long-pressed position, captured as final so both option
                        // listeners use the same message.
                        textCopied += "\n" + Msglist.get(i).Msg;
                        dialog.dismiss();
                    }
                });
                txtShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textCopied += "\n" + Msglist.get(i).Msg;
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, textCopied);
                        startActivity(Intent.createChooser(sharingIntent, "اشتراک..."));
                        textCopied = "";
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


    }


}
