/*
* Stand-in for the cluster library's CacheService: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

import com.tangosol.io.Serializer;

/**
* The service behind a cache.
*/
public interface CacheService
    {
    /**
    * Return the description of the service.
    *
    * @return the ServiceInfo
    */
    public ServiceInfo getInfo();

    /**
    * Return the serializer of the cache's values.
    *
    * @return the Serializer
    */
    public Serializer getSerializer();

    /**
    * Return the cluster.
    *
    * @return the Cluster
    */
    public Cluster getCluster();
    }
