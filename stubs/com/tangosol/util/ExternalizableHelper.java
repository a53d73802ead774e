/*
* Stand-in for the cluster library's ExternalizableHelper: a small working
* replacement written from this project's callers.
*/
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;

/**
* Turns objects into Binary values and back: one type byte, then the
* value; ExternalizableLite objects by class name and writeExternal, other
* objects by Java serialization. Failures are thrown as WrapperException.
*/
public class ExternalizableHelper
    {
    // ----- Binary conversion ----------------------------------------------

    /**
    * Serialize the object into a Binary with the serializer.
    *
    * @param o           the object
    * @param serializer  the serializer, or null for the default format
    *
    * @return the Binary
    */
    public static Binary toBinary(Object o, Serializer serializer)
        {
        ByteArrayOutputStream streamRaw = new ByteArrayOutputStream();
        DataOutputStream      out       = new DataOutputStream(streamRaw);
        try
            {
            if (serializer == null)
                {
                writeObject(out, o);
                }
            else
                {
                serializer.serialize(out, o);
                }
            out.flush();
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        return new Binary(streamRaw.toByteArray());
        }

    /**
    * Deserialize the Binary with the serializer.
    *
    * @param bin         the Binary
    * @param serializer  the serializer
    *
    * @return the object
    */
    public static Object fromBinary(Binary bin, Serializer serializer)
        {
        try
            {
            return serializer.deserialize(toDataInput(bin));
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        }


    // ----- stream methods -------------------------------------------------

    /**
    * Write the object to the stream.
    *
    * @param out  the stream
    * @param o    the object
    */
    public static void writeObject(DataOutput out, Object o)
        {
        try
            {
            if (o == null)
                {
                out.writeByte(T_NULL);
                }
            else if (o instanceof String)
                {
                out.writeByte(T_STRING);
                writeBytes(out, ((String) o).getBytes(StandardCharsets.UTF_8));
                }
            else if (o instanceof Integer)
                {
                out.writeByte(T_INTEGER);
                out.writeInt(((Integer) o).intValue());
                }
            else if (o instanceof Long)
                {
                out.writeByte(T_LONG);
                out.writeLong(((Long) o).longValue());
                }
            else if (o instanceof Binary)
                {
                out.writeByte(T_BINARY);
                ((Binary) o).writeExternal(out);
                }
            else if (o instanceof ExternalizableLite)
                {
                out.writeByte(T_LITE);
                out.writeUTF(o.getClass().getName());
                ((ExternalizableLite) o).writeExternal(out);
                }
            else
                {
                ByteArrayOutputStream streamRaw = new ByteArrayOutputStream();
                ObjectOutputStream    streamObj = new ObjectOutputStream(streamRaw);
                streamObj.writeObject(o);
                streamObj.close();
                out.writeByte(T_SERIAL);
                writeBytes(out, streamRaw.toByteArray());
                }
            }
        catch (IOException e)
            {
            throw new WrapperException(e);
            }
        }

    /**
    * Read an object from the stream with the context class loader.
    *
    * @param in  the stream
    *
    * @return the object
    */
    public static Object readObject(DataInput in)
        {
        return readObject(in, null);
        }

    /**
    * Read an object from the stream with the class loader.
    *
    * @param in      the stream
    * @param loader  the class loader, or null for the default
    *
    * @return the object
    */
    public static Object readObject(DataInput in, ClassLoader loader)
        {
        final ClassLoader loaderUse = ensureLoader(loader);
        try
            {
            int nType = in.readUnsignedByte();
            switch (nType)
                {
                case T_NULL:
                    return null;
                case T_STRING:
                    return new String(readBytes(in), StandardCharsets.UTF_8);
                case T_INTEGER:
                    return Integer.valueOf(in.readInt());
                case T_LONG:
                    return Long.valueOf(in.readLong());
                case T_BINARY:
                    {
                    Binary bin = new Binary();
                    bin.readExternal(in);
                    return bin;
                    }
                case T_LITE:
                    {
                    ExternalizableLite o = (ExternalizableLite)
                            Class.forName(in.readUTF(), true, loaderUse).newInstance();
                    o.readExternal(in);
                    return o;
                    }
                case T_SERIAL:
                    {
                    InputStream       streamRaw = new ByteArrayInputStream(readBytes(in));
                    ObjectInputStream streamObj = new ObjectInputStream(streamRaw)
                        {
                        protected Class resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException
                            {
                            // classes come from the given loader; primitives from the default
                            try
                                {
                                return Class.forName(desc.getName(), false, loaderUse);
                                }
                            catch (ClassNotFoundException e)
                                {
                                return super.resolveClass(desc);
                                }
                            }
                        };
                    return streamObj.readObject();
                    }
                default:
                    throw new IOException("unknown type " + nType);
                }
            }
        catch (IOException | ClassNotFoundException
                | InstantiationException | IllegalAccessException e)
            {
            throw new WrapperException(e);
            }
        }


    // ----- internal -------------------------------------------------------

    /**
    * Return the loader, else the context class loader, else this class's.
    */
    private static ClassLoader ensureLoader(ClassLoader loader)
        {
        if (loader == null)
            {
            loader = Thread.currentThread().getContextClassLoader();
            }
        return loader == null ? ExternalizableHelper.class.getClassLoader() : loader;
        }

    /**
    * Return a DataInput over the bytes of the Binary.
    */
    private static DataInput toDataInput(Binary bin)
        {
        return new DataInputStream(new ByteArrayInputStream(bin.toByteArray()));
        }

    /**
    * Write a length and the bytes.
    */
    private static void writeBytes(DataOutput out, byte[] ab)
            throws IOException
        {
        out.writeInt(ab.length);
        out.write(ab);
        }

    /**
    * Read a length and that many bytes.
    */
    private static byte[] readBytes(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return ab;
        }


    // ----- constants ------------------------------------------------------

    private static final int T_NULL    = 0;
    private static final int T_STRING  = 1;
    private static final int T_INTEGER = 2;
    private static final int T_LONG    = 3;
    private static final int T_BINARY  = 4;
    private static final int T_LITE    = 5;
    private static final int T_SERIAL  = 6;
    }
