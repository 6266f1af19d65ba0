/*
 * Runs one embedded NanoHTTPD server on port 9978. init creates and starts it, and release stops
 * it. Both methods are synchronized, so they cannot interleave.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/** The local push server: GET /push?url=... posts that url as a PUSH ServerEvent. */
public class ServiceManager {

    public static final int PORT = 9978;
    private static final ServiceManager INSTANCE = new ServiceManager();
    private NanoHTTPD server;

    public static ServiceManager get() {
        return INSTANCE;
    }

    public synchronized void init() {
        // If a server is already running, init does nothing, so calling it twice still starts only
        // one server.
        if (server != null) return;
        server = new NanoHTTPD(PORT) {
            @Override
            public Response serve(IHTTPSession session) {
                // Only the first url value is posted, so /push?url=a&url=b posts a.
                List<String> url = session.getParameters().get("url");
                // Any other path, or a missing or empty url parameter, gets a 404.
                if (!"/push".equals(session.getUri()) || url == null || url.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
                EventBus.getDefault().post(new ServerEvent(ServerEvent.ServerEventType.PUSH, url.get(0)));
                return newFixedLengthResponse("OK");
            }
        };
        try {
            // The second argument runs the listener thread as a daemon.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            // If the port cannot be bound, the field is cleared so a later init can try again.
            server = null;
        }
    }

    public synchronized void release() {
        if (server != null) server.stop();
        server = null;
    }
}
