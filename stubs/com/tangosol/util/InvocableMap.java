/*
* Stand-in for the cluster library's InvocableMap: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
* A Map whose entries can be processed in place by entry processors.
*/
public interface InvocableMap
        extends Map
    {
    /**
    * Run the processor against the entry of the key.
    *
    * @param oKey       the key
    * @param processor  the processor
    *
    * @return the processor's result
    */
    public Object invoke(Object oKey, EntryProcessor processor);

    /**
    * Run the processor against the entries that the filter accepts.
    *
    * @param filter     the filter
    * @param processor  the processor
    *
    * @return the results by key
    */
    public Map invokeAll(Filter filter, EntryProcessor processor);


    // ----- inner interface: Entry -----------------------------------------

    /**
    * An entry as seen by an entry processor.
    */
    public interface Entry
            extends Map.Entry
        {
        /**
        * Return whether the entry exists in the map.
        *
        * @return true if present
        */
        public boolean isPresent();

        /**
        * Remove the entry from the map.
        *
        * @param fSynthetic  true if the removal is not the application's
        */
        public void remove(boolean fSynthetic);
        }


    // ----- inner interface: EntryProcessor --------------------------------

    /**
    * An operation run against entries.
    */
    public interface EntryProcessor
            extends Serializable
        {
        /**
        * Process the entry.
        *
        * @param entry  the entry
        *
        * @return the result
        */
        public Object process(Entry entry);

        /**
        * Process the entries.
        *
        * @param setEntries  the entries
        *
        * @return the results by key
        */
        public Map processAll(Set setEntries);
        }
    }
