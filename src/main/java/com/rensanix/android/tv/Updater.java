/*
 * Checks for a newer release and offers it. release() builds the address of release.json from the
 * download entry of the app info. start() fetches that file on a background thread and compares
 * its version_code with the installed package's. When the release is newer, it posts a dialog to
 * the main thread whose update button opens the release's url in a viewer. A failing fetch or
 * parse ends quietly with no dialog.
 */
package com.rensanix.android.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import unnamed.HttpRequests;

/** Offers a newer release: release.json under the app info's download address. */
public class Updater {

    private static final Updater INSTANCE = new Updater();
    /**
     * Empty when the app info has no download entry, which makes start() return at once.
     */
    private String url;

    public static Updater get() {
        return INSTANCE;
    }

    /** Picks the release channel. */
    public Updater release() {
        JsonObject info = JsonParser.parseString(App.getAppInfo()).getAsJsonObject();
        String base = info.has("download") ? info.get("download").getAsString() : "";
        // A base of x/app becomes x/app/release.json, and a base already ending in "/" gets no
        // second slash.
        url = base.isEmpty() ? "" : (base.endsWith("/") ? base : base + "/") + "release.json";
        return this;
    }

    public void start(Activity activity) {
        if (url.isEmpty()) return;
        // Copied to a local so the background task uses the address chosen now, even if release()
        // sets the field again later.
        String channel = url;
        App.execute(() -> {
            try {
                JsonObject release = JsonParser.parseString(HttpRequests.string(channel)).getAsJsonObject();
                int installed = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0).versionCode;
                // Only a strictly higher version code goes on; an equal code means the installed
                // build is already current.
                if (release.get("version_code").getAsInt() <= installed) return;
                String apk = release.get("url").getAsString();
                App.post(() -> new AlertDialog.Builder(activity).setTitle("发现新版本 " + release.get("version_name").getAsString())
                        .setMessage(release.has("desc") ? release.get("desc").getAsString() : "")
                        .setPositiveButton("立即更新", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))))
                        .setNegativeButton("稍后", null).show());
            } catch (Exception ignored) {
            }
        });
    }
}
