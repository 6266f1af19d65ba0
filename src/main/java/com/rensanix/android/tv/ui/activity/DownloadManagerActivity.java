/*
 * Shows the DownloadManager singleton's records as one text row each, and reloads them on every
 * resume. refresh fills mRecords and the adapter rows in the same order, so a list position
 * indexes straight into mRecords. Tapping a record whose status is 0 cancels it by title and
 * episode, shows a notice and reloads the list.
 */
package com.rensanix.android.tv.ui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rensanix.android.tv.manager.DownloadManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadRecord;
import unnamed.NotificationHelper;

/** The download records with their status; a tap cancels a running one. */
public class DownloadManagerActivity extends AppCompatActivity {

    private ArrayAdapter<String> mAdapter;
    /**
     * Kept parallel to the adapter's rows, and replaced as a whole on each refresh instead of
     * being edited.
     */
    private List<DownloadRecord> mRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("下载管理");
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            DownloadRecord record = mRecords.get(position);
            // Only status 0, which status() labels as downloading, can be cancelled; taps on other
            // rows do nothing.
            if (record.getDownloadStatus() != 0) return;
            DownloadManager.getInstance().cancelDownload(record.getTitle(), record.getEpisode());
            NotificationHelper.show("已取消: " + record.getEpisode());
            refresh();
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        mRecords = DownloadManager.getInstance().getDownloadRecords();
        mAdapter.clear();
        for (DownloadRecord record : mRecords) mAdapter.add(record.getTitle() + " " + record.getEpisode() + " - " + status(record.getDownloadStatus()));
    }

    private static String status(int status) {
        // Statuses 0 and 1 have their own labels; any other value, such as -1 or 2, gets the
        // failure label.
        return status == 0 ? "下载中" : status == 1 ? "已完成" : "下载失败";
    }
}
