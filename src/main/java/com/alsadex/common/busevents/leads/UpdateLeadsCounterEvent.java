package com.alsadex.common.busevents.leads;

/**
 * Listener told when the number of leads may have changed, so the leads counter is redrawn.
 */
public interface UpdateLeadsCounterEvent {
    void onUpdateLeadsCounter();
}
