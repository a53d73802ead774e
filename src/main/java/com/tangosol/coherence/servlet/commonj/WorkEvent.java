package com.tangosol.coherence.servlet.commonj;

public interface WorkEvent
    {
    /**
     * getType returns one of these codes, the same as commonj.work.WorkEvent's. The adapter passes
     * the wrapped event's code through without mapping it.
     */
    final static int WORK_ACCEPTED = 0x1;
    final static int WORK_COMPLETED = 0x4;
    final static int WORK_REJECTED = 0x2;
    final static int WORK_STARTED = 0x3;

    public WorkException getException();

    public int getType();

    public WorkItem getWorkItem();
    }
