/*
 * Fetches the admin line's custom config in the background and keeps its data in Hawk under
 * home_config. It reports success, or the failure message, to the callback on the main thread.
 * hasConfig() tells whether a copy from an earlier load exists.
 */
package com.rensanix.android.tv.lvdou;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.impl.Callback;

import unnamed.HttpRequests;

/** The admin line's custom config (api/app/custom), kept in Hawk home_config. */
public class HawkCustom {

    private static final HawkCustom INSTANCE = new HawkCustom();

    public static HawkCustom get() {
        return INSTANCE;
    }

    public boolean hasConfig() {
        return Hawk.contains("home_config");
    }

    public void load(Callback callback) {
        App.execute(() -> {
            try {
                JsonObject reply = JsonParser.parseString(HttpRequests.string(Utils.getApi("api/app/custom"))).getAsJsonObject();
                // A code other than 1 becomes an exception carrying the server's msg, so it
                // reaches error() the same way a network failure does.
                if (reply.get("code").getAsInt() != 1) throw new Exception(reply.get("msg").getAsString());
                Hawk.put("home_config", reply.get("data").toString());
                App.post(callback::success);
            } catch (Exception e) {
                App.post(() -> callback.error(e.getMessage()));
            }
        });
    }
}
