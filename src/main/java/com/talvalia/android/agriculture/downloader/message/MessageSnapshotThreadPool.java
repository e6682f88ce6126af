package com.talvalia.android.agriculture.downloader.message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands snapshots to a receiver on its threads; each download's snapshots go to one thread, so they
 * arrive in order
 */
public class MessageSnapshotThreadPool {

    private final ExecutorService[] executors;
    private final MessageSnapshotFlow.MessageReceiver receiver;

    public MessageSnapshotThreadPool(int poolCount, MessageSnapshotFlow.MessageReceiver receiver) {
        this.receiver = receiver;
        executors = new ExecutorService[poolCount];
        for (int i = 0; i < poolCount; i++) {
            executors[i] = Executors.newSingleThreadExecutor();
        }
    }

    public void execute(final MessageSnapshot snapshot) {
        executors[Math.abs(snapshot.getId() % executors.length)].execute(new Runnable() {
            @Override
            public void run() {
                receiver.receive(snapshot);
            }
        });
    }
}
