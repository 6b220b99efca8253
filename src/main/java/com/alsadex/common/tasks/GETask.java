package com.alsadex.common.tasks;

import android.content.Context;

/**
 * A queued background job of an event, run by UploadTaskService off the main thread.
 * internalExecute returns the task's result code (1 is success; the task documents the others).
 */
public abstract class GETask {

    private long mEventId;

    public GETask() {
    }

    /** The flag is given by the task (LeadsLicenceTask passes false); nothing here depends on it. */
    public GETask(long eventId, boolean flag) {
        mEventId = eventId;
    }

    /** @return the task's event, 0 when it has none. */
    public long getEventId() {
        return mEventId;
    }

    protected abstract int internalExecute(Context context);
}
