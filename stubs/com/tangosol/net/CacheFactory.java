/*
* Stand-in for the cluster library's CacheFactory: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

import com.tangosol.net.cache.AbstractStorageCache;
import com.tangosol.net.partition.PartitionSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
* The in-JVM cluster: one partitioned service whose named caches keep their
* entries and locks in one store for the whole JVM (a system property holding
* JDK maps), reached by every copy of these classes, so every web application
* that has the library in its WEB-INF/lib is a member. Keys and values are
* held serialized and read with the class loader of the calling thread.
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
        * Return the storage over the JVM-wide store's data and lock maps of
        * the name, created on first use. Only JDK types are shared: each web
        * application's copy of these classes is a class of its own.
        */
        private static Storage ensureStorage(String sName)
            {
            Map mapCaches = (Map) System.getProperties().computeIfAbsent(
                    STORE_PROPERTY, o -> new ConcurrentHashMap());
            Map[] amap = (Map[]) mapCaches.computeIfAbsent(
                    sName, o -> new Map[] {new LinkedHashMap(), new HashMap()});
            return new Storage(amap[0], amap[1]);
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
            * Every member owns every partition.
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
        }


    // ----- constants ------------------------------------------------------

    /**
    * The number of partitions.
    */
    private static final int PARTITION_COUNT = 257;

    /**
    * The system property holding the JVM-wide store: the data and lock maps
    * by cache name.
    */
    private static final String STORE_PROPERTY = CacheFactory.class.getName() + ".store";

    /**
    * The local member.
    */
    private static final Member MEMBER = new Member()
        {
        };

    /**
    * The cluster, as seen by the local member.
    */
    private static final Cluster CLUSTER = new Cluster()
        {
        public Member getLocalMember()
            {
            return MEMBER;
            }
        };
    }
