package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.Work;

/**
 * Adapts a Work to the commonj.work.Work interface.
 */
public class WorkAdapter implements commonj.work.Work
    {
    public WorkAdapter(Work work)
        {
        mWork = work;
        }

    @Override
    public void run()
        {
        mWork.run();
        }

    @Override
    public boolean isDaemon()
        {
        return mWork.isDaemon();
        }

    @Override
    public void release()
        {
        // The adapted Work has no release, so there is nothing to do.
        }

    private final Work mWork;
    }
