/*
 * Keeps the logged-in user as JSON in Hawk under user; the token, and with it the login state, is
 * read from that JSON on each call.
 */
package com.rensanix.android.tv.lvdou;

import android.text.TextUtils;

import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.lvdou.bean.AdmUser;

public class HawkUser {

    public static AdmUser getUser() {
        return AdmUser.objectFromData(Hawk.get("user", ""));
    }

    public static String getToken() {
        AdmUser user = getUser();
        // Any missing level gives an empty token, which checkLogin() treats as logged out.
        return user == null || user.getData() == null || user.getData().getUserinfo() == null ? "" : user.getData().getUserinfo().getToken();
    }

    public static boolean checkLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    /** Null logs out. */
    public static void saveUser(AdmUser user) {
        if (user == null) Hawk.delete("user");
        else Hawk.put("user", App.gson().toJson(user));
    }
}
