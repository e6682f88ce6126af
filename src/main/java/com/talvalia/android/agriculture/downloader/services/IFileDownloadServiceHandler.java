/*
 * Declares handler methods that match a Service's start, bind and destroy callbacks.
 */
package com.talvalia.android.agriculture.downloader.services;

import android.content.Intent;
import android.os.IBinder;

interface IFileDownloadServiceHandler {
    void onStartCommand(Intent intent, int flags, int startId);
    IBinder onBind(Intent intent);
    void onDestroy();
}
