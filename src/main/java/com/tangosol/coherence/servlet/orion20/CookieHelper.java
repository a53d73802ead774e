package com.tangosol.coherence.servlet.orion20;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
* Session helper for Orion 2.0.
*
* The default session id decoding is turned off; the session id is taken
* from the container's requested session id when it did not come from a
* cookie.
*/
public class CookieHelper
        extends SessionHelper
    {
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
    * {@inheritDoc}
    */
    public boolean isUseDefaultSessionIdDecoding()
        {
        // Returning false turns off the inherited session id decoding, as the class comment
        // describes.
        return false;
        }

    public String decodeUrl(HttpServletRequest request)
        {
        String sValue = request.getRequestedSessionId();
        // Only a non-empty id that the container did not read from a cookie is returned; otherwise
        // this returns null. The id is passed on as-is, with no suffix handling.
        return sValue != null && sValue.length() > 0 &&
               !request.isRequestedSessionIdFromCookie() ?
               sValue : null;
        }
    }
