package com.talvalia.android.agriculture.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talvalia.android.agriculture.downloader.message.IFlowDirectly;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshot;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshotFlow;
import com.talvalia.android.agriculture.downloader.services.FileDownloadService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts downloads in the downloader's service and hands each download's snapshots to its receiver
 * on the main thread
 */
public class FileDownloader {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    // used on the main thread only
    private static final Map<Integer, MessageSnapshotFlow.MessageReceiver> RECEIVERS =
            new HashMap<Integer, MessageSnapshotFlow.MessageReceiver>();
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
        final Handler main = new Handler(Looper.getMainLooper());
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotFlow.MessageReceiver() {
            @Override
            public void receive(final MessageSnapshot snapshot) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // a final snapshot ends the download: later progress reports are dropped
                        MessageSnapshotFlow.MessageReceiver receiver = snapshot instanceof IFlowDirectly
                                ? RECEIVERS.remove(snapshot.getId()) : RECEIVERS.get(snapshot.getId());
                        if (receiver != null) {
                            receiver.receive(snapshot);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads url into the file at path; call on the main thread
     */
    public static void start(String url, String path, MessageSnapshotFlow.MessageReceiver receiver) {
        int id = NEXT_ID.getAndIncrement();
        RECEIVERS.put(id, receiver);
        sContext.startService(new Intent(sContext, FileDownloadService.class)
                .putExtra(FileDownloadService.EXTRA_ID, id)
                .putExtra(FileDownloadService.EXTRA_URL, url)
                .putExtra(FileDownloadService.EXTRA_PATH, path));
    }
}
