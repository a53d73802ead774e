/*
* Stand-in for the cluster library's WrapperException: a small working
* replacement written from this project's callers.
*/
package com.tangosol.util;

/**
* A RuntimeException wrapping a (usually checked) exception.
*/
public class WrapperException
        extends RuntimeException
    {
    /**
    * Wrap the exception.
    *
    * @param e  the original exception
    */
    public WrapperException(Throwable e)
        {
        super(e);
        }

    /**
    * Wrap the exception with a message.
    *
    * @param e     the original exception
    * @param sMsg  the message
    */
    public WrapperException(Throwable e, String sMsg)
        {
        super(sMsg, e);
        }

    /**
    * Return the wrapped exception.
    *
    * @return the original exception
    */
    public Throwable getOriginalException()
        {
        return getCause();
        }
    }
