package com.tangosol.coherence.servlet.jetty42;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;

import org.mortbay.jetty.servlet.SessionManager;

/**
 * The HttpSessionImpl class extends the Servlet 2.3 HttpSessionImpl and
 * implements the Jetty SessionManager.Session interface.
 *
 */
public class HttpSessionImpl
        extends com.tangosol.coherence.servlet.api23.HttpSessionImpl
        implements SessionManager.Session
    {
    /**
     * Construct a new HttpSessionImpl that does not represent an existing
     * session.
     *
     * @param helper  the SessionHelper that owns this session
     * @param coll    the HttpSessionCollection for the session
     */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection coll)
        {
        // With no key given, the new object does not represent an existing session.
        super(helper, coll);
        }

    /**
     * Construct a new HttpSessionImpl that represents an existing session
     * with the specified (session id) key.
     *
     * @param helper  the SessionHelper that owns this session
     * @param coll    the HttpSessionCollection for the session
     * @param sKey    the existing session's identifier
     */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection coll,
                           String sKey)
        {
        // The existing session's identifier is passed on unchanged as its key.
        super(helper, coll, sKey);
        }


    // ----- Session interface ----------------------------------------------

    public boolean isValid()
        {
        // Always reports valid; this method reads no session state at all.
        return true;
        }

    /**
     * Calls from Jetty through this method change no state in this class.
     */
    public void access()
        {
        }
    }
