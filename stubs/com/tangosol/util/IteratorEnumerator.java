/*
* Stand-in for the cluster library's IteratorEnumerator: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
* An Enumeration over an Iterator.
*/
public class IteratorEnumerator
        implements Enumeration
    {
    /**
    * Construct over the iterator.
    *
    * @param iter  the iterator
    */
    public IteratorEnumerator(Iterator iter)
        {
        m_iter = iter;
        }

    /**
    * {@inheritDoc}
    */
    public boolean hasMoreElements()
        {
        return m_iter.hasNext();
        }

    /**
    * {@inheritDoc}
    */
    public Object nextElement()
        {
        return m_iter.next();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The underlying iterator.
    */
    private Iterator m_iter;
    }
