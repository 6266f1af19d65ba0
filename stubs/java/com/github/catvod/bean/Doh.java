/*
 * Replacement for catvod's Doh bean (not served): a DNS-over-HTTPS server read from
 * {name, url, ips} JSON.
 */
package com.github.catvod.bean;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

public class Doh {

    private String name;
    private String url;
    private List<String> ips;

    public static Doh objectFrom(String json) {
        try {
            Doh doh = new Gson().fromJson(json, Doh.class);
            return doh == null ? new Doh() : doh;
        } catch (Exception e) {
            return new Doh();
        }
    }

    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public String getUrl() {
        return TextUtils.isEmpty(url) ? "" : url;
    }

    public List<String> getIps() {
        return ips == null ? Collections.emptyList() : ips;
    }
}
