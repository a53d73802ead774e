/*
 * Passes events from a commonj.work.WorkListener to a WorkListener. Each of the four callbacks
 * wraps the incoming commonj.work.WorkEvent in a new WorkEventAdapter and calls the same-named
 * method on the listener given to the constructor.
 */
package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.WorkListener;

/**
 * Adapts a WorkListener to the commonj.work.WorkListener interface; each
 * event is handed on wrapped in a WorkEventAdapter.
 */
public class WorkListenerAdapter implements commonj.work.WorkListener
    {
    public WorkListenerAdapter(WorkListener wl)
        {
        mWorkListener = wl;
        }

    @Override
    public void workAccepted(commonj.work.WorkEvent we)
        {
        // A new adapter is built for each event; none is cached or shared between callbacks.
        mWorkListener.workAccepted(new WorkEventAdapter(we));
        }

    @Override
    public void workCompleted(commonj.work.WorkEvent we)
        {
        mWorkListener.workCompleted(new WorkEventAdapter(we));
        }

    @Override
    public void workRejected(commonj.work.WorkEvent we)
        {
        mWorkListener.workRejected(new WorkEventAdapter(we));
        }

    @Override
    public void workStarted(commonj.work.WorkEvent we)
        {
        mWorkListener.workStarted(new WorkEventAdapter(we));
        }

    /**
     * Set only by the constructor and read by every callback, so a null listener fails on the
     * first event.
     */
    private final WorkListener mWorkListener;
    }
