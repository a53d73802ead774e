/*
* Stand-in for the cluster library's Binary: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
* An immutable sequence of bytes (a value in its serialized form).
*/
public final class Binary
        implements ExternalizableLite
    {
    /**
    * Construct an empty Binary.
    */
    public Binary()
        {
        m_ab = new byte[0];
        }

    /**
    * Construct a Binary holding a copy of the bytes.
    *
    * @param ab  the bytes
    */
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }

    /**
    * Return the number of bytes.
    *
    * @return the length
    */
    public int length()
        {
        return m_ab.length;
        }

    /**
    * Return a copy of the bytes.
    *
    * @return the bytes
    */
    public byte[] toByteArray()
        {
        return m_ab.clone();
        }


    // ----- ExternalizableLite methods -------------------------------------

    /**
    * Replace the content with a length and that many bytes read from the
    * stream.
    *
    * @param in  the stream
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        m_ab = ab;
        }

    /**
    * Write the length and the bytes to the stream.
    *
    * @param out  the stream
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeInt(m_ab.length);
        out.write(m_ab);
        }


    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    /**
    * {@inheritDoc}
    */
    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "Binary(length=" + m_ab.length + ")";
        }


    // ----- data members ---------------------------------------------------

    /**
    * The bytes.
    */
    private byte[] m_ab;
    }
