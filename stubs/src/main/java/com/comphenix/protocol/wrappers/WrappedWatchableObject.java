// Stand-in for ProtocolLib's WrappedWatchableObject: a metadata value set on a WrappedDataWatcher.
package com.comphenix.protocol.wrappers;

/**
 * Holds only the watcher object and value, with no game handle behind them as ProtocolLib's
 * wrapper has.
 */
public class WrappedWatchableObject {

    private final WrappedDataWatcher.WrappedDataWatcherObject watcherObject;
    private final Object value;

    WrappedWatchableObject(WrappedDataWatcher.WrappedDataWatcherObject watcherObject, Object value) {
        this.watcherObject = watcherObject;
        this.value = value;
    }

    public int getIndex() {
        return watcherObject.getIndex();
    }

    public WrappedDataWatcher.WrappedDataWatcherObject getWatcherObject() {
        return watcherObject;
    }

    public Object getValue() {
        return value;
    }
}
