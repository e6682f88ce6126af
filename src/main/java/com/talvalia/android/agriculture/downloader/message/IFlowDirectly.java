package com.talvalia.android.agriculture.downloader.message;

/**
 * Marks snapshots that {@link MessageSnapshotFlow} hands straight to its receiver instead of
 * passing them through its thread pool.
 */
public interface IFlowDirectly {
}
