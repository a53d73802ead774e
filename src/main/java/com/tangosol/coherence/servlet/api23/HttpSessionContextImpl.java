package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.IteratorEnumerator;
import com.tangosol.util.NullImplementation;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* HttpSessionContextImpl for 2.3 of the Java Servlet specification.
* <p>
* Security note: session enumeration and lookup through this context
* are disabled when the strict setting is enabled.
*/
public class HttpSessionContextImpl
        extends Base
        implements HttpSessionContext
    {
    /**
    * Construct a HttpSession Context for 2.3 of the Java Servlet
    * specification.
    *
    * @param helper  the SessionHelper responsible for loading the
    *                appropriate context for enumeration and retrieval
    * @param fStrict  sets the maximum degree of security; disallowing
    *                session enumeration
    */
    public HttpSessionContextImpl(final SessionHelper helper,
            final boolean fStrict)
        {
        // A null helper is tolerated by getDescription but not by non-strict getIds or getSession.
        // fStrict always overrides the field's default.
        m_helper  = helper;
        m_fStrict = fStrict;
        }

    /**
    * Returns an Enumeration of all the session identifiers for this
    * context, via an enumeration over the iterator of session identifiers
    * provided by the collection.
    * <p>
    * Security note: this method will return an empty enumeration if the
    * Strict setting disallows it.
    *
    * @return the enumeration of session identifiers
    *
    * @deprecated see {@link javax.servlet.http.HttpSessionContext#getIds}
    */
    public Enumeration getIds()
        {
        final Enumeration enmr;
        // In strict mode the result is an empty enumeration, never null.
        if (isStrict())
            {
            // zero session IDs enumerated, if strict
            enmr = NullImplementation.getEnumeration();
            }
        else
            {
            // The enumeration wraps the collection's id iterator and is not a copy.
            enmr = new IteratorEnumerator(
                    getSessionHelper().getHttpSessionCollection().iterateIds());
            }
        return enmr;
        }

    /**
    * Returns the HttpSession bound to given session identifier for this
    * context.
    * <p>
    * Security note: this method will return <code>null</code> if the
    * Strict setting disallows it.
    *
    * @return the HttpSession bound to given session identifier for this
    *         context
    *
    * @deprecated see {@link javax.servlet.http.HttpSessionContext#getSession}
    */
    public HttpSession getSession(String sId)
        {
        final HttpSession session;
        if (isStrict())
            {
            // In strict mode the caller cannot tell a denied lookup from an unknown id.
            session = null;
            }
        else
            {
            // Non-strict lookup is delegated to the helper's ensureHttpSession.
            session = getSessionHelper().ensureHttpSession(sId);
            }
        return session;
        }


    // ----- utility methods (not HttpSessionContext methods) ---------------

    /**
    * Produce a human-readable representation of the
    * HttpSessionContextImpl.
    *
    * @return a description of the HttpSessionContextImpl
    */
    public String toString()
        {
        return "HttpSessionContextImpl (2.3)\n" +
               indentString(getDescription(), "  ");
        }

    /**
    * Called by the toString method, the following method returns only the
    * details of this particular instance, without delegating to any
    * super.toString(). This method exists to facilitate logging or viewing
    * complex inheritance hierarchies.
    *
    * @return a description of the specific attributes of this instance.
    */
    protected String getDescription()
        {
        final StringBuilder sb = new StringBuilder();

        // null-safe so that this method can be called even if
        // no helper was provided
        final SessionHelper helper = getSessionHelper();

        sb.append("SessionHelper")
          .append(helper == null ? "==null" : "!=null")
          .append("\nStrict (disallows session enumeration)=")
          .append(isStrict());

        return sb.toString();
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Getter for the SessionHelper that created this
    * HttpSessionContextImpl.
    *
    * @return the SessionHelper used to create the context
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Determines whether accessing this context's session enumeration is
    * possible.
    *
    * @return <code>true</code> if session enumeration should be prohibited
    */
    protected boolean isStrict()
        {
        return m_fStrict;
        }


    // ----- data members ---------------------------------------------------

    /**
    * Storage for the SessionHelper that created this
    * HttpSessionContextImpl.
    */
    private SessionHelper m_helper;

    /**
    * Storage for the strict flag that determines whether the session
    * enumeration functionality is prohibited.
    */
    private boolean m_fStrict = true;
    }
