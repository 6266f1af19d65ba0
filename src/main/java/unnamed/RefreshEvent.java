/*
 * Posts an event on the default EventBus to tell subscribers that config-based data changed
 * (CONFIG) or should be cleared (CLEAR). The static helpers build the event and post it.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

public class RefreshEvent {

    public enum RefreshEventType {CLEAR, CONFIG}

    private final RefreshEventType type;

    public RefreshEvent(RefreshEventType type) {
        this.type = type;
    }

    public RefreshEventType getType() {
        return type;
    }

    public static void notifyChanged() {
        EventBus.getDefault().post(new RefreshEvent(RefreshEventType.CONFIG));
    }

    public static void clear() {
        EventBus.getDefault().post(new RefreshEvent(RefreshEventType.CLEAR));
    }
}
