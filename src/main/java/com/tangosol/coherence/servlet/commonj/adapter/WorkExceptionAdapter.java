package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.WorkException;

/**
 * Adapts a commonj.work.WorkException to the WorkException type, keeping its
 * message and cause.
 */
public class WorkExceptionAdapter extends WorkException
    {
    private static final long serialVersionUID = 1L;

    public WorkExceptionAdapter(commonj.work.WorkException e)
        {
        super(e.getMessage(), e.getCause());
        }
    }
