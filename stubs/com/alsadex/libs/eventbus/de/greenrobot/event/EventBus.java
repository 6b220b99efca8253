package com.alsadex.libs.eventbus.de.greenrobot.event;

/**
 * Stand-in for the app's repackaged copy of greenrobot's EventBus: it hands on to the served
 * de.greenrobot:eventbus 2.4.0 (onEvent / onEventMainThread subscribers) with a default bus of
 * its own, so that the app posts and registers on one bus.
 */
public class EventBus extends de.greenrobot.event.EventBus {

    private static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }
}
