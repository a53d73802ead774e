/*
* Stand-in for the cluster library's EventDeathException: a small working replacement
* written from this project's callers.
*/
package com.tangosol.run.component;

/**
* Thrown by an event listener to stop the delivery of an event.
*/
public class EventDeathException
        extends RuntimeException
    {
    /**
    * Construct the exception.
    */
    public EventDeathException()
        {
        }

    /**
    * Construct the exception with a message.
    *
    * @param sMsg  the message
    */
    public EventDeathException(String sMsg)
        {
        super(sMsg);
        }
    }
