/*
* Stand-in for the cluster library's AlwaysFilter: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.filter;

import java.util.Map;

/**
* A filter that accepts everything.
*/
public class AlwaysFilter
        implements EntryFilter
    {
    /**
    * {@inheritDoc}
    */
    public boolean evaluate(Object o)
        {
        return true;
        }

    /**
    * {@inheritDoc}
    */
    public boolean evaluateEntry(Map.Entry entry)
        {
        return true;
        }


    // ----- constants ------------------------------------------------------

    /**
    * The instance.
    */
    public static final AlwaysFilter INSTANCE = new AlwaysFilter();
    }
