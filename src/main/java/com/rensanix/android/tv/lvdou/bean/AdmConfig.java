/*
 * Gson model of the admin config; objectFrom() maps the stored JSON, and field names match the
 * JSON keys.
 */
package com.rensanix.android.tv.lvdou.bean;

import com.google.gson.Gson;

/** The admin line's api/app/config data. */
public class AdmConfig {

    private AppConfig app_config;

    /**
     * Malformed JSON gives null instead of throwing, so callers such as HawkAdm check for null
     * before reading app_config.
     */
    public static AdmConfig objectFrom(String json) {
        try {
            return new Gson().fromJson(json, AdmConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    public AppConfig getApp_config() {
        return app_config;
    }

    /**
     * Any of these strings is null when the JSON lacks its key.
     */
    public static class AppConfig {

        private String splash;
        private String splashsound;
        private String auto_register;

        public String getSplash() {
            return splash;
        }

        public String getSplashsound() {
            return splashsound;
        }

        public String getAuto_register() {
            return auto_register;
        }
    }
}
