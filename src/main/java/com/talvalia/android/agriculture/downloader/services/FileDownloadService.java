/*
 * The Android service that runs downloads. It creates its handler in onCreate and passes each
 * lifecycle call through to it.
 */
package com.talvalia.android.agriculture.downloader.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The downloader's service: hands its calls to an {@link IFileDownloadServiceHandler}
 */
public class FileDownloadService extends Service {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PATH = "path";

    /**
     * Created in onCreate, which Android runs before any onStartCommand or onBind, so those calls
     * find it set.
     */
    private IFileDownloadServiceHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new FileDownloadServiceHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.onStartCommand(intent, flags, startId);
        // Not sticky, so if the process is killed the service is not restarted with a null intent
        // and any running download is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return handler.onBind(intent);
    }

    @Override
    public void onDestroy() {
        handler.onDestroy();
        super.onDestroy();
    }
}
