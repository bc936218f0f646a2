package com.fenvanor.ai.Class;

/**
 * A finished focus session, start and end in epoch milliseconds.
 */
public class SessionResult {
    public final long startTime;
    public final long endTime;

    public SessionResult(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
