/*
* Stand-in for the cluster library's BinaryEntry: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

/**
* An entry whose value can be written in its serialized form.
*/
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
    * Store the value in serialized form.
    *
    * @param binValue  the Binary value; null removes the entry
    */
    public void updateBinaryValue(Binary binValue);
    }
