/*
* Stand-in for the cluster library's Listeners: a small working replacement
* written from this project's callers.
*/
package com.tangosol.util;

import java.util.EventListener;

/**
* A thread-safe list of event listeners, kept in the order added.
*/
public class Listeners
    {
    /**
    * Add the listener unless it is already there.
    *
    * @param listener  the listener
    */
    public synchronized void add(EventListener listener)
        {
        EventListener[] aOld = m_aListener;
        for (EventListener listenerOld : aOld)
            {
            if (listenerOld == listener)
                {
                return;
                }
            }
        EventListener[] aNew = new EventListener[aOld.length + 1];
        System.arraycopy(aOld, 0, aNew, 0, aOld.length);
        aNew[aOld.length] = listener;
        m_aListener = aNew;
        }

    /**
    * Remove the listener.
    *
    * @param listener  the listener
    */
    public synchronized void remove(EventListener listener)
        {
        EventListener[] aOld = m_aListener;
        for (int i = 0; i < aOld.length; i++)
            {
            if (aOld[i] == listener)
                {
                EventListener[] aNew = new EventListener[aOld.length - 1];
                System.arraycopy(aOld, 0, aNew, 0, i);
                System.arraycopy(aOld, i + 1, aNew, i, aNew.length - i);
                m_aListener = aNew;
                return;
                }
            }
        }

    /**
    * Return a copy of the listeners in the order added.
    *
    * @return the listeners
    */
    public synchronized EventListener[] listeners()
        {
        return m_aListener.clone();
        }

    /**
    * Return whether there are no listeners.
    *
    * @return true if empty
    */
    public synchronized boolean isEmpty()
        {
        return m_aListener.length == 0;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The listeners.
    */
    private EventListener[] m_aListener = new EventListener[0];
    }
