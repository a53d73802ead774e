/*
* Stand-in for the cluster library's AbstractProcessor: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Base for entry processors: processAll processes each entry in turn.
*/
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor
    {
    /**
    * Process each entry; the non-null results are returned by key.
    *
    * @param setEntries  the entries
    *
    * @return the non-null results by key
    */
    public Map processAll(Set setEntries)
        {
        Map mapResult = new HashMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry   = (InvocableMap.Entry) iter.next();
            Object             oResult = process(entry);
            if (oResult != null)
                {
                mapResult.put(entry.getKey(), oResult);
                }
            }
        return mapResult;
        }
    }
