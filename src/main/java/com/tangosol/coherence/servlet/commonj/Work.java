/*
 * Work to be scheduled: run() is its body, plus a daemon flag.
 */
package com.tangosol.coherence.servlet.commonj;

public interface Work extends Runnable
    {
    public boolean isDaemon();
    }
