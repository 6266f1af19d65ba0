/*
 * Switches pages inside one container, tagging each fragment with its page index as a string.
 * change looks up the tag and calls getItem only when the page does not exist yet. It then hides
 * every other fragment the manager holds and shows the chosen one, all in one transaction
 * committed at once. isVisible and canBack find pages by the same tag.
 */
package com.rensanix.android.tv.ui.custom;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rensanix.android.tv.ui.base.BaseFragment;

/** Keeps one fragment per page index in the container, adding each once and hiding the others. */
public abstract class FragmentStateManager {

    private final ViewGroup container;
    private final FragmentManager manager;

    public FragmentStateManager(ViewGroup container, FragmentManager manager) {
        this.container = container;
        this.manager = manager;
    }

    public abstract Fragment getItem(int index);

    public boolean change(int index) {
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentByTag(String.valueOf(index));
        // The assignment inside the call keeps the new fragment for the hide loop and the show
        // call below.
        if (fragment == null) transaction.add(container.getId(), fragment = getItem(index), String.valueOf(index));
        for (Fragment other : manager.getFragments()) if (other != fragment) transaction.hide(other);
        // Committing now lets findFragmentByTag see the page immediately; allowing state loss
        // means a change after state is saved does not throw.
        transaction.show(fragment).commitNowAllowingStateLoss();
        return true;
    }

    public boolean isVisible(int index) {
        Fragment fragment = manager.findFragmentByTag(String.valueOf(index));
        return fragment != null && fragment.isVisible();
    }

    public boolean canBack(int index) {
        Fragment fragment = manager.findFragmentByTag(String.valueOf(index));
        // A page that does not exist or is not a BaseFragment allows back.
        return !(fragment instanceof BaseFragment) || ((BaseFragment) fragment).canBack();
    }
}
