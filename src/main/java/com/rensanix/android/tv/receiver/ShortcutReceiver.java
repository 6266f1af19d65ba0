/*
 * Shows a short toast when it receives the pinned-shortcut broadcast, and ignores intents with any
 * other action.
 */
package com.rensanix.android.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Confirms a pinned shortcut. */
public class ShortcutReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.rensanix.android.tv.SHORTCUT_PINNED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) Toast.makeText(context, "已添加到桌面", Toast.LENGTH_SHORT).show();
    }
}
