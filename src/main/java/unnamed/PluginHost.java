/*
 * Holds the live channel groups parsed from an m3u playlist, and supplies the Context used as the
 * plugin context. loadLive reads the playlist from a file or over HTTP in a task given to
 * App.execute, parses it, replaces the groups map whole, and reports success or error through
 * App.post. Registry.refresh runs loadLive on the current config's live URL and posts a CONFIG
 * RefreshEvent when it succeeds. The class only ever replaces the map and never edits it, so a
 * reader sees either the old map or the new one.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.rensanix.android.tv.App;
import com.rensanix.android.tv.impl.Callback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The live channels, read from an m3u list, and the plugin context App uses in plugin mode. */
public class PluginHost {

    private static final PluginHost INSTANCE = new PluginHost();
    /**
     * Captures the quoted group-title value on an #EXTINF line.
     */
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");

    private final Registry registry = new Registry();
    /**
     * Volatile because the App.execute task writes it while other threads read it; insertion order
     * keeps the groups in playlist order.
     */
    private volatile Map<String, List<Channel>> groups = new LinkedHashMap<>();
    private Context plugin;

    public static class Channel {

        private final String name;
        private final String url;

        Channel(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /** Reloads the live list of the current config. */
    public static class Registry {

        public void refresh() {
            String url = SourceManager.get().getLiveUrl();
            // If the config has no live URL, nothing is loaded and no event is posted.
            if (TextUtils.isEmpty(url)) return;
            // Type 1 marks the SiteInfo as a live source.
            loadLive(SiteInfo.fromUrl(url, 1), new Callback() {
                @Override
                public void success() {
                    // Listeners of the CONFIG event are told only after the new groups are in
                    // place.
                    RefreshEvent.notifyChanged();
                }
            });
        }
    }

    public static PluginHost get() {
        return INSTANCE;
    }

    /**
     * Returns the same instance as get.
     */
    public static PluginHost getInstance() {
        return INSTANCE;
    }

    public Registry getRegistry() {
        return registry;
    }

    /** The app itself while no plugin is set. */
    public Context getPlugin() {
        return plugin != null ? plugin : App.get();
    }

    public Map<String, List<Channel>> getGroups() {
        return groups;
    }

    /**
     * False until a load yields at least one channel, and false again after release.
     */
    public static boolean isLiveAvailable() {
        return !INSTANCE.groups.isEmpty();
    }

    /** An http(s) URL, or "file:/" followed by a local path. */
    public static void loadLive(SiteInfo info, Callback callback) {
        App.execute(() -> {
            try {
                String url = info.getUrl();
                // Drops the six characters of "file:/" and reads the rest as a UTF-8 file; any
                // other URL goes through HttpRequests.string, which throws on an HTTP error
                // status.
                String text = url.startsWith("file:/") ? new String(Files.readAllBytes(new File(url.substring(6)).toPath()), StandardCharsets.UTF_8) : HttpRequests.string(url);
                Map<String, List<Channel>> parsed = parse(text);
                // A playlist with no channels counts as a failure, so the previous groups stay.
                if (parsed.isEmpty()) throw new Exception("直播源没有频道");
                // The map is replaced only after a parse succeeds.
                INSTANCE.groups = parsed;
                App.post(callback::success);
            } catch (Exception e) {
                // Any failure, including a read or HTTP error, reaches callback.error with the
                // exception's message.
                App.post(() -> callback.error(e.getMessage()));
            }
        });
    }

    /** "#EXTINF:-1 group-title="group",name" followed by the channel's URL. */
    static Map<String, List<Channel>> parse(String m3u) {
        Map<String, List<Channel>> result = new LinkedHashMap<>();
        // Channels whose #EXTINF line has no group-title go under this default group name.
        String group = "默认";
        String name = null;
        // Splits on both \n and \r\n line ends.
        for (String line : m3u.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                Matcher matcher = GROUP.matcher(line);
                group = matcher.find() ? matcher.group(1) : "默认";
                // The name is everything after the last comma, so a comma inside group-title does
                // not cut it short; for example '#EXTINF:-1 group-title="News",Channel 1' gives
                // group News and name Channel 1.
                name = line.substring(line.lastIndexOf(',') + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                // A URL line is kept only while an #EXTINF name is pending. Blank lines and other
                // # lines are skipped, a second URL with no new #EXTINF is dropped, and an #EXTINF
                // followed by another #EXTINF loses the first entry.
                result.computeIfAbsent(group, k -> new ArrayList<>()).add(new Channel(name, line));
                name = null;
            }
        }
        return result;
    }

    public void release() {
        // Puts in a new empty map instead of clearing the old one, so a reader still holding the
        // old map keeps its contents.
        groups = new LinkedHashMap<>();
    }
}
