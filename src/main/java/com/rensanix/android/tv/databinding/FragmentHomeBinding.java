/*
 * Holds typed references to the home fragment's views. These are a title and list pair for each of
 * the drama, variety, anime and kids sections, the recommend list, a scroll view and a top button,
 * plus an empty view, a progress bar and a refresh button. The constructor looks each view up once
 * from the FrameLayout root. inflate() and bind() only produce that root.
 */
package com.rensanix.android.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.rensanix.android.tv.R;

/** Binding for fragment_home.xml, in the form the Android build generates. */
public final class FragmentHomeBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView animeTitle;
    @NonNull
    public final RecyclerView animeList;
    @NonNull
    public final TextView dramaTitle;
    @NonNull
    public final RecyclerView dramaList;
    @NonNull
    public final TextView emptyView;
    @NonNull
    public final TextView kidsTitle;
    @NonNull
    public final RecyclerView kidsList;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RecyclerView recommendList;
    @NonNull
    public final Button refreshBtn;
    @NonNull
    public final NestedScrollView scrollView;
    @NonNull
    public final Button top;
    @NonNull
    public final TextView varietyTitle;
    @NonNull
    public final RecyclerView varietyList;

    /**
     * findViewById returns the first match under the root, so each id must be unique within
     * fragment_home for its field to get the intended view.
     */
    private FragmentHomeBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        this.animeTitle = rootView.findViewById(R.id.animeTitle);
        this.animeList = rootView.findViewById(R.id.animeList);
        this.dramaTitle = rootView.findViewById(R.id.dramaTitle);
        this.dramaList = rootView.findViewById(R.id.dramaList);
        this.emptyView = rootView.findViewById(R.id.emptyView);
        this.kidsTitle = rootView.findViewById(R.id.kidsTitle);
        this.kidsList = rootView.findViewById(R.id.kidsList);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.recommendList = rootView.findViewById(R.id.recommendList);
        this.refreshBtn = rootView.findViewById(R.id.refreshBtn);
        this.scrollView = rootView.findViewById(R.id.scrollView);
        this.top = rootView.findViewById(R.id.top);
        this.varietyTitle = rootView.findViewById(R.id.varietyTitle);
        this.varietyList = rootView.findViewById(R.id.varietyList);
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added afterwards so the returned view is the FrameLayout root
        // that bind() casts, not the parent.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Throws ClassCastException if the given view is not a FrameLayout.
        return new FragmentHomeBinding((FrameLayout) rootView);
    }
}
