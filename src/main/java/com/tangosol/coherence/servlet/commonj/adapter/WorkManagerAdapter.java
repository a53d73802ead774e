package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;
import com.tangosol.coherence.servlet.commonj.WorkListener;
import com.tangosol.coherence.servlet.commonj.WorkManager;

/**
 * Adapts a commonj.work.WorkManager to the WorkManager interface.
 */
public class WorkManagerAdapter implements WorkManager
    {
    private commonj.work.WorkManager mWorkManager;

    public WorkManagerAdapter(commonj.work.WorkManager workManager)
        {
        mWorkManager = workManager;
        }

    @Override
    public WorkItem schedule(Work work)
            throws WorkException, IllegalArgumentException
        {
        try
            {
            // The work is wrapped so the commonj manager can run it. The commonj item returned is
            // handed to an adapter that discards it.
            return new WorkItemAdapter(mWorkManager.schedule(new WorkAdapter(work)));
            }
        catch (RuntimeException e)
            {
            throw e;
            }
        catch (Exception e)
            {
            // A container's manager may throw a commonj WorkException, though the commonj API on
            // the classpath does not declare it; any such checked exception is converted here.
            // Only the message and cause are copied; the commonj exception itself is not chained
            // as the cause.
            throw new WorkException(e.getMessage(), e.getCause());
            }
        }

    @Override
    public WorkItem schedule(Work work, WorkListener wl)
            throws WorkException, IllegalArgumentException
        {
        try
            {
            // Both the work and the listener are wrapped before scheduling. Failures are converted
            // the same way as above.
            return new WorkItemAdapter(mWorkManager.schedule(new WorkAdapter(work), new WorkListenerAdapter(wl)));
            }
        catch (RuntimeException e)
            {
            throw e;
            }
        catch (Exception e)
            {
            throw new WorkException(e.getMessage(), e.getCause());
            }
        }

    @Override
    public boolean shutdown(long timeout)
        {
        // The wrapped manager is not consulted, and the result is true whatever the timeout.
        return true;
        }
    }
