package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* The response that the application gets, for 2.3 of the Java Servlet
* specification: URLs are encoded with the session ID by the SessionHelper.
*/
public class HttpServletResponseWrapper
        extends javax.servlet.http.HttpServletResponseWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletResponseWrapper.
    *
    * @param helper  the SessionHelper
    * @param res     the container's response
    * @param req     the wrapped request of this response
    */
    public HttpServletResponseWrapper(SessionHelper helper, HttpServletResponse res,
            HttpServletRequest req)
        {
        super(res);
        m_helper = helper;
        m_req    = req;
        }


    // ----- HttpServletResponse interface ----------------------------------

    /**
    * {@inheritDoc}
    */
    public String encodeURL(String sUrl)
        {
        return m_helper.isUrlEncodeEnabled() ? m_helper.encodeUrl(sUrl, m_req) : sUrl;
        }

    /**
    * {@inheritDoc}
    */
    public String encodeUrl(String sUrl)
        {
        return encodeURL(sUrl);
        }

    /**
    * {@inheritDoc}
    */
    public String encodeRedirectURL(String sUrl)
        {
        return encodeURL(sUrl);
        }

    /**
    * {@inheritDoc}
    */
    public String encodeRedirectUrl(String sUrl)
        {
        return encodeURL(sUrl);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper.
    */
    private final SessionHelper m_helper;

    /**
    * The wrapped request of this response.
    */
    private final HttpServletRequest m_req;
    }
