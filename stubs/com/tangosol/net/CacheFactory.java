/*
* Stand-in for the cluster library's CacheFactory: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

import com.tangosol.net.cache.AbstractStorageCache;
import com.tangosol.net.partition.PartitionSet;

import java.util.concurrent.ConcurrentHashMap;

/**
* The in-JVM cluster: one member, one partitioned service, and named caches
* shared by every caller in the JVM. Values are held serialized and read with
* the class loader of the calling thread.
*/
public class CacheFactory
    {
    /**
    * Return a view of the named partitioned cache bound to the calling
    * thread's context class loader.
    *
    * @param sName  the cache name
    *
    * @return the cache
    */
    public static NamedCache getCache(String sName)
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return new PartitionedCache(sName,
                loader == null ? CacheFactory.class.getClassLoader() : loader);
        }

    /**
    * Return the cluster.
    *
    * @return the Cluster
    */
    public static Cluster getCluster()
        {
        return CLUSTER;
        }


    // ----- inner class: PartitionedCache ----------------------------------

    /**
    * A view of a partitioned cache.
    */
    private static class PartitionedCache
            extends AbstractStorageCache
        {
        /**
        * Construct the view of the named cache's one storage.
        */
        PartitionedCache(String sName, ClassLoader loader)
            {
            super(sName, ensureStorage(sName), true, loader);
            m_service = new PartitionedService();
            }

        /**
        * {@inheritDoc}
        */
        public CacheService getCacheService()
            {
            return m_service;
            }

        /**
        * Return the storage of the name, created on first use.
        */
        private static Storage ensureStorage(String sName)
            {
            Storage storage = (Storage) s_mapStorage.get(sName);
            if (storage == null)
                {
                Storage storageNew = new Storage();
                storage = (Storage) s_mapStorage.putIfAbsent(sName, storageNew);
                if (storage == null)
                    {
                    storage = storageNew;
                    }
                }
            return storage;
            }

        /**
        * The partitioned service of this view.
        */
        class PartitionedService
                extends ViewService
                implements DistributedCacheService
            {
            PartitionedService()
                {
                super("DistributedCache");
                }

            /**
            * {@inheritDoc}
            */
            public boolean isLocalStorageEnabled()
                {
                return true;
                }

            /**
            * The one member owns every partition.
            */
            public PartitionSet getOwnedPartitions(Member member)
                {
                PartitionSet setParts = new PartitionSet(PARTITION_COUNT);
                setParts.fill();
                return setParts;
                }

            /**
            * {@inheritDoc}
            */
            public int getPartitionCount()
                {
                return PARTITION_COUNT;
                }
            }

        /**
        * The service.
        */
        private CacheService m_service;

        /**
        * The storages by cache name.
        */
        private static final ConcurrentHashMap s_mapStorage = new ConcurrentHashMap();
        }


    // ----- constants ------------------------------------------------------

    /**
    * The number of partitions.
    */
    private static final int PARTITION_COUNT = 257;

    /**
    * The local member.
    */
    private static final Member MEMBER = new Member()
        {
        public int getId()
            {
            return 1;
            }

        public String toString()
            {
            return "Member(Id=1)";
            }
        };

    /**
    * The cluster of the one member.
    */
    private static final Cluster CLUSTER = new Cluster()
        {
        public Member getLocalMember()
            {
            return MEMBER;
            }
        };
    }
