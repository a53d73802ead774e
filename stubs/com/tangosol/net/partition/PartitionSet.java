/*
* Stand-in for the cluster library's PartitionSet: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net.partition;

import java.util.BitSet;

/**
* A set of partition numbers out of a partition count.
*/
public class PartitionSet
    {
    /**
    * Construct an empty set.
    *
    * @param cPartitions  the partition count
    */
    public PartitionSet(int cPartitions)
        {
        m_cPartitions = cPartitions;
        }

    /**
    * Add every partition.
    */
    public void fill()
        {
        m_bits.set(0, m_cPartitions);
        }

    /**
    * Return whether the partition is in the set.
    *
    * @param nPartition  the partition
    *
    * @return true if it is
    */
    public boolean contains(int nPartition)
        {
        return m_bits.get(nPartition);
        }

    /**
    * Return the partition count.
    *
    * @return the partition count
    */
    public int getPartitionCount()
        {
        return m_cPartitions;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The partition count.
    */
    private int m_cPartitions;

    /**
    * The partitions in the set.
    */
    private BitSet m_bits = new BitSet();
    }
