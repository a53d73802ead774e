/*
* Stand-in for the cluster library's NullImplementation: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.Collections;
import java.util.Enumeration;

/**
* Empty implementations.
*/
public class NullImplementation
    {
    /**
    * Return an empty Enumeration.
    *
    * @return an Enumeration with no elements
    */
    public static Enumeration getEnumeration()
        {
        return Collections.enumeration(Collections.emptyList());
        }
    }
