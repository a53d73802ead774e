/*
* Stand-in for the cluster library's InvocableMapHelper: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
* Helpers for InvocableMap implementations.
*/
public class InvocableMapHelper
    {
    /**
    * Test the entry with the filter: an EntryFilter sees the entry, any
    * other filter the value.
    *
    * @param filter  the filter
    * @param entry   the entry
    *
    * @return true if the filter accepts the entry
    */
    public static boolean evaluateEntry(Filter filter, Map.Entry entry)
        {
        return filter instanceof EntryFilter
                ? ((EntryFilter) filter).evaluateEntry(entry)
                : filter.evaluate(entry.getValue());
        }
    }
