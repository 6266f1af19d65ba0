/*
 * Finds a working admin line and stores its config. load() builds the candidate list, then tries
 * each line's api/app/config in order on a background thread. The first line that replies with
 * code 1 is saved as adm_url with its data as site_config, and its splash, if set, goes to the
 * resource loader. Progress messages, success and failure reach the callback on the main thread,
 * and getSiteConfig() reads the stored config back.
 */
package com.rensanix.android.tv.lvdou;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.lvdou.bean.AdmConfig;
import com.rensanix.android.tv.lvdou.impl.AdmCallback;

import java.util.ArrayList;
import java.util.List;

import unnamed.HttpRequests;
import unnamed.ResourceLoader;

/** Chooses the admin line and loads its config. */
public class HawkAdm {

    private static final HawkAdm INSTANCE = new HawkAdm();

    public static HawkAdm get() {
        return INSTANCE;
    }

    public static AdmConfig getSiteConfig() {
        return AdmConfig.objectFrom(Hawk.get("site_config", ""));
    }

    /** The saved line, else the candidates of Hawk app_urls, else those of the app info's api. */
    private List<String> getLines() {
        // Once a line is saved it is the only candidate; app_urls and the app info are read only
        // while adm_url is empty.
        String saved = Hawk.get("adm_url", "");
        String urls = !saved.isEmpty() ? saved : Hawk.get("app_urls", "");
        if (urls.isEmpty()) {
            JsonObject info = JsonParser.parseString(App.getAppInfo()).getAsJsonObject();
            urls = info.has("api") ? info.get("api").getAsString() : "";
        }
        List<String> lines = new ArrayList<>();
        // Entries are comma separated, blanks are dropped and each gets a trailing slash, so " a/
        // , ,b " yields a/ and b/.
        for (String line : urls.split(",")) {
            line = line.trim();
            if (!line.isEmpty()) lines.add(line.endsWith("/") ? line : line + "/");
        }
        return lines;
    }

    public void load(AdmCallback callback) {
        // Sent on the caller's thread, before the background work starts.
        callback.message("正在选择线路");
        App.execute(() -> {
            List<String> lines = getLines();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Lines are numbered from 1 in the messages, and the copy gives the posted lambda
                // an effectively final value.
                int index = i + 1;
                App.post(() -> callback.message("正在连接线路" + index));
                try {
                    JsonObject reply = JsonParser.parseString(HttpRequests.string(line + "api/app/config")).getAsJsonObject();
                    // A reply with another code, like a network error or bad JSON caught below,
                    // moves on to the next line.
                    if (reply.get("code").getAsInt() != 1) continue;
                    String config = reply.get("data").toString();
                    // Saved before success is posted, so code run from success() already builds
                    // its API addresses on this line.
                    Hawk.put("adm_url", line);
                    Hawk.put("site_config", config);
                    AdmConfig adm = AdmConfig.objectFrom(config);
                    if (adm != null && adm.getApp_config() != null && !TextUtils.isEmpty(adm.getApp_config().getSplash())) {
                        ResourceLoader.get().saveSplash(adm.getApp_config().getSplash());
                    }
                    App.post(callback::success);
                    return;
                } catch (Exception ignored) {
                }
            }
            // Reached only when no line succeeded; an empty candidate list and lines that all
            // failed get different messages.
            App.post(() -> callback.error(lines.isEmpty() ? "没有可用的线路" : "线路连接失败，请检查网络"));
        });
    }
}
