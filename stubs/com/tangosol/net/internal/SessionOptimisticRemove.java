/*
* Stand-in for the cluster library's internal SessionOptimisticRemove entry
* processor: a small working replacement written from this project's callers.
*/
package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

/**
* Removes a session model when the stored model has the given version.
*/
public class SessionOptimisticRemove
        extends AbstractProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param nVersion  the version the stored model must have
    */
    public SessionOptimisticRemove(int nVersion)
        {
        m_nVersion = nVersion;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Remove the model.
    *
    * @param entry  the entry of the session ID
    *
    * @return the version removed, 0 if the entry is absent, or the stored
    *         version negated on a version mismatch
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (!entry.isPresent())
            {
            return Integer.valueOf(0);
            }

        int nVersionCur = ((AbstractHttpSessionModel) entry.getValue()).getVersion();
        if (nVersionCur != m_nVersion)
            {
            return Integer.valueOf(-nVersionCur);
            }
        entry.remove(false);
        return Integer.valueOf(nVersionCur);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The version the stored model must have.
    */
    private int m_nVersion;
    }
