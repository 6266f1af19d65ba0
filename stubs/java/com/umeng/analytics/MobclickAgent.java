/*
 * Stand-in for Umeng's MobclickAgent (not served, an outside service): keeps the events in memory
 * and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    public enum PageMode {AUTO, MANUAL}

    public enum EScenarioType {E_UM_NORMAL}

    /** Each event as "id" or "id {key=value}", in the order sent. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void setSessionContinueMillis(long millis) {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    /**
     * Ignored here; in Umeng this switches its crash capture on or off.
     */
    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        events.add(eventId + " " + map);
    }
}
