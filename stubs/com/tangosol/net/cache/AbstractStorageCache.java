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

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
* A NamedCache over a Storage. Keys and values are held either serialized
* (a key as a String of its bytes, a value as byte[]) or as objects. Every
* operation runs under the monitor of the Storage's data map, so an entry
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
    * @param fBinary     true to hold keys and values serialized, false as objects
    * @param loader      the class loader keys and values are read with
    */
    protected AbstractStorageCache(String sName, Storage storage,
            boolean fBinary, ClassLoader loader)
        {
        m_sName      = sName;
        m_storage    = storage;
        m_fBinary    = fBinary;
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
        Object oInternalKey = toInternalKey(oKey);
        Thread thread       = Thread.currentThread();
        long   ldtEnd       = System.currentTimeMillis() + cWait;
        synchronized (m_storage.m_mapData)
            {
            while (true)
                {
                Object oOwner = m_storage.m_mapLock.get(oInternalKey);
                if (oOwner == null || oOwner == thread)
                    {
                    m_storage.m_mapLock.put(oInternalKey, thread);
                    return true;
                    }
                long cRemain = cWait < 0 ? 0 : ldtEnd - System.currentTimeMillis();
                if (cWait >= 0 && cRemain <= 0)
                    {
                    return false;
                    }
                try
                    {
                    m_storage.m_mapData.wait(cRemain);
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
        Object oInternalKey = toInternalKey(oKey);
        synchronized (m_storage.m_mapData)
            {
            if (m_storage.m_mapLock.get(oInternalKey) != Thread.currentThread())
                {
                return false;
                }
            m_storage.m_mapLock.remove(oInternalKey);
            m_storage.m_mapData.notifyAll();
            return true;
            }
        }


    // ----- InvocableMap and QueryMap methods ------------------------------

    /**
    * {@inheritDoc}
    */
    public Object invoke(Object oKey, EntryProcessor processor)
        {
        StorageEntry entry = new StorageEntry(oKey, toInternalKey(oKey));
        synchronized (m_storage.m_mapData)
            {
            return processor.process(entry);
            }
        }

    /**
    * {@inheritDoc}
    */
    public Map invokeAll(Filter filter, EntryProcessor processor)
        {
        synchronized (m_storage.m_mapData)
            {
            return processor.processAll(selectEntries(filter));
            }
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet(Filter filter)
        {
        synchronized (m_storage.m_mapData)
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
        Object oInternalKey = toInternalKey(oKey);
        Object oInternal;
        synchronized (m_storage.m_mapData)
            {
            oInternal = m_storage.m_mapData.get(oInternalKey);
            }
        return oInternal == null ? null : fromInternal(oInternal);
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        Object oInternalKey = toInternalKey(oKey);
        Object oInternal    = toInternal(oValue);
        Object oOld;
        synchronized (m_storage.m_mapData)
            {
            oOld = m_storage.m_mapData.get(oInternalKey);
            store(oInternalKey, oInternal);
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
            mapInternal.put(toInternalKey(entry.getKey()), toInternal(entry.getValue()));
            }
        synchronized (m_storage.m_mapData)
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
        Object oOld = removeInternal(toInternalKey(oKey));
        return oOld == null ? null : fromInternal(oOld);
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        Object oInternalKey = toInternalKey(oKey);
        synchronized (m_storage.m_mapData)
            {
            return m_storage.m_mapData.containsKey(oInternalKey);
            }
        }

    /**
    * {@inheritDoc}
    */
    public int size()
        {
        synchronized (m_storage.m_mapData)
            {
            return m_storage.m_mapData.size();
            }
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        synchronized (m_storage.m_mapData)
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
                synchronized (m_storage.m_mapData)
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
                        m_oInternalKey = iterKeys.next();
                        return new SimpleEntry(fromInternalKey(m_oInternalKey), null)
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
                        removeInternal(m_oInternalKey);
                        }

                    private Object m_oInternalKey;
                    };
                }
            };
        }


    // ----- internal -------------------------------------------------------

    /**
    * Store the value in its held form; called under the storage monitor.
    *
    * @param oKey       the key in held form
    * @param oInternal  the value in held form
    */
    protected void store(Object oKey, Object oInternal)
        {
        m_storage.m_mapData.put(oKey, oInternal);
        }

    /**
    * Remove the key (in held form) and return the value in held form.
    */
    private Object removeInternal(Object oKey)
        {
        synchronized (m_storage.m_mapData)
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
            StorageEntry entry = new StorageEntry(fromInternalKey(oKey), oKey);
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
        return m_fBinary
                ? ExternalizableHelper.toBinary(oValue, m_serializer).toByteArray()
                : oValue;
        }

    /**
    * Turn a held value back into a value.
    */
    private Object fromInternal(Object oInternal)
        {
        return m_fBinary
                ? ExternalizableHelper.fromBinary(new Binary((byte[]) oInternal), m_serializer)
                : oInternal;
        }

    /**
    * Turn a key into its held form.
    */
    private Object toInternalKey(Object oKey)
        {
        return m_fBinary
                ? new String((byte[]) toInternal(oKey), StandardCharsets.ISO_8859_1)
                : oKey;
        }

    /**
    * Turn a held key back into a key.
    */
    private Object fromInternalKey(Object oInternalKey)
        {
        return m_fBinary
                ? fromInternal(((String) oInternalKey).getBytes(StandardCharsets.ISO_8859_1))
                : oInternalKey;
        }


    // ----- inner class: Storage -------------------------------------------

    /**
    * The data and the locks of a cache.
    */
    public static class Storage
        {
        /**
        * Construct an empty storage.
        */
        public Storage()
            {
            this(new LinkedHashMap(), new HashMap());
            }

        /**
        * Construct a storage over the maps.
        *
        * @param mapData  the held values by held key, in insertion order
        * @param mapLock  the owning thread by held locked key
        */
        public Storage(Map mapData, Map mapLock)
            {
            m_mapData = mapData;
            m_mapLock = mapLock;
            }

        /**
        * The held values by held key, in insertion order; its monitor guards
        * both maps.
        */
        protected Map m_mapData;

        /**
        * The owning thread by held locked key.
        */
        protected Map m_mapLock;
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
        * @param oKey          the key
        * @param oInternalKey  the key in held form
        */
        protected StorageEntry(Object oKey, Object oInternalKey)
            {
            m_oKey         = oKey;
            m_oInternalKey = oInternalKey;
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
            Object oInternal = m_storage.m_mapData.get(m_oInternalKey);
            return oInternal == null ? null : fromInternal(oInternal);
            }

        /**
        * {@inheritDoc}
        */
        public Object setValue(Object oValue)
            {
            Object oOld = getValue();
            store(m_oInternalKey, toInternal(oValue));
            return oOld;
            }

        /**
        * {@inheritDoc}
        */
        public boolean isPresent()
            {
            return m_storage.m_mapData.containsKey(m_oInternalKey);
            }

        /**
        * {@inheritDoc}
        */
        public void remove(boolean fSynthetic)
            {
            m_storage.m_mapData.remove(m_oInternalKey);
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
                store(m_oInternalKey, m_fBinary
                        ? binValue.toByteArray()
                        : ExternalizableHelper.fromBinary(binValue, m_serializer));
                }
            }

        /**
        * The key.
        */
        private Object m_oKey;

        /**
        * The key in held form.
        */
        private Object m_oInternalKey;
        }


    // ----- inner class: ViewService ---------------------------------------

    /**
    * The service of this view: its serializer.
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
    * True if keys and values are held serialized.
    */
    private boolean m_fBinary;

    /**
    * The serializer of this view.
    */
    private Serializer m_serializer;
    }
