/*
* Stand-in for the cluster library's ExternalizableLite: a small working replacement
* written from this project's callers.
*/
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
* An object that writes and reads its own state on data streams.
*/
public interface ExternalizableLite
        extends Serializable
    {
    /**
    * Restore the state from the stream.
    *
    * @param in  the stream
    *
    * @throws IOException if reading fails
    */
    public void readExternal(DataInput in)
            throws IOException;

    /**
    * Save the state to the stream.
    *
    * @param out  the stream
    *
    * @throws IOException if writing fails
    */
    public void writeExternal(DataOutput out)
            throws IOException;
    }
