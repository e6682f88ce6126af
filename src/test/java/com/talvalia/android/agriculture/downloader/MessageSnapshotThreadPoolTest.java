/*
 * Tests MessageSnapshotThreadPool with three threads and two downloads, ids 0 and 1. The test
 * submits 2000 snapshots per download, interleaved, with sofar rising from 0. The pool may work on
 * the two downloads side by side, but each download's snapshots must arrive in the order they were
 * submitted. The receiving lists are synchronized because the callback runs on pool threads.
 */
package com.talvalia.android.agriculture.downloader;

import static org.junit.Assert.assertEquals;

import com.talvalia.android.agriculture.downloader.message.MessageSnapshot;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshotThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageSnapshotThreadPoolTest {

    @Test
    public void eachDownloadsSnapshotsArriveInOrder() throws Exception {
        int count = 2000;
        List<List<Long>> received = List.of(Collections.synchronizedList(new ArrayList<>()),
                Collections.synchronizedList(new ArrayList<>()));
        CountDownLatch done = new CountDownLatch(2 * count);
        MessageSnapshotThreadPool pool = new MessageSnapshotThreadPool(3, snapshot -> {
            // The id serves as the list index, so only ids 0 and 1 fit.
            received.get(snapshot.getId()).add(snapshot.getSofarBytes());
            done.countDown();
        });
        for (long sofar = 0; sofar < count; sofar++) {
            pool.execute(new MessageSnapshot(0, sofar, count));
            pool.execute(new MessageSnapshot(1, sofar, count));
        }
        // If time runs out, await just returns after 5 seconds and the size check below fails.
        done.await(5, TimeUnit.SECONDS);
        for (List<Long> download : received) {
            List<Long> sorted = new ArrayList<>(download);
            Collections.sort(sorted);
            assertEquals(count, download.size());
            // Because sofar was submitted in ascending order, matching the sorted copy proves the
            // order was kept.
            assertEquals(sorted, download);
        }
    }
}
