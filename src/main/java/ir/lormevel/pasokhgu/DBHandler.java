package ir.lormevel.pasokhgu;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The local chat history: one table per kind of respondent, sharei and eteghadi, with the columns
 * id, content, date, sender, msgid, pid and user in this order.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "pasokhgu.db";

    public DBHandler() {
        super(App.getContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] { "sharei", "eteghadi" }) {
            db.execSQL("create table " + table + " (id integer primary key autoincrement, content text, date text,"
                    + " sender integer, msgid text, pid integer, user text)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the database file and its tables when they do not exist yet. */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }
}
