/*
* Stand-in for the cluster library's ConditionalRemove: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
* Removes the entry when the filter accepts it.
*/
public class ConditionalRemove
        extends AbstractProcessor
    {
    /**
    * Construct the processor.
    *
    * @param filter  the filter an entry must pass to be removed
    */
    public ConditionalRemove(Filter filter)
        {
        m_filter = filter;
        }

    /**
    * Remove the entry if the filter accepts it.
    *
    * @param entry  the entry
    *
    * @return null
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (InvocableMapHelper.evaluateEntry(m_filter, entry))
            {
            entry.remove(false);
            }
        return null;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The filter.
    */
    private Filter m_filter;
    }
