/*
 * Opens the app's SQLite database lazily through one shared helper, which creates the
 * download_record table when the file is first made. close() lets callers shut it, so the next
 * get() opens it afresh.
 */
package com.rensanix.android.tv.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensanix.android.tv.App;

/** app.db: the download records. */
public class AppDatabase {

    private static SQLiteOpenHelper helper;

    /**
     * Synchronized so two threads cannot each build a helper; each call returns the writable
     * database, which the helper reuses while it stays open.
     */
    public static synchronized SQLiteDatabase get() {
        if (helper == null) helper = new SQLiteOpenHelper(App.get(), "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE download_record (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, episode TEXT NOT NULL, "
                        + "file_path TEXT, file_size INTEGER, time INTEGER, image_url TEXT, video_url TEXT, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return helper.getWritableDatabase();
    }

    public static synchronized void close() {
        if (helper != null) helper.close();
        // Cleared after closing so a later get() builds a new helper instead of using the closed
        // one.
        helper = null;
    }
}
