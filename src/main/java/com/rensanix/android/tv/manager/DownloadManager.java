/*
 * Keeps download records in the download_record table and tracks running downloads in memory.
 * Records are read, inserted and updated under this object's lock, and each insert writes the new
 * row id back into the record so later updates find its row. Running tasks, their dialogs and
 * cancel marks are keyed by title and episode. A task registers its thread and dialog,
 * cancelDownload() sets the mark that isDownloadCancelled() reports and asks the dialog to stop,
 * and completeDownloadTask() drops the thread and dialog entries.
 */
package com.rensanix.android.tv.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.bumptech.glide.Glide;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.db.AppDatabase;
import com.rensanix.android.tv.ui.dialog.EpisodeDownloadDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DownloadRecord;
import unnamed.ImageUrlHelper;

/** The download records (AppDatabase) and the running tasks, keyed by show and episode. */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, Thread> tasks = new ConcurrentHashMap<>();
    private final Map<String, EpisodeDownloadDialog> dialogs = new ConcurrentHashMap<>();
    /**
     * These three collections are concurrent because the methods using them are not synchronized.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    private static String key(String title, String episode) {
        // A newline joins the parts, so title A with episode 1 gives the key "A\n1".
        return title + "\n" + episode;
    }

    public synchronized List<DownloadRecord> getDownloadRecords() {
        List<DownloadRecord> records = new ArrayList<>();
        // Rows come back in insert order, and the column indexes below follow this select list.
        try (Cursor cursor = AppDatabase.get().rawQuery("SELECT id, title, episode, file_path, file_size, time, image_url, video_url, status FROM download_record ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                DownloadRecord record = new DownloadRecord(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8));
                // Column 0, the id, is set separately because the constructor takes no id.
                record.setId(cursor.getLong(0));
                records.add(record);
            }
        }
        return records;
    }

    private static ContentValues values(DownloadRecord record) {
        ContentValues values = new ContentValues();
        values.put("title", record.getTitle());
        values.put("episode", record.getEpisode());
        values.put("file_path", record.getFilePath());
        values.put("file_size", record.getFileSize());
        values.put("time", record.getTime());
        values.put("image_url", record.getImageUrl());
        values.put("video_url", record.getVideoUrl());
        values.put("status", record.getDownloadStatus());
        return values;
    }

    public synchronized void addDownloadRecord(DownloadRecord record) {
        // insert() returns -1 when the row cannot be written, and that value then becomes the
        // record's id.
        record.setId(AppDatabase.get().insert("download_record", null, values(record)));
    }

    /** Also keeps the cover in Glide's cache, for the list without a network. */
    public void addDownloadRecordWithImageCache(DownloadRecord record) {
        addDownloadRecord(record);
        // The image fetch is submitted to Glide and not awaited, so the record is saved whether or
        // not the cover arrives.
        Glide.with(App.get()).downloadOnly().load(ImageUrlHelper.resolve(record.getImageUrl())).submit();
    }

    public synchronized void updateDownloadRecord(DownloadRecord record) {
        AppDatabase.get().update("download_record", values(record), "id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void registerDownloadTask(String title, String episode, Thread thread) {
        // Registering clears an earlier cancel mark, so a retried episode is not seen as
        // cancelled.
        cancelled.remove(key(title, episode));
        tasks.put(key(title, episode), thread);
    }

    public void setDownloadDialog(String title, String episode, EpisodeDownloadDialog dialog) {
        dialogs.put(key(title, episode), dialog);
    }

    public boolean isDownloadCancelled(String title, String episode) {
        return cancelled.contains(key(title, episode));
    }

    public void completeDownloadTask(String title, String episode) {
        // Cancel marks are left in place here and cleared only when the episode is registered
        // again.
        tasks.remove(key(title, episode));
        dialogs.remove(key(title, episode));
    }

    /** Marks the task cancelled and lets its dialog stop it and remove its temp folder. */
    public void cancelDownload(String title, String episode) {
        cancelled.add(key(title, episode));
        EpisodeDownloadDialog dialog = dialogs.get(key(title, episode));
        // With no dialog registered, only the mark is set.
        if (dialog != null) dialog.cancelDownload();
    }
}
