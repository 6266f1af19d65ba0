/*
 * Flattens PluginHost's channel groups into one list and plays the chosen channel in a VideoView
 * beside it. names and channels are filled in the same loop, so a row's index is also its
 * channel's index. On open the first channel starts playing, or a notice shows if there are no
 * channels.
 */
package com.rensanix.android.tv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.NotificationHelper;
import unnamed.PluginHost;

/** The live channels by group; plays the chosen one. */
public class LiveActivity extends AppCompatActivity {

    private VideoView mVideo;
    private String mCurrentChannel;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, LiveActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row labels take the form "group · channel" and stay in step with the channels list built
        // next to them.
        List<String> names = new ArrayList<>();
        List<PluginHost.Channel> channels = new ArrayList<>();
        for (Map.Entry<String, List<PluginHost.Channel>> group : PluginHost.get().getGroups().entrySet()) {
            for (PluginHost.Channel channel : group.getValue()) {
                names.add(group.getKey() + " · " + channel.getName());
                channels.add(channel);
            }
        }
        LinearLayout root = new LinearLayout(this);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> play(channels.get(position)));
        // Width 0 with weight 1 here and weight 2 for the video splits the row 1:2, for example
        // 300 px and 600 px of a 900 px wide screen.
        root.addView(list, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        mVideo = new VideoView(this);
        root.addView(mVideo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        setContentView(root);
        if (channels.isEmpty()) NotificationHelper.show("暂无直播频道");
        else play(channels.get(0));
    }

    private void play(PluginHost.Channel channel) {
        // Holds the playing channel's name, which is also set as the activity title.
        mCurrentChannel = channel.getName();
        setTitle(mCurrentChannel);
        mVideo.setVideoURI(Uri.parse(channel.getUrl()));
        mVideo.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the stream before the activity is torn down, so playback does not continue after
        // the screen is gone.
        mVideo.stopPlayback();
        super.onDestroy();
    }
}
