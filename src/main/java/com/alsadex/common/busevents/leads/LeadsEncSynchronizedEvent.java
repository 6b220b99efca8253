/*
 * Declares the callback that reports whether lead encounters were sent, together with a message.
 */
package com.alsadex.common.busevents.leads;

public interface LeadsEncSynchronizedEvent {
    void onLeadsEncSynchronized(boolean sent, String message);
}
