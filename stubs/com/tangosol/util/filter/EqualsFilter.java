/*
* Stand-in for the cluster library's EqualsFilter: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.util.Map;

/**
* Accepts objects whose extracted value equals the given value.
*/
public class EqualsFilter
        implements EntryFilter
    {
    /**
    * Construct the filter.
    *
    * @param extractor  the extractor
    * @param oValue     the value to compare with
    */
    public EqualsFilter(ValueExtractor extractor, Object oValue)
        {
        m_extractor = extractor;
        m_oValue    = oValue;
        }

    /**
    * {@inheritDoc}
    */
    public boolean evaluate(Object o)
        {
        return Base.equals(m_extractor.extract(o), m_oValue);
        }

    /**
    * Test the entry's key for a KeyExtractor, else its value.
    *
    * @param entry  the entry
    *
    * @return true if the extracted value equals the given value
    */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return evaluate(m_extractor instanceof KeyExtractor
                ? entry.getKey() : entry.getValue());
        }


    // ----- data members ---------------------------------------------------

    /**
    * The extractor.
    */
    private ValueExtractor m_extractor;

    /**
    * The value to compare with.
    */
    private Object m_oValue;
    }
