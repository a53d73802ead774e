/*
* Stand-in for the cluster library's EntryFilter: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;

/**
* A Filter that can test a whole map entry.
*/
public interface EntryFilter
        extends Filter
    {
    /**
    * Test the entry.
    *
    * @param entry  the entry
    *
    * @return true if it passes
    */
    public boolean evaluateEntry(Map.Entry entry);
    }
