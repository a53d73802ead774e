/*
* Stand-in for the cluster library's NamedCache: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.QueryMap;

/**
* A named cache of the cluster.
*/
public interface NamedCache
        extends InvocableMap, QueryMap
    {
    /**
    * Return the cache's name.
    *
    * @return the name
    */
    public String getCacheName();

    /**
    * Return the service behind the cache.
    *
    * @return the CacheService
    */
    public CacheService getCacheService();

    /**
    * Lock the key for the calling thread.
    *
    * @param oKey   the key
    * @param cWait  milliseconds to wait: -1 forever, 0 not at all
    *
    * @return true if the calling thread holds the lock
    */
    public boolean lock(Object oKey, long cWait);

    /**
    * Release the calling thread's lock of the key.
    *
    * @param oKey  the key
    *
    * @return true if the lock was held and released
    */
    public boolean unlock(Object oKey);
    }
