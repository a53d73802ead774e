package com.tangosol.coherence.servlet.oracle1013;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.cache.LocalCache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Manages HTTP Session management via the JVMRoute request attribute and
* both reading and writing cookies.
*/
public class CookieHelper
        extends SessionHelper
    {
    // ------------------------------------------------------------------------
    // Construction and Configuration

    /**
    * Construct a new <code>SessionHelper</code> for the specified session
    * factory and resource configuration.
    *
    * @param factory  the factory that created this creator
    * @param ctx      the ServletContext to configure for
    */
    public CookieHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        super(factory, ctx);
        }

    /**
    * Finish configuring this Coherence*Web creator.
    */
   protected void configure()
        {
        super.configure();
        }


    // ------------------------------------------------------------------------
    // Session Id reporting and Session cookie management methods

    /**
    * {@inheritDoc}
    */
    public String decodeCookie(HttpServletRequest request)
        {
        String sSessionId = super.decodeCookie(request);
        if (sSessionId != null)
            {
            // The suffix starts at the first '.', and the separator stays with it so it can be
            // compared directly with getAffinitySuffix. For example, "abc123.node1" splits into
            // the id "abc123" and the suffix ".node1".
            int ofSeparator = sSessionId.indexOf(SUFFIX_SEPARATOR);
            if (ofSeparator >= 0)
                {
                String sServerSuffix  = getAffinitySuffix(request);
                String sSessionSuffix = sSessionId.substring(ofSeparator);
                sSessionId            = sSessionId.substring(0, ofSeparator);
                // When the request has no jvmRoute attribute, the server suffix is "". Any
                // suffixed id is then recorded as a mismatch.
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // remember that this session id does not match this server,
                    // which forces that session to have its cookie "re-issued"
                    // the next time that session id is seen
                    m_cacheFailover.put(sSessionId, sSessionSuffix);
                    }
                }
            }

        return sSessionId;
        }

    /**
    * {@inheritDoc}
    */
    public void encodeCookie(HttpServletRequest request,
            HttpServletResponse response, String sId, boolean fNew)
        {
        // remove() both tests and clears the mark, so a mismatch recorded in decodeCookie forces
        // only one re-issue of the cookie.
        if (m_cacheFailover.remove(sId) != null)
            {
            fNew = true;
            }
        // This appends the same suffix that decodeCookie strips. Without a jvmRoute, the bare id
        // is written.
        super.encodeCookie(request, response,
            sId + getAffinitySuffix(request), fNew);
        }

    /**
    * Decode a SessionId from the URL "jsessionid" parameter.
    *
    * @param request  the current request
    *
    * @return the SessionId in from the HTTP request's URL
    */
    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = super.decodeUrl(request);

        // the session id may carry an affinity suffix; we drop it here
        if (sSessionId != null)
            {
            int    ofSeparator = sSessionId.indexOf(SUFFIX_SEPARATOR);
            if (ofSeparator >= 0)
                {
                // Ids from the URL are only trimmed. Unlike decodeCookie, a mismatched suffix here
                // is never recorded in m_cacheFailover.
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }
        return sSessionId;
        }

    /**
    * Encode the session id, including the affinity suffix, into the URL if
    * the session is new or its id was obtained from the URL rather than from
    * a cookie.
    *
    * @param sUrl     the URL to encode
    * @param request  the current request
    *
    * @return the encoded URL
    */
    public String encodeUrl(String sUrl, HttpServletRequest request)
        {
        HttpSession session = request.getSession(false);
        if (session != null)
            {
            // Encode the session id if marked as new (the container is not
            // sure if it has shown itself to be able to set cookies, and
            // will encode it as a precaution) or if the session id was
            // obtained from the url (which is true of the request session
            // id was from the url and not the cookie)
            if (session.isNew() || (request.isRequestedSessionIdFromURL() && !request.isRequestedSessionIdFromCookie()))
                {
                // The URL carries the same suffixed id as the cookie, so decodeUrl must strip it
                // again on the way back in.
                sUrl = encodeUrl(sUrl, session.getId() + getAffinitySuffix(request));
                }
            }
        return sUrl;
        }

    public String getAffinitySuffix(HttpServletRequest request)
        {
        String sSuffix = (String) request.getAttribute("jvmRoute");
        // For jvmRoute "node1" this returns ".node1". It returns "" when the attribute is absent,
        // so ids then go out with no suffix.
        return sSuffix == null ? "" : SUFFIX_SEPARATOR + sSuffix;
        }

    // ------------------------------------------------------------------------
    // Data members

    private LocalCache   m_cacheFailover = new LocalCache(128);

    /**
     * Decoding splits at the first occurrence of this character. An id containing '.' of its own
     * is therefore cut there, and a route containing '.' stays whole in the suffix.
     */
    private static final char SUFFIX_SEPARATOR = '.';
    }
