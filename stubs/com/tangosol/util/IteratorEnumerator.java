/*
* Stand-in for the cluster library's IteratorEnumerator: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
* An Enumeration (and Iterator) over an Iterator.
*/
public class IteratorEnumerator
        implements Enumeration, Iterator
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

    /**
    * {@inheritDoc}
    */
    public boolean hasNext()
        {
        return m_iter.hasNext();
        }

    /**
    * {@inheritDoc}
    */
    public Object next()
        {
        return m_iter.next();
        }

    /**
    * {@inheritDoc}
    */
    public void remove()
        {
        m_iter.remove();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The underlying iterator.
    */
    private Iterator m_iter;
    }
