/*
* Stand-in for the cluster library's ValueExtractor: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

/**
* Takes a value out of an object.
*/
public interface ValueExtractor
    {
    /**
    * Extract the value from the object.
    *
    * @param o  the object
    *
    * @return the extracted value
    */
    public Object extract(Object o);
    }
