/*
 * Runs each download started through the service on a thread from a cached pool. It streams the
 * HTTP body into the target file with OkHttp and reports through MessageSnapshotFlow: one progress
 * snapshot per chunk written, then one completed or error snapshot. The id taken from the start
 * intent tags every snapshot, so FileDownloader can route it to its receiver. onDestroy calls
 * shutdownNow, which interrupts the pool's running threads.
 */
package com.talvalia.android.agriculture.downloader.services;

import android.content.Intent;
import android.os.IBinder;

import com.talvalia.android.agriculture.downloader.message.MessageSnapshot;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshotFlow;
import com.talvalia.android.agriculture.downloader.stream.FileDownloadOutputStream;
import com.talvalia.android.agriculture.downloader.stream.FileDownloadRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads each started URL on its own thread and sends the download's snapshots into
 * {@link MessageSnapshotFlow}
 */
class FileDownloadServiceHandler implements IFileDownloadServiceHandler {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to 0 when the extra is missing. FileDownloader's ids start at 1.
        final int id = intent.getIntExtra(FileDownloadService.EXTRA_ID, 0);
        final String url = intent.getStringExtra(FileDownloadService.EXTRA_URL);
        final String path = intent.getStringExtra(FileDownloadService.EXTRA_PATH);
        // The download runs on a pool thread, off the main thread where the service's callbacks
        // arrive.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, url, path);
            }
        });
    }

    // downloads are started, not bound
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
    }

    private void download(int id, String url, String path) {
        MessageSnapshotFlow flow = MessageSnapshotFlow.getImpl();
        long sofar = 0;
        // -1 means the length is unknown. An error raised before a response arrives reports this
        // value.
        long total = -1;
        // try-with-resources closes the response, and with it the body stream, on every path out
        // of this block.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            total = response.body().contentLength();
            FileDownloadOutputStream output = new FileDownloadRandomAccessFile(new File(path));
            try {
                // An unknown length (-1) becomes 0, which cuts the file to empty. A known length
                // sets the file to its final size before the first write, for example 5000 bytes,
                // and also cuts down a longer leftover file.
                output.setLength(Math.max(total, 0));
                // Writing starts at the beginning of the file and overwrites any earlier content.
                output.seek(0);
                InputStream input = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    sofar += count;
                    // One snapshot is sent per read. With the 8192-byte buffer, a 20000-byte body
                    // gives at least three snapshots, for example 8192, 16384 and 20000.
                    flow.inflow(new MessageSnapshot(id, sofar, total));
                }
                // Forces the bytes to the device before the completed snapshot tells the receiver
                // that the file is ready.
                output.sync();
            } finally {
                output.close();
            }
            // Reports sofar, the bytes actually read. CompletedSnapshot uses it as both the so-far
            // count and the total.
            flow.inflow(new MessageSnapshot.CompletedSnapshot(id, sofar));
        } catch (IOException | IllegalAccessException e) {
            e.printStackTrace();
            // The error snapshot carries the bytes written so far and the total known at that
            // point.
            flow.inflow(new MessageSnapshot.ErrorSnapshot(id, sofar, total));
        }
    }
}
