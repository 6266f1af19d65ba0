/*
 * Holds typed references to the views of the main activity layout. inflate() expands the layout,
 * optionally adds it to a parent, and passes the root to bind(). bind() looks up the container,
 * home, navigation, speed and splash views by id once and keeps them in final fields. The root
 * must be a FrameLayout, since bind() casts it.
 */
package com.rensanix.android.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rensanix.android.tv.R;

/** Binding for activity_main.xml, in the form the Android build generates. */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final LinearLayout home;
    @NonNull
    public final BottomNavigationView navigation;
    @NonNull
    public final TextView speed;
    @NonNull
    public final FrameLayout splash;

    /**
     * Only bind() creates instances, so every field comes from one lookup pass over a single root.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container, @NonNull LinearLayout home,
                                @NonNull BottomNavigationView navigation, @NonNull TextView speed, @NonNull FrameLayout splash) {
        this.rootView = rootView;
        this.container = container;
        this.home = home;
        this.navigation = navigation;
        this.speed = speed;
        this.splash = splash;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing no parent, so the root's layout params are not resolved against any
        // parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false and added by hand afterwards, so the returned view is
        // always the layout's own root rather than the parent, which the cast in bind() needs.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each id is searched in the whole tree under the root; findViewById returns null for an
        // id absent from the inflated layout.
        return new ActivityMainBinding((FrameLayout) rootView, rootView.findViewById(R.id.container), rootView.findViewById(R.id.home),
                rootView.findViewById(R.id.navigation), rootView.findViewById(R.id.speed), rootView.findViewById(R.id.splash));
    }
}
