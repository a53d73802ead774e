package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AttributeHolder;

import javax.servlet.http.HttpSession;

/**
* HttpSessionBindingEvent for 2.3 of the Java Servlet specification.
*/
public class HttpSessionBindingEvent
        extends javax.servlet.http.HttpSessionBindingEvent
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a HttpSessionBindingEvent for 2.3 of the Java Servlet
    * specification.
    *
    * @param session  the HttpSession that is, or was, bound to the attribute
    * @param sName  the name of the affected attribute
    * @param holder  an AttributeHolder wrapping the affected attribute
    */
    public HttpSessionBindingEvent(HttpSession session, String sName, AttributeHolder holder)
        {
        // Only the session and name go to the superclass, so its own value stays null and getValue
        // below supplies the value.
        super(session, sName);
        m_holder = holder;
        }


    // ----- HttpSessionBindingEvent ----------------------------------------

    /**
    * Return the value of the attribute that has been added, removed or
    * replaced.  If the attribute was added (or bound), this is the value
    * of the attribute. If it was removed (or unbound), this is the value
    * before it was removed. If it was replaced (or "rebound"), this is the
    * value before it was replaced.
    *
    * @return the value of the attribute added, removed or replaced
    */
    public Object getValue()
        {
        // always delegate to the AttributeHolder, so that the value is
        // obtained through the holder rather than cached in the event

        final AttributeHolder holder = m_holder;
        // Each call reads the holder's current value, so a null holder yields null.
        return holder == null ? null : holder.getValue();
        }


    // ---- data members ----------------------------------------------------

    /**
    * Storage for the AttributeHolder wrapped by this Servlet 2.3 view of
    * the event.
    */
    protected AttributeHolder m_holder;
    }
