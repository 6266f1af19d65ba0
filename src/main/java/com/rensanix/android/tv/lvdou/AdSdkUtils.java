/*
 * Stand-in for the ad service's splash ad (an outside service that is not rebuilt): shows no ad
 * and tells the caller so.
 */
package com.rensanix.android.tv.lvdou;

import android.app.Activity;
import android.view.ViewGroup;

public class AdSdkUtils {

    public static final String NO_AD = "no ad";

    public interface SplashCallback {
        void onResult(String code);
    }

    /**
     * Replies at once, on the caller's thread, with NO_AD. container is never used.
     */
    public void splashAD(Activity activity, ViewGroup container, SplashCallback callback) {
        callback.onResult(NO_AD);
    }
}
