/*
* Stand-in for the cluster library's internal SessionUpdateTimestamp entry
* processor: a small working replacement written from this project's callers.
*/
package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

/**
* Sets the last accessed and last flushed times of a stored session model,
* leaving its version and attributes as they are.
*/
public class SessionUpdateTimestamp
        extends AbstractProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param ldtLastAccessed  the last accessed time
    * @param ldtLastFlushed   the last flushed time
    */
    public SessionUpdateTimestamp(long ldtLastAccessed, long ldtLastFlushed)
        {
        m_ldtLastAccessed = ldtLastAccessed;
        m_ldtLastFlushed  = ldtLastFlushed;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Update the times of the stored model, if there is one.
    *
    * @param entry  the entry of the session ID
    *
    * @return null
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) entry.getValue();
            model.setLastAccessedTime(m_ldtLastAccessed);
            model.setLastFlushedTime(m_ldtLastFlushed);
            entry.setValue(model);
            }
        return null;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The last accessed time.
    */
    private long m_ldtLastAccessed;

    /**
    * The last flushed time.
    */
    private long m_ldtLastFlushed;
    }
