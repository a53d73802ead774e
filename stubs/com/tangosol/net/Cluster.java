/*
* Stand-in for the cluster library's Cluster: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

/**
* The cluster.
*/
public interface Cluster
    {
    /**
    * Return the member of this JVM.
    *
    * @return the local member
    */
    public Member getLocalMember();
    }
