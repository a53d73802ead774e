/*
* Stand-in for the cluster library's DefaultSerializer: a small working replacement
* written from this project's callers.
*/
package com.tangosol.io;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* A Serializer using ExternalizableHelper's format, reading classes with a
* given class loader.
*/
public class DefaultSerializer
        implements Serializer
    {
    /**
    * Construct a serializer using the class loader.
    *
    * @param loader  the class loader, or null for the default
    */
    public DefaultSerializer(ClassLoader loader)
        {
        m_loader = loader;
        }

    /**
    * {@inheritDoc}
    */
    public void serialize(DataOutput out, Object o)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, o);
        }

    /**
    * {@inheritDoc}
    */
    public Object deserialize(DataInput in)
            throws IOException
        {
        return ExternalizableHelper.readObject(in, m_loader);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The class loader for reading.
    */
    private ClassLoader m_loader;
    }
