package com.tangosol.coherence.servlet.servletexec50;

import com.newatlanta.servletexec.Request;
import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* A javax.servlet.http.HttpServletResponse proxy, used to wrap a ServletExec
* HTTP response implementation.
*/
public class HttpServletResponseWrapper
        extends com.tangosol.coherence.servlet.api23.HttpServletResponseWrapper
    {
    // ----- constructor ----------------------------------------------------

    /**
    * Constructor
    *
    * @param helper   the SessionHelper that created this HttpServletResponseWrapper
    * @param req      the HttpServletRequest that led to this response
    * @param res      the actual response that will be delegated to as needed
    */
    public HttpServletResponseWrapper(SessionHelper helper,
            HttpServletRequest req, HttpServletResponse res)
        {
        super(helper, req, res);
        }


    // ----- HttpServletResponseWrapper interface ---------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public void addCookie(Cookie cookie)
        {
        SessionHelper helper        = getSessionHelper();
        Request       req           = (Request) getHttpServletRequest();
        // The request's current include level; it is non-zero while output is being produced
        // inside an include.
        int           nIncludeLevel = req.getIncludeLevel();
        // Only session id cookies set inside an include take this path. Servlets running inside an
        // include cannot set headers, so the level is dropped to 0 for the add.
        if (nIncludeLevel > 0 && helper.isSessionIdCookie(cookie))
            {
            try
                {
                // disable any level of include
                req.setIncludeLevel(0);
                // The finally block restores the level even if the add throws, so the rest of the
                // include runs at its original level.
                super.addCookie(cookie);
                }
            finally
                {
                // restore previous level of include
                req.setIncludeLevel(nIncludeLevel);
                }
            }
        else
            {
            // normal cookie addition
            super.addCookie(cookie);
            }
        }
    }
