/*
* Stand-in for the cluster library's internal SessionOptimisticPut entry
* processor: a small working replacement written from this project's callers.
*/
package com.tangosol.net.internal;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

/**
* Stores a serialized session model when the stored model's version is the
* expected one (or, without the version check, in any case).
*/
public class SessionOptimisticPut
        extends AbstractProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param binModel          the serialized model (carrying the new version)
    * @param nVersionExpected  the version the stored model must have
    * @param fCheckVersion     true to put only when the stored version is the
    *                          expected one; false to put in any case
    */
    public SessionOptimisticPut(Binary binModel, int nVersionExpected, boolean fCheckVersion)
        {
        m_binModel         = binModel;
        m_nVersionExpected = nVersionExpected;
        m_fCheckVersion    = fCheckVersion;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Put the model.
    *
    * @param entry  the entry of the session ID
    *
    * @return the new version on success, 0 if the entry is absent, or the
    *         stored version negated on a version mismatch
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (!entry.isPresent())
            {
            return Integer.valueOf(0);
            }

        int nVersionCur = ((AbstractHttpSessionModel) entry.getValue()).getVersion();
        if (m_fCheckVersion && nVersionCur != m_nVersionExpected)
            {
            return Integer.valueOf(-nVersionCur);
            }

        ((BinaryEntry) entry).updateBinaryValue(m_binModel);

        int nVersionNew = m_nVersionExpected + 1;
        if (nVersionCur + 1 > nVersionNew)
            {
            // the stored model was newer: store the successor of its version
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) entry.getValue();
            nVersionNew = nVersionCur + 1;
            model.setVersion(nVersionNew);
            entry.setValue(model);
            }
        return Integer.valueOf(nVersionNew);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The serialized model.
    */
    private Binary m_binModel;

    /**
    * The version the stored model must have.
    */
    private int m_nVersionExpected;

    /**
    * True to check the stored version.
    */
    private boolean m_fCheckVersion;
    }
