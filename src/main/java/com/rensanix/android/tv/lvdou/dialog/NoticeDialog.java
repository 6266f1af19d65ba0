/*
 * Loads notices on a background thread from the anno address in the app info and stores the raw
 * list in Hawk under notice_list. When the list is not empty, it posts one dialog joining every
 * notice's title and content. Any failure, including a missing anno entry or a notice without
 * title or content, ends silently with nothing shown.
 */
package com.rensanix.android.tv.lvdou.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;

import unnamed.HttpRequests;

/** Fetches the notices from the app info's anno address and shows them when there are any. */
public class NoticeDialog {

    private static final NoticeDialog INSTANCE = new NoticeDialog();

    public static NoticeDialog get() {
        return INSTANCE;
    }

    public void start(Activity activity) {
        App.execute(() -> {
            try {
                JsonObject info = JsonParser.parseString(App.getAppInfo()).getAsJsonObject();
                JsonObject reply = JsonParser.parseString(HttpRequests.string(info.get("anno").getAsString())).getAsJsonObject();
                JsonArray notices = reply.getAsJsonArray("data");
                // Saved before the empty check, so an empty list also replaces the list stored
                // earlier.
                Hawk.put("notice_list", notices.toString());
                if (notices.size() == 0) return;
                StringBuilder text = new StringBuilder();
                for (JsonElement element : notices) {
                    JsonObject notice = element.getAsJsonObject();
                    // A blank line separates notices, so two notices read title1, content1, a
                    // blank line, title2, content2.
                    if (text.length() > 0) text.append("\n\n");
                    text.append(notice.get("title").getAsString()).append("\n").append(notice.get("content").getAsString());
                }
                App.post(() -> {
                    // Checked on the main thread because the activity may have finished while the
                    // request ran.
                    if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("公告").setMessage(text).setPositiveButton("知道了", null).show();
                });
            } catch (Exception ignored) {
            }
        });
    }
}
