/*
* Stand-in for the cluster library's Member: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

/**
* A member of the cluster.
*/
public interface Member
    {
    }
