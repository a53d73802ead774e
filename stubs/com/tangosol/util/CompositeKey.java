/*
* Stand-in for the cluster library's CompositeKey: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.io.Serializable;

/**
* A key made of a primary and a secondary part.
*/
public class CompositeKey
        implements Serializable
    {
    /**
    * Construct the key.
    *
    * @param oPrimary    the primary part
    * @param oSecondary  the secondary part
    */
    public CompositeKey(Object oPrimary, Object oSecondary)
        {
        m_oPrimary   = oPrimary;
        m_oSecondary = oSecondary;
        }

    /**
    * Return the primary part.
    *
    * @return the primary part
    */
    public Object getPrimaryKey()
        {
        return m_oPrimary;
        }

    /**
    * Return the secondary part.
    *
    * @return the secondary part
    */
    public Object getSecondaryKey()
        {
        return m_oSecondary;
        }


    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean equals(Object o)
        {
        if (o instanceof CompositeKey)
            {
            CompositeKey that = (CompositeKey) o;
            return Base.equals(m_oPrimary, that.m_oPrimary)
                    && Base.equals(m_oSecondary, that.m_oSecondary);
            }
        return false;
        }

    /**
    * {@inheritDoc}
    */
    public int hashCode()
        {
        return (m_oPrimary == null ? 0 : m_oPrimary.hashCode()) * 31
                + (m_oSecondary == null ? 0 : m_oSecondary.hashCode());
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "CompositeKey{primary=" + m_oPrimary + ", secondary=" + m_oSecondary + "}";
        }


    // ----- data members ---------------------------------------------------

    /**
    * The primary part.
    */
    private Object m_oPrimary;

    /**
    * The secondary part.
    */
    private Object m_oSecondary;
    }
