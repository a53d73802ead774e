/*
* Stand-in for the cluster library's DistributedCacheService: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

import com.tangosol.net.partition.PartitionSet;

/**
* A partitioned cache service.
*/
public interface DistributedCacheService
        extends CacheService
    {
    /**
    * Return whether this member stores partitions.
    *
    * @return true if storage is enabled here
    */
    public boolean isLocalStorageEnabled();

    /**
    * Return the partitions the member owns.
    *
    * @param member  the member
    *
    * @return the owned partitions
    */
    public PartitionSet getOwnedPartitions(Member member);

    /**
    * Return the number of partitions.
    *
    * @return the partition count
    */
    public int getPartitionCount();
    }
