/*
 * Base for activities whose layout comes from a ViewBinding. onCreate sets the binding root as
 * content, registers with the default EventBus, then calls initView and initEvent in that order.
 * onDestroy unregisters. When handleBack returns true, a back press goes to onBackPress instead of
 * the default handling.
 */
package com.rensanix.android.tv.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.RefreshEvent;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Called during onCreate before initView; the returned root becomes the content view.
     */
    protected abstract ViewBinding getBinding();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBinding().getRoot());
        EventBus.getDefault().register(this);
        initView(savedInstanceState);
        initEvent();
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initEvent() {
    }

    protected boolean handleBack() {
        return false;
    }

    protected void onBackPress() {
    }

    protected Activity getActivity() {
        return this;
    }

    protected boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Gives every subclass at least one subscriber method, which EventBus register requires;
     * subclasses override it to react to refresh events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RefreshEvent event) {
    }

    @Override
    public void onBackPressed() {
        if (handleBack()) onBackPress();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
