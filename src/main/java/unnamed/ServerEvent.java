/*
 * Carries a message from the local push server to EventBus subscribers: its type, which is always
 * PUSH, and the pushed string.
 */
package unnamed;

public class ServerEvent {

    public enum ServerEventType {PUSH}

    private final ServerEventType type;
    private final String data;

    public ServerEvent(ServerEventType type, String data) {
        this.type = type;
        this.data = data;
    }

    public ServerEventType getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
