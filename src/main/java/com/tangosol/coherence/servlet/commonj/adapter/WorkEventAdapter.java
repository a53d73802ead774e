/*
 * Presents a commonj work event through the local WorkEvent interface, holding the wrapped event
 * and building adapters for its exception and work item on each call.
 */
package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;

/**
 * Adapts a commonj.work.WorkEvent to the WorkEvent interface.
 */
public class WorkEventAdapter implements WorkEvent
    {
    public WorkEventAdapter(commonj.work.WorkEvent we)
        {
        mWorkEvent = we;
        }

    @Override
    public WorkException getException()
        {
        // A missing exception is returned as null rather than as an adapter around null; the event
        // is read a second time for the wrapped value.
        commonj.work.WorkException we = mWorkEvent.getException();
        if (we == null)
            {
            return null;
            }
        else
            {
            return new WorkExceptionAdapter(mWorkEvent.getException());
            }
        }

    @Override
    public int getType()
        {
        return mWorkEvent.getType();
        }

    @Override
    public WorkItem getWorkItem()
        {
        // Each call builds a new WorkItemAdapter, whose methods throw
        // UnsupportedOperationException.
        return new WorkItemAdapter(mWorkEvent.getWorkItem());
        }

    private final commonj.work.WorkEvent mWorkEvent;
    }
