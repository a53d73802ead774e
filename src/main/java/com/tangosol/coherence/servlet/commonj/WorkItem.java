/*
 * Handle for scheduled work, giving its result and a status code.
 */
package com.tangosol.coherence.servlet.commonj;

public interface WorkItem
    {
    public Work getResult() throws WorkException;

    public int getStatus();
    }
