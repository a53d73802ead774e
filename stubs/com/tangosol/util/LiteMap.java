/*
* Stand-in for the cluster library's LiteMap: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.HashMap;

/**
* A map meant for few entries.
*/
public class LiteMap
        extends HashMap
    {
    /**
    * Construct an empty map.
    */
    public LiteMap()
        {
        }
    }
