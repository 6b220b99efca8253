package com.alsadex.common.tasks;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A queued background job of an event, run by UploadTaskService off the main thread.
 * internalExecute returns the task's result code (1 is success; the task documents the others).
 */
public abstract class GETask {

    @JsonProperty("eventId")
    private long mEventId;

    /** Whether a run that failed puts the task back in the queue for the next start. */
    @JsonProperty("retry")
    private boolean mRetry;

    public GETask() {
    }

    public GETask(long eventId, boolean retry) {
        mEventId = eventId;
        mRetry = retry;
    }

    /** @return the task's event, 0 when it has none. */
    public long getEventId() {
        return mEventId;
    }

    boolean getRetry() {
        return mRetry;
    }

    protected abstract int internalExecute(Context context);
}
