/*
* Stand-in for the cluster library's Serializer: a small working replacement
* written from this project's callers.
*/
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Writes objects to and reads them from data streams.
*/
public interface Serializer
    {
    /**
    * Write the object to the stream.
    *
    * @param out  the stream
    * @param o    the object
    *
    * @throws IOException if writing fails
    */
    public void serialize(DataOutput out, Object o)
            throws IOException;

    /**
    * Read an object from the stream.
    *
    * @param in  the stream
    *
    * @return the object
    *
    * @throws IOException if reading fails
    */
    public Object deserialize(DataInput in)
            throws IOException;
    }
