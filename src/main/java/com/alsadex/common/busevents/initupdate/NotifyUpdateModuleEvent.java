package com.alsadex.common.busevents.initupdate;

/** Posted while an update parses a module: the event, the module's name and a flag. */
public class NotifyUpdateModuleEvent {

    private final long mEventId;
    private final String mModuleName;
    private final boolean mFlag;

    public NotifyUpdateModuleEvent(long eventId, String moduleName, boolean flag) {
        mEventId = eventId;
        mModuleName = moduleName;
        mFlag = flag;
    }
}
