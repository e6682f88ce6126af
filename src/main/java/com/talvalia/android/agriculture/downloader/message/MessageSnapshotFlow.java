/*
 * Routes download message snapshots from one shared instance to a single receiver. Snapshots that
 * implement IFlowDirectly are delivered at once on the calling thread, and all others go to a
 * MessageSnapshotThreadPool that forwards them to the same receiver. Until setReceiver is given a
 * non-null receiver, inflow drops every snapshot.
 */
package com.talvalia.android.agriculture.downloader.message;

public class MessageSnapshotFlow {

    private volatile MessageReceiver receiver;

    public interface MessageReceiver {
        void receive(MessageSnapshot snapshot);
    }

    private volatile MessageSnapshotThreadPool flowThreadPool;

    public static final class HolderClass {
        /**
         * Created once, when HolderClass is first loaded by the first getImpl call.
         */
        private final static MessageSnapshotFlow INSTANCE = new MessageSnapshotFlow();
    }

    public static MessageSnapshotFlow getImpl() {
        return HolderClass.INSTANCE;
    }

    public void setReceiver(final MessageReceiver receiver) {
        this.receiver = receiver;
        if (receiver == null) {
            this.flowThreadPool = null;
        } else {
            // Each non-null receiver gets a new pool, so pooled snapshots reach the current
            // receiver, and a null receiver removes the pool.
            this.flowThreadPool = new MessageSnapshotThreadPool(5, receiver);
        }
    }

    public void inflow(MessageSnapshot snapshot) {
        if (snapshot instanceof IFlowDirectly) {
            if (this.receiver != null) {
                this.receiver.receive(snapshot);
            }
        } else {
            if (this.flowThreadPool != null) {
                this.flowThreadPool.execute(snapshot);
            }
        }
    }

}
