/*
 * An immutable report of one download's state, sent from the downloading thread to the
 * downloader's receiver. A plain snapshot reports progress. The two subclasses mark the end of a
 * download and implement IFlowDirectly, which FileDownloader treats as the signal to remove the
 * download's receiver once it has been delivered.
 */
package com.talvalia.android.agriculture.downloader.message;

/**
 * One report of a download: its id, its state, and the bytes so far and in all (-1 when unknown)
 */
public class MessageSnapshot {

    /**
     * Progress is positive and the two final states are negative.
     */
    public static final byte PROGRESS = 3;
    public static final byte COMPLETED = -3;
    public static final byte ERROR = -1;

    private final int id;
    private final byte status;
    private final long sofarBytes;
    private final long totalBytes;

    public MessageSnapshot(int id, long sofarBytes, long totalBytes) {
        this(id, PROGRESS, sofarBytes, totalBytes);
    }

    /**
     * Package-private, so outside code can create statuses only through the public progress
     * constructor and the two subclasses.
     */
    MessageSnapshot(int id, byte status, long sofarBytes, long totalBytes) {
        this.id = id;
        this.status = status;
        this.sofarBytes = sofarBytes;
        this.totalBytes = totalBytes;
    }

    public int getId() {
        return id;
    }

    public byte getStatus() {
        return status;
    }

    public long getSofarBytes() {
        return sofarBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public static class CompletedSnapshot extends MessageSnapshot implements IFlowDirectly {
        public CompletedSnapshot(int id, long totalBytes) {
            // A completed download reports totalBytes as both the so-far count and the total, so
            // so-far*100/total gives 100.
            super(id, COMPLETED, totalBytes, totalBytes);
        }
    }

    public static class ErrorSnapshot extends MessageSnapshot implements IFlowDirectly {
        public ErrorSnapshot(int id, long sofarBytes, long totalBytes) {
            super(id, ERROR, sofarBytes, totalBytes);
        }
    }
}
