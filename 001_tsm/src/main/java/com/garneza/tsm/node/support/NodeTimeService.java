/*
 * Tracks the local clock's offset from a reference time set by revise; getNodeTime and adjust
 * subtract it. For example, local 1000 and sync 900 give an offset of 100.
 */
package com.garneza.tsm.node.support;

public class NodeTimeService {

    private long diff = 0;

    public final long getNodeTime() {
        return System.currentTimeMillis() - diff;
    }

    public final void revise(long syncTime) {
        this.diff = System.currentTimeMillis() - syncTime;
    }

    public final long adjust(long time) {
        return time - diff;
    }

}
