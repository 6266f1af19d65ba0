/*
 * Builds but does not show a dialog that back and outside taps cannot dismiss, so the user must
 * pick retry or close.
 */
package com.rensanix.android.tv.lvdou.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** Shown when no admin line answers: retry or close. */
public class BoxDialog {

    public interface Callback {
        void retry();

        void close();
    }

    public static AlertDialog create(Activity activity, Callback callback) {
        return new AlertDialog.Builder(activity).setTitle("连接失败").setMessage("无法连接服务器，请检查网络后重试").setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> callback.retry())
                .setNegativeButton("关闭", (dialog, which) -> callback.close()).create();
    }
}
