/*
* Stand-in for the cluster library's KeyAssociatedFilter: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.util.Map;

/**
* Applies a filter; the host key only says where the query would run.
*/
public class KeyAssociatedFilter
        implements EntryFilter
    {
    /**
    * Construct the filter.
    *
    * @param filter     the wrapped filter
    * @param oHostKey   the key whose owner would run the query
    */
    public KeyAssociatedFilter(Filter filter, Object oHostKey)
        {
        m_filter   = filter;
        m_oHostKey = oHostKey;
        }

    /**
    * {@inheritDoc}
    */
    public boolean evaluate(Object o)
        {
        return m_filter.evaluate(o);
        }

    /**
    * {@inheritDoc}
    */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return InvocableMapHelper.evaluateEntry(m_filter, entry);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The wrapped filter.
    */
    private Filter m_filter;

    /**
    * The host key.
    */
    private Object m_oHostKey;
    }
