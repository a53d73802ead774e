/*
* Stand-in for the cluster library's LocalCache: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net.cache;

import com.tangosol.net.CacheService;

import java.util.Iterator;

/**
* A cache of this member only, holding values as objects (not serialized).
* With a size limit the oldest entry is evicted when the size passes it.
*/
public class LocalCache
        extends AbstractStorageCache
    {
    /**
    * Construct a cache of at most cUnits entries.
    *
    * @param cUnits  the size limit, 0 for none
    */
    public LocalCache(int cUnits)
        {
        this("LocalCache", cUnits);
        }

    /**
    * Construct a named cache of at most cUnits entries.
    *
    * @param sName   the cache name
    * @param cUnits  the size limit, 0 for none
    */
    public LocalCache(String sName, int cUnits)
        {
        super(sName, new Storage(), false,
                Thread.currentThread().getContextClassLoader());
        m_cUnits  = cUnits;
        m_service = new ViewService("LocalCache");
        }

    /**
    * {@inheritDoc}
    */
    public CacheService getCacheService()
        {
        return m_service;
        }

    /**
    * Store the value, then evict the oldest entries over the limit.
    *
    * @param oKey       the key
    * @param oInternal  the value
    */
    protected void store(Object oKey, Object oInternal)
        {
        super.store(oKey, oInternal);
        if (m_cUnits > 0)
            {
            for (Iterator iter = m_storage.m_mapData.keySet().iterator();
                    m_storage.m_mapData.size() > m_cUnits; )
                {
                iter.next();
                iter.remove();
                }
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * The size limit, 0 for none.
    */
    private int m_cUnits;

    /**
    * The local service.
    */
    private CacheService m_service;
    }
