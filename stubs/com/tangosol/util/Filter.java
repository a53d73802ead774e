/*
* Stand-in for the cluster library's Filter: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

/**
* A test applied to an object.
*/
public interface Filter
    {
    /**
    * Test the object.
    *
    * @param o  the object
    *
    * @return true if it passes
    */
    public boolean evaluate(Object o);
    }
