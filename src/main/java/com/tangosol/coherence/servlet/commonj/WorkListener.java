/*
 * Callbacks for each stage of a scheduled work's lifecycle, each receiving that stage's event.
 */
package com.tangosol.coherence.servlet.commonj;

import java.util.EventListener;

public interface WorkListener extends EventListener
    {
    public void workAccepted(WorkEvent we);

    public void workCompleted(WorkEvent we);

    public void workRejected(WorkEvent we);

    public void workStarted(WorkEvent we);
    }
