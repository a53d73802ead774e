package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;

/**
 * Adapts a commonj.work.WorkItem to the WorkItem interface; the adapted
 * item is not retained and its operations are unsupported.
 */
public class WorkItemAdapter implements WorkItem
    {
    public WorkItemAdapter(commonj.work.WorkItem workItem)
        {
        }

    @Override
    public Work getResult() throws WorkException
        {
        // Every schedule call returns this adapter, so reading a result or status from it always
        // fails.
        throw new UnsupportedOperationException("This method is not implemented.");
        }

    @Override
    public int getStatus()
        {
        throw new UnsupportedOperationException("This method is not implemented.");
        }

    }
