/*
 * Schedules Work, optionally with a WorkListener for its events, and returns a WorkItem; shutdown
 * takes a timeout.
 */
package com.tangosol.coherence.servlet.commonj;

public interface WorkManager
    {
    static final long IMMEDIATE = 0;
    static final long INDEFINITE = Long.MAX_VALUE;

    public WorkItem schedule(Work work)
            throws WorkException, IllegalArgumentException;

    public WorkItem schedule(Work work, WorkListener wl)
            throws WorkException, IllegalArgumentException;

    /**
     * WorkManagerAdapter ignores the timeout and always returns true.
     */
    public boolean shutdown(long timeout);
    }
