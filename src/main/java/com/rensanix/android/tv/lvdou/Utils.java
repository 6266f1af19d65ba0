package com.rensanix.android.tv.lvdou;

import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.hawk.Hawk;

import java.util.UUID;

public class Utils {

    private static Context context;
    /**
     * "{}" until init runs.
     */
    private static String appInfo = "{}";

    /**
     * Must run before any device-id call, which needs the context.
     */
    public static void init(Context ctx, String info) {
        context = ctx;
        appInfo = info;
    }

    /** The chosen admin line (Hawk adm_url, ending in "/") plus the API path. */
    public static String getApi(String path) {
        // Before a line is chosen, this is the bare path.
        return Hawk.get("adm_url", "") + path;
    }

    /** A page of the admin line: a relative path with or without its leading "/". */
    public static String getAdminUrl(String path) {
        return getApi(path.startsWith("/") ? path.substring(1) : path);
    }

    private static SharedPreferences devicePrefs() {
        return context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /** Creates the device id once; later calls keep it. */
    public static void ensureDeviceIdConsistency() {
        // A random UUID with dashes removed, 32 hex characters. commit writes it to disk before
        // returning.
        if (devicePrefs().getString("device_id", "").isEmpty()) devicePrefs().edit().putString("device_id", UUID.randomUUID().toString().replace("-", "")).commit();
    }

    public static String getDeviceId() {
        ensureDeviceIdConsistency();
        return devicePrefs().getString("device_id", "");
    }
}
