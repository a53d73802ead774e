/*
* Stand-in for the cluster library's KeyExtractor: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util.extractor;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;

import java.lang.reflect.InvocationTargetException;

/**
* Calls a public no-argument method on the object (a key, when used by a
* filter on entries).
*/
public class KeyExtractor
        implements ValueExtractor
    {
    /**
    * Construct the extractor.
    *
    * @param sMethod  the method name
    */
    public KeyExtractor(String sMethod)
        {
        m_sMethod = sMethod;
        }

    /**
    * Call the method on the object.
    *
    * @param o  the object
    *
    * @return the method's result
    */
    public Object extract(Object o)
        {
        try
            {
            return o.getClass().getMethod(m_sMethod).invoke(o);
            }
        catch (InvocationTargetException e)
            {
            throw Base.ensureRuntimeException(e.getTargetException());
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * The method name.
    */
    private String m_sMethod;
    }
