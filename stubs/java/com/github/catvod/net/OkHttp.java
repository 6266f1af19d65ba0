/*
 * Replacement for catvod's OkHttp holder (not served): one shared OkHttpClient, rebuilt when the
 * proxy or the DNS-over-HTTPS server changes.
 */
package com.github.catvod.net;

import android.text.TextUtils;

import com.github.catvod.bean.Doh;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class OkHttp {

    private static final OkHttp INSTANCE = new OkHttp();

    private Proxy proxy = Proxy.NO_PROXY;
    private Dns dns = Dns.SYSTEM;
    private OkHttpClient client;

    public static OkHttp get() {
        return INSTANCE;
    }

    public static OkHttpClient client() {
        return get().build();
    }

    private synchronized OkHttpClient build() {
        if (client == null) client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).proxy(proxy).dns(dns).build();
        return client;
    }

    /** An http:// or socks:// URL (host and port); empty means a direct connection. */
    public synchronized void setProxy(String url) {
        proxy = Proxy.NO_PROXY;
        if (!TextUtils.isEmpty(url)) {
            URI uri = URI.create(url);
            Proxy.Type type = uri.getScheme() != null && uri.getScheme().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            proxy = new Proxy(type, InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort()));
        }
        client = null;
    }

    /** A Doh with an empty url means the system's DNS. */
    public synchronized void setDoh(Doh doh) {
        dns = Dns.SYSTEM;
        if (doh != null && !doh.getUrl().isEmpty()) {
            List<InetAddress> hosts = new ArrayList<>();
            for (String ip : doh.getIps()) {
                try {
                    hosts.add(InetAddress.getByName(ip));
                } catch (Exception ignored) {
                }
            }
            dns = new DnsOverHttps.Builder().client(new OkHttpClient()).url(HttpUrl.get(doh.getUrl())).bootstrapDnsHosts(hosts.isEmpty() ? null : hosts).build();
        }
        client = null;
    }
}
