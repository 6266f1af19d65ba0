/*
 * Reads and writes the proxy and DoH settings as strings in Hawk storage. Each getter returns an
 * empty string when nothing has been saved.
 */
package unnamed;

import com.orhanobut.hawk.Hawk;

public class NetConfig {

    public static String getProxy() {
        return Hawk.get("proxy", "");
    }

    public static void setProxy(String proxy) {
        Hawk.put("proxy", proxy);
    }

    /** DNS-over-HTTPS server as {name, url, ips} JSON. */
    public static String getDoh() {
        return Hawk.get("doh", "");
    }

    public static void setDoh(String doh) {
        Hawk.put("doh", doh);
    }
}
