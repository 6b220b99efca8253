package com.alsadex.common.tasks;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

import timber.log.Timber;

/**
 * The queue of background tasks, shared by the app and emptied by UploadTaskService.
 */
public class TasksManager {

    private static TasksManager sInstance;

    private final LinkedList<GETask> mTasks = new LinkedList<>();

    public static synchronized TasksManager getInstance() {
        if (sInstance == null) {
            sInstance = new TasksManager();
        }
        return sInstance;
    }

    /**
     * Puts the task at the head of the queue, dropping queued tasks that are the same: same class
     * and same event.
     */
    public synchronized void addFirstAndRemoveSame(GETask task) {
        Iterator<GETask> it = mTasks.iterator();
        while (it.hasNext()) {
            GETask queued = it.next();
            if (queued.getClass() == task.getClass() && queued.getEventId() == task.getEventId()) {
                it.remove();
            }
        }
        mTasks.addFirst(task);
    }

    private synchronized GETask poll() {
        return mTasks.poll();
    }

    /**
     * Runs the queued tasks in order, on the caller's thread (they do network and database work).
     * A task that throws is logged and the next one runs.
     */
    public void runQueue(Context context) {
        GETask task;
        while ((task = poll()) != null) {
            try {
                Timber.d("Task %s gave %d", task, task.internalExecute(context));
            } catch (RuntimeException e) {
                Timber.e(e, "Task %s failed", task);
            }
        }
    }
}
