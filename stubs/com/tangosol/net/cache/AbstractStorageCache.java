/*
* Stand-in for the cluster library's caches: a small working replacement
* written from this project's callers. This is the code shared by LocalCache
* and the partitioned caches of CacheFactory.
*/
package com.tangosol.net.cache;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.NamedCache;
import com.tangosol.net.ServiceInfo;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
* A NamedCache over a Storage. Values are held either serialized (as Binary)
* or as objects. Every operation runs under the Storage's monitor, so an entry
* processor's read-modify-write is atomic.
*/
public abstract class AbstractStorageCache
        extends AbstractMap
        implements NamedCache
    {
    /**
    * Construct a cache view.
    *
    * @param sName       the cache name
    * @param storage     the storage (shared by views of the same cache)
    * @param fBinary     true to hold values as Binary, false as objects
    * @param loader      the class loader values are read with
    */
    protected AbstractStorageCache(String sName, Storage storage,
            boolean fBinary, ClassLoader loader)
        {
        m_sName      = sName;
        m_storage    = storage;
        m_fBinary    = fBinary;
        m_loader     = loader;
        m_serializer = new DefaultSerializer(loader);
        }


    // ----- NamedCache methods ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getCacheName()
        {
        return m_sName;
        }

    /**
    * {@inheritDoc}
    */
    public boolean lock(Object oKey, long cWait)
        {
        Thread thread = Thread.currentThread();
        long   ldtEnd = System.currentTimeMillis() + cWait;
        synchronized (m_storage)
            {
            while (true)
                {
                Object oOwner = m_storage.m_mapLock.get(oKey);
                if (oOwner == null || oOwner == thread)
                    {
                    m_storage.m_mapLock.put(oKey, thread);
                    return true;
                    }
                long cRemain = cWait < 0 ? 0 : ldtEnd - System.currentTimeMillis();
                if (cWait >= 0 && cRemain <= 0)
                    {
                    return false;
                    }
                try
                    {
                    m_storage.wait(cRemain);
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean unlock(Object oKey)
        {
        synchronized (m_storage)
            {
            if (m_storage.m_mapLock.get(oKey) != Thread.currentThread())
                {
                return false;
                }
            m_storage.m_mapLock.remove(oKey);
            m_storage.notifyAll();
            return true;
            }
        }


    // ----- InvocableMap and QueryMap methods ------------------------------

    /**
    * {@inheritDoc}
    */
    public Object invoke(Object oKey, EntryProcessor processor)
        {
        synchronized (m_storage)
            {
            return processor.process(new StorageEntry(oKey));
            }
        }

    /**
    * {@inheritDoc}
    */
    public Map invokeAll(Collection collKeys, EntryProcessor processor)
        {
        synchronized (m_storage)
            {
            Set setEntries = new LinkedHashSet();
            for (Object oKey : collKeys)
                {
                setEntries.add(new StorageEntry(oKey));
                }
            return processor.processAll(setEntries);
            }
        }

    /**
    * {@inheritDoc}
    */
    public Map invokeAll(Filter filter, EntryProcessor processor)
        {
        synchronized (m_storage)
            {
            return processor.processAll(selectEntries(filter));
            }
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet(Filter filter)
        {
        synchronized (m_storage)
            {
            Set setKeys = new HashSet();
            for (Object oEntry : selectEntries(filter))
                {
                setKeys.add(((StorageEntry) oEntry).getKey());
                }
            return setKeys;
            }
        }


    // ----- Map methods ----------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        Object oInternal;
        synchronized (m_storage)
            {
            oInternal = m_storage.m_mapData.get(oKey);
            }
        return oInternal == null ? null : fromInternal(oInternal);
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        Object oInternal = toInternal(oValue);
        Object oOld;
        synchronized (m_storage)
            {
            oOld = m_storage.m_mapData.get(oKey);
            store(oKey, oInternal);
            }
        return oOld == null ? null : fromInternal(oOld);
        }

    /**
    * {@inheritDoc}
    */
    public void putAll(Map map)
        {
        Map mapInternal = new LinkedHashMap();
        for (Object oEntry : map.entrySet())
            {
            Map.Entry entry = (Map.Entry) oEntry;
            mapInternal.put(entry.getKey(), toInternal(entry.getValue()));
            }
        synchronized (m_storage)
            {
            for (Object oEntry : mapInternal.entrySet())
                {
                Map.Entry entry = (Map.Entry) oEntry;
                store(entry.getKey(), entry.getValue());
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        Object oOld = removeInternal(oKey);
        return oOld == null ? null : fromInternal(oOld);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        synchronized (m_storage)
            {
            return m_storage.m_mapData.containsKey(oKey);
            }
        }

    /**
    * {@inheritDoc}
    */
    public int size()
        {
        synchronized (m_storage)
            {
            return m_storage.m_mapData.size();
            }
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        synchronized (m_storage)
            {
            m_storage.m_mapData.clear();
            }
        }

    /**
    * Return the entries: iteration runs over a snapshot of the keys, values
    * are read when asked for, and removal removes from the cache.
    *
    * @return the entry set
    */
    public Set entrySet()
        {
        return new AbstractSet()
            {
            public int size()
                {
                return AbstractStorageCache.this.size();
                }

            public Iterator iterator()
                {
                final Iterator iterKeys;
                synchronized (m_storage)
                    {
                    iterKeys = new ArrayList(m_storage.m_mapData.keySet()).iterator();
                    }
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iterKeys.hasNext();
                        }

                    public Object next()
                        {
                        m_oKey = iterKeys.next();
                        return new SimpleEntry(m_oKey, null)
                            {
                            public Object getValue()
                                {
                                return get(getKey());
                                }

                            public Object setValue(Object oValue)
                                {
                                return put(getKey(), oValue);
                                }
                            };
                        }

                    public void remove()
                        {
                        removeInternal(m_oKey);
                        }

                    private Object m_oKey;
                    };
                }
            };
        }


    // ----- internal -------------------------------------------------------

    /**
    * Store the value in its held form; called under the storage monitor.
    *
    * @param oKey       the key
    * @param oInternal  the value in held form
    */
    protected void store(Object oKey, Object oInternal)
        {
        m_storage.m_mapData.put(oKey, oInternal);
        }

    /**
    * Remove the key and return the value in held form.
    */
    private Object removeInternal(Object oKey)
        {
        synchronized (m_storage)
            {
            return m_storage.m_mapData.remove(oKey);
            }
        }

    /**
    * Return the entries of present keys that the filter accepts; called
    * under the storage monitor.
    */
    private Set selectEntries(Filter filter)
        {
        Set setEntries = new LinkedHashSet();
        for (Object oKey : new ArrayList(m_storage.m_mapData.keySet()))
            {
            StorageEntry entry = new StorageEntry(oKey);
            if (InvocableMapHelper.evaluateEntry(filter, entry))
                {
                setEntries.add(entry);
                }
            }
        return setEntries;
        }

    /**
    * Turn a value into its held form.
    */
    private Object toInternal(Object oValue)
        {
        return m_fBinary ? ExternalizableHelper.toBinary(oValue, m_serializer) : oValue;
        }

    /**
    * Turn a held value back into a value.
    */
    private Object fromInternal(Object oInternal)
        {
        return m_fBinary
                ? ExternalizableHelper.fromBinary((Binary) oInternal, m_serializer)
                : oInternal;
        }


    // ----- inner class: Storage -------------------------------------------

    /**
    * The data and the locks of a cache; its monitor guards both.
    */
    public static class Storage
        {
        /**
        * Construct an empty storage.
        */
        public Storage()
            {
            }

        /**
        * The held values by key, in insertion order.
        */
        protected Map m_mapData = new LinkedHashMap();

        /**
        * The owning thread by locked key.
        */
        protected Map m_mapLock = new HashMap();
        }


    // ----- inner class: StorageEntry --------------------------------------

    /**
    * The entry handed to processors and filters; reads and writes the
    * storage directly (under its monitor).
    */
    protected class StorageEntry
            implements BinaryEntry
        {
        /**
        * Construct the entry of the key.
        *
        * @param oKey  the key
        */
        protected StorageEntry(Object oKey)
            {
            m_oKey = oKey;
            }

        /**
        * {@inheritDoc}
        */
        public Object getKey()
            {
            return m_oKey;
            }

        /**
        * {@inheritDoc}
        */
        public Object getValue()
            {
            Object oInternal = m_storage.m_mapData.get(m_oKey);
            return oInternal == null ? null : fromInternal(oInternal);
            }

        /**
        * {@inheritDoc}
        */
        public Object setValue(Object oValue)
            {
            Object oOld = getValue();
            store(m_oKey, toInternal(oValue));
            return oOld;
            }

        /**
        * {@inheritDoc}
        */
        public boolean isPresent()
            {
            return m_storage.m_mapData.containsKey(m_oKey);
            }

        /**
        * {@inheritDoc}
        */
        public void remove(boolean fSynthetic)
            {
            m_storage.m_mapData.remove(m_oKey);
            }

        /**
        * {@inheritDoc}
        */
        public Binary getBinaryValue()
            {
            if (!isPresent())
                {
                return null;
                }
            Object oInternal = m_storage.m_mapData.get(m_oKey);
            return m_fBinary
                    ? (Binary) oInternal
                    : ExternalizableHelper.toBinary(oInternal, m_serializer);
            }

        /**
        * {@inheritDoc}
        */
        public void updateBinaryValue(Binary binValue)
            {
            if (binValue == null)
                {
                remove(false);
                }
            else
                {
                store(m_oKey, m_fBinary
                        ? binValue
                        : ExternalizableHelper.fromBinary(binValue, m_serializer));
                }
            }

        /**
        * The key.
        */
        private Object m_oKey;
        }


    // ----- inner class: ViewService ---------------------------------------

    /**
    * The service of this view: its serializer and class loader.
    */
    protected class ViewService
            implements CacheService, ServiceInfo
        {
        /**
        * Construct the service.
        *
        * @param sType  the service type
        */
        protected ViewService(String sType)
            {
            m_sType = sType;
            }

        /**
        * {@inheritDoc}
        */
        public ServiceInfo getInfo()
            {
            return this;
            }

        /**
        * {@inheritDoc}
        */
        public String getServiceType()
            {
            return m_sType;
            }

        /**
        * {@inheritDoc}
        */
        public Serializer getSerializer()
            {
            return m_serializer;
            }

        /**
        * {@inheritDoc}
        */
        public Cluster getCluster()
            {
            return CacheFactory.getCluster();
            }

        /**
        * {@inheritDoc}
        */
        public ClassLoader getContextClassLoader()
            {
            return m_loader;
            }

        /**
        * The service type.
        */
        private String m_sType;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cache name.
    */
    private String m_sName;

    /**
    * The storage.
    */
    protected Storage m_storage;

    /**
    * True if values are held as Binary.
    */
    private boolean m_fBinary;

    /**
    * The class loader values are read with.
    */
    private ClassLoader m_loader;

    /**
    * The serializer of this view.
    */
    private Serializer m_serializer;
    }
