package com.tangosol.coherence.servlet.jetty42;

import com.tangosol.coherence.servlet.HttpSessionCollection;

import javax.servlet.http.HttpSession;

/**
 * The DefaultFactory class implements the SessionHelperFactory interface and
 * produces most of the HTTP session management classes used by the session
 * manager.
 * <p>
 * This default factory implementation is for Jetty 4.2.x.
 *
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    /**
     * Returns the Jetty 4.2 HttpSessionImpl, so new sessions also implement SessionManager.Session
     * for the container.
     */
    public HttpSession instantiateHttpSession(HttpSessionCollection coll)
        {
        return new HttpSessionImpl(getSessionHelper(), coll);
        }

    public HttpSession instantiateHttpSession(HttpSessionCollection coll,
                String sId)
        {
        // Same as above, but for a session that already has the identifier sId.
        return new HttpSessionImpl(getSessionHelper(), coll, sId);
        }

    public String toString()
        {
        return "DefaultFactory (Jetty 4.2)\n" + indentString(getDescription(), "  ");
        }
    }
