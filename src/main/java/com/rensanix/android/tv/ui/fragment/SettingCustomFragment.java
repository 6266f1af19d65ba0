/*
 * A settings page whose whole view is one heading row made by SettingFragment.row, with a lambda
 * returning that row as the binding root.
 */
package com.rensanix.android.tv.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rensanix.android.tv.ui.base.BaseFragment;

public class SettingCustomFragment extends BaseFragment {

    public static SettingCustomFragment newInstance() {
        return new SettingCustomFragment();
    }

    @Override
    protected ViewBinding getBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View root = SettingFragment.row(inflater.getContext(), "自定义设置");
        return () -> root;
    }
}
