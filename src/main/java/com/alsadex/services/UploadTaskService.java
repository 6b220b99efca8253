/*
 * Runs TasksManager's queue off the main thread. Each start triggers onStartCommand, which starts
 * a named thread that runs the queue with this service as context and then stops the service for
 * that start.
 */
package com.alsadex.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alsadex.common.tasks.TasksManager;

/**
 * Runs the TasksManager queue on a background thread, one task after the other, then stops.
 */
public class UploadTaskService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, UploadTaskService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TasksManager.getInstance().runQueue(UploadTaskService.this);
                // stopSelf(startId) stops the service only if no later start has arrived in the
                // meantime.
                stopSelf(startId);
            }
        }, "UploadTaskService").start();
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
