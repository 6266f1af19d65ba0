package unnamed;

import com.github.catvod.net.OkHttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequests {

    /**
     * This uses the shared OkHttp client; the caller executes or enqueues the returned call.
     */
    public static Call newCall(String url, Headers headers) {
        return OkHttp.client().newCall(new Request.Builder().url(url).headers(headers).build());
    }

    /** The body of a GET, on the calling thread; an HTTP error status throws. */
    public static String string(String url) throws IOException {
        try (Response response = newCall(url, Headers.of()).execute()) {
            // A non-2xx status throws with the code, for example "HTTP 404".
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }
}
