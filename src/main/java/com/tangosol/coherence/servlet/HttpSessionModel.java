package com.tangosol.coherence.servlet;

import java.util.Iterator;

/**
* The data of one clustered HTTP session, as kept by an
* HttpSessionCollection.
*/
public interface HttpSessionModel
    {
    /**
    * Return the session's ID.
    *
    * @return the session ID
    */
    public String getId();

    /**
    * Return the time the session was created.
    *
    * @return the creation time in milliseconds
    */
    public long getCreationTime();

    /**
    * Return the time of the last request that used the session.
    *
    * @return the last accessed time in milliseconds
    */
    public long getLastAccessedTime();

    /**
    * Return the number of seconds the session may stay idle before it
    * expires.
    *
    * @return the maximum inactive interval in seconds (negative: never)
    */
    public int getMaxInactiveInterval();

    /**
    * Set the number of seconds the session may stay idle before it
    * expires.
    *
    * @param cSecs  the maximum inactive interval in seconds
    */
    public void setMaxInactiveInterval(int cSecs);

    /**
    * Return the value of the named attribute.
    *
    * @param sName  the attribute name
    *
    * @return the attribute value, or null if there is none
    */
    public Object getAttribute(String sName);

    /**
    * Return the names of the session's attributes.
    *
    * @return an Iterator of attribute names
    */
    public Iterator getAttributeNames();

    /**
    * Bind a value to the session under the given name; a null value
    * removes the attribute.
    *
    * @param sName   the attribute name
    * @param oValue  the attribute value
    */
    public void setAttribute(String sName, Object oValue);

    /**
    * Remove the named attribute from the session.
    *
    * @param sName  the attribute name
    */
    public void removeAttribute(String sName);
    }
