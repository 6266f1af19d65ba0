/*
 * Models an episode as a name and URL pair, and parses a play-url string into an ordered list of
 * them. Equality uses both fields, so two episodes with the same name but different URLs are not
 * equal.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Episode {

    private final String name;
    private final String url;

    public Episode(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /** "name$url#name$url" of the first play source ("$$$" parts the sources). */
    public static List<Episode> parse(String playUrl) {
        List<Episode> episodes = new ArrayList<>();
        // Null or empty input gives an empty, mutable list.
        if (TextUtils.isEmpty(playUrl)) return episodes;
        // Only the text before the first "$$$" is read; for example "A$u1#B$u2$$$C$u3" yields A
        // with u1 and B with u2.
        for (String part : playUrl.split("\\$\\$\\$")[0].split("#")) {
            // A limit of 2 keeps any later "$" inside the URL.
            String[] split = part.split("\\$", 2);
            // A part without "$" is named by its 1-based position in the list so far, so "x#y"
            // gives "1" with x and "2" with y; empty parts are skipped.
            if (split.length == 2) episodes.add(new Episode(split[0], split[1]));
            else if (!part.isEmpty()) episodes.add(new Episode(String.valueOf(episodes.size() + 1), part));
        }
        return episodes;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Episode && Objects.equals(name, ((Episode) o).name) && Objects.equals(url, ((Episode) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}
