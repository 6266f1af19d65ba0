/*
 * Shows a video's cover, name and a horizontal bar of episode buttons under a VideoView, and plays
 * one episode at a time. There are two entry points. push passes a bare URL, which becomes a
 * single episode at once. start passes a site key and video id that SiteViewModel.detail looks up,
 * and the first result then replaces the name, cover and episodes. setEpisodes rebuilds the bar
 * and plays the first episode. play marks the chosen button and loads that episode's URL.
 */
package com.rensanix.android.tv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.ui.dialog.EpisodeDownloadDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Dimens;
import unnamed.Episode;
import unnamed.ImageUrlHelper;
import unnamed.NotificationHelper;
import unnamed.SiteViewModel;
import unnamed.VodItem;

/** A video's detail: name, cover and episodes; plays the chosen episode. */
public class VideoActivity extends AppCompatActivity {

    private String mCurrentPlayUrl;
    private String mCurrentEpisode;
    /**
     * Kept in the same order as the buttons in mEpisodeBar, so play can pair child i with episode
     * i.
     */
    private List<Episode> mEpisodes = new ArrayList<>();
    private String mName;
    private String mPic;
    private TextView mNameView;
    private ImageView mCover;
    private VideoView mVideo;
    private LinearLayout mEpisodeBar;

    public static void start(Activity activity, String siteKey, String vodId, String name, String pic) {
        // onCreate reads these extras back: "key" and "id" drive the detail lookup, while "name"
        // and "pic" fill the header until the lookup answers.
        activity.startActivity(new Intent(activity, VideoActivity.class).putExtra("key", siteKey).putExtra("id", vodId).putExtra("name", name).putExtra("pic", pic));
    }

    /** Plays the URL as a single episode. */
    public static void push(Activity activity, String url) {
        // The URL also serves as the name, so the header shows the address itself; no "pic" is
        // set, so no cover loads.
        activity.startActivity(new Intent(activity, VideoActivity.class).putExtra("url", url).putExtra("name", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mName = getIntent().getStringExtra("name");
        mPic = getIntent().getStringExtra("pic");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mVideo = new VideoView(this);
        root.addView(mVideo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dimens.dp(220)));
        LinearLayout info = new LinearLayout(this);
        mCover = new ImageView(this);
        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        info.addView(mCover, new LinearLayout.LayoutParams(Dimens.dp(90), Dimens.dp(120)));
        mNameView = new TextView(this);
        mNameView.setTextColor(getColor(R.color.white));
        mNameView.setTextSize(18);
        mNameView.setPadding(Dimens.dp(12), 0, Dimens.dp(12), 0);
        info.addView(mNameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button download = new Button(this);
        download.setText("下载");
        // The fields are read at tap time, not at build time, so the dialog gets whatever name,
        // episodes and cover the lookup has filled in by then.
        download.setOnClickListener(v -> EpisodeDownloadDialog.create(this).setData(mName, mEpisodes).setVodPic(mPic).show());
        info.addView(download);
        root.addView(info);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        mEpisodeBar = new LinearLayout(this);
        scroll.addView(mEpisodeBar);
        root.addView(scroll);
        setContentView(root);
        // Shows the intent's name and cover at once, before any lookup result arrives.
        showInfo();
        String url = getIntent().getStringExtra("url");
        // A direct URL skips the view model entirely; setEpisodes starts its single episode right
        // away.
        if (url != null) {
            setEpisodes(Collections.singletonList(new Episode("播放", url)));
            return;
        }
        SiteViewModel model = new ViewModelProvider(this).get(SiteViewModel.class);
        // Only the first item of a result is used; an empty list leaves the intent's name and
        // cover in place with no episodes.
        model.liveData.observe(this, result -> {
            if (result.getList().isEmpty()) {
                NotificationHelper.show("没有找到视频");
                return;
            }
            VodItem item = result.getList().get(0);
            mName = item.getTitle();
            // A null or empty cover keeps the one passed in the intent.
            if (item.getCover() != null && !item.getCover().isEmpty()) mPic = item.getCover();
            showInfo();
            setEpisodes(Episode.parse(item.getPlayUrl()));
        });
        model.detail(getIntent().getStringExtra("key"), getIntent().getStringExtra("id"));
    }

    private void showInfo() {
        mNameView.setText(mName);
        // With no pic, as after push, the cover stays blank.
        if (mPic != null) Glide.with(this).load(ImageUrlHelper.resolve(mPic)).into(mCover);
    }

    private void setEpisodes(List<Episode> episodes) {
        mEpisodes = episodes;
        mEpisodeBar.removeAllViews();
        for (Episode episode : episodes) {
            Button button = new Button(this);
            button.setText(episode.getName());
            button.setOnClickListener(v -> play(episode));
            mEpisodeBar.addView(button);
        }
        if (!episodes.isEmpty()) play(episodes.get(0));
    }

    private void play(Episode episode) {
        mCurrentEpisode = episode.getName();
        mCurrentPlayUrl = episode.getUrl();
        for (int i = 0; i < mEpisodeBar.getChildCount(); i++) {
            // Relies on the bar and mEpisodes having the same size and order, which setEpisodes
            // sets up; matching uses Episode's own equals.
            boolean selected = mEpisodes.get(i).equals(episode);
            Button button = (Button) mEpisodeBar.getChildAt(i);
            button.setSelected(selected);
            button.setTextColor(selected ? getColor(R.color.primary_0) : 0xFF000000);
        }
        mVideo.setVideoURI(Uri.parse(mCurrentPlayUrl));
        mVideo.start();
    }

    @Override
    protected void onDestroy() {
        mVideo.stopPlayback();
        super.onDestroy();
    }
}
