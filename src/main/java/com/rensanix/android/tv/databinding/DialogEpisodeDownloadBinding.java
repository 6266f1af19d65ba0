/*
 * Holds typed references to the episode download dialog's views: its title, the episode list, and
 * the close, download, download manager and select all buttons. Unlike the main binding, the
 * constructor itself runs the findViewById lookups on the root. bind() only casts the root to
 * LinearLayout and hands it over.
 */
package com.rensanix.android.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.rensanix.android.tv.R;

/** Binding for dialog_episode_download.xml, in the form the Android build generates. */
public final class DialogEpisodeDownloadBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button btnClose;
    @NonNull
    public final Button btnDownload;
    @NonNull
    public final Button btnDownloadManager;
    @NonNull
    public final Button btnSelectAll;
    @NonNull
    public final RecyclerView episodeRecycler;
    @NonNull
    public final TextView title;

    /**
     * Each field is only as complete as dialog_episode_download is, since findViewById returns
     * null for an id the layout lacks.
     */
    private DialogEpisodeDownloadBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.btnClose = rootView.findViewById(R.id.btnClose);
        this.btnDownload = rootView.findViewById(R.id.btnDownload);
        this.btnDownloadManager = rootView.findViewById(R.id.btnDownloadManager);
        this.btnSelectAll = rootView.findViewById(R.id.btnSelectAll);
        this.episodeRecycler = rootView.findViewById(R.id.episodeRecycler);
        this.title = rootView.findViewById(R.id.title);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogEpisodeDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogEpisodeDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is done by hand after inflating so that bind() always receives the layout
        // root, not the parent.
        View root = inflater.inflate(R.layout.dialog_episode_download, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogEpisodeDownloadBinding bind(@NonNull View rootView) {
        // Throws ClassCastException if the given view is not a LinearLayout.
        return new DialogEpisodeDownloadBinding((LinearLayout) rootView);
    }
}
