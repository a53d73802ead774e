/*
* Stand-in for the cluster library's PartitionedIterator: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net.partition;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Iterates the keys of a cache's entries that lie in the given partitions
* and match the filter. The keys are read on the first call.
*/
public class PartitionedIterator
        implements Iterator
    {
    /**
    * Construct the iterator.
    *
    * @param cache     the cache
    * @param filter    the filter
    * @param setParts  the partitions
    * @param nOptions  the options (unused: keys are iterated)
    */
    public PartitionedIterator(NamedCache cache, Filter filter,
            PartitionSet setParts, int nOptions)
        {
        m_cache    = cache;
        m_filter   = filter;
        m_setParts = setParts;
        }

    /**
    * {@inheritDoc}
    */
    public boolean hasNext()
        {
        if (m_iter == null)
            {
            int  cParts   = m_setParts.getPartitionCount();
            List listKeys = new ArrayList();
            for (Object oKey : m_cache.keySet(m_filter))
                {
                if (m_setParts.contains((oKey.hashCode() & 0x7FFFFFFF) % cParts))
                    {
                    listKeys.add(oKey);
                    }
                }
            m_iter = listKeys.iterator();
            }
        return m_iter.hasNext();
        }

    /**
    * {@inheritDoc}
    */
    public Object next()
        {
        hasNext();
        return m_iter.next();
        }

    /**
    * Not supported.
    */
    public void remove()
        {
        throw new UnsupportedOperationException();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cache.
    */
    private NamedCache m_cache;

    /**
    * The filter.
    */
    private Filter m_filter;

    /**
    * The partitions.
    */
    private PartitionSet m_setParts;

    /**
    * The keys, once read.
    */
    private Iterator m_iter;
    }
