/*
* Stand-in for the cluster library's QueryMap: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.Map;
import java.util.Set;

/**
* A Map that can be queried with a Filter.
*/
public interface QueryMap
        extends Map
    {
    /**
    * Return the keys of the entries that the filter accepts.
    *
    * @param filter  the filter
    *
    * @return a set of keys
    */
    public Set keySet(Filter filter);
    }
