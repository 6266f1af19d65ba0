/*
 * Gson model of a user reply: code, msg and data, with the token nested under data.userinfo; field
 * names match the JSON keys.
 */
package com.rensanix.android.tv.lvdou.bean;

import com.google.gson.Gson;

public class AdmUser {

    private int code;
    private String msg;
    private Data data;

    /** Null for a reply that is not JSON. */
    public static AdmUser objectFromData(String json) {
        try {
            return new Gson().fromJson(json, AdmUser.class);
        } catch (Exception e) {
            return null;
        }
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    /**
     * Either nested level can be null when the reply lacks it, which is why HawkUser checks each
     * before reaching the token.
     */
    public static class Data {

        private UserInfo userinfo;

        public UserInfo getUserinfo() {
            return userinfo;
        }
    }

    public static class UserInfo {

        private int id;
        private String token;

        public int getId() {
            return id;
        }

        public String getToken() {
            return token;
        }
    }
}
