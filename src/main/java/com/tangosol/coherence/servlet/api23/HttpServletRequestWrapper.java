package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* The request that the application gets, for 2.3 of the Java Servlet
* specification: its session comes from the SessionHelper, found by the
* ID of the request's cookie or URL.
*/
public class HttpServletRequestWrapper
        extends javax.servlet.http.HttpServletRequestWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletRequestWrapper.
    *
    * @param helper  the SessionHelper
    * @param req     the container's request
    * @param res     the container's response, which gets the session
    *                cookie; null if the caller enters and exits the
    *                request's session itself
    */
    public HttpServletRequestWrapper(SessionHelper helper, HttpServletRequest req,
            HttpServletResponse res)
        {
        super(req);
        m_helper = helper;
        m_res    = res;
        }


    // ----- HttpServletRequest interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession()
        {
        return getSession(true);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession(boolean fCreate)
        {
        return getSession(fCreate, true);
        }

    /**
    * {@inheritDoc}
    */
    public String getRequestedSessionId()
        {
        if (!m_fDecoded)
            {
            HttpServletRequest req     = (HttpServletRequest) getRequest();
            String             sCookie = m_helper.decodeCookie(req);
            String             sUrl    = m_helper.decodeUrl(req);

            m_sRequestedId = sCookie == null ? sUrl : sCookie;
            m_fFromCookie  = sCookie != null;
            m_fFromUrl     = sUrl != null;
            m_fDecoded     = true;
            }
        return m_sRequestedId;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdValid()
        {
        String sId = getRequestedSessionId();
        return sId != null && m_helper.getHttpSessionCollection().isExistent(sId);
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromCookie()
        {
        getRequestedSessionId();
        return m_fFromCookie;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromURL()
        {
        getRequestedSessionId();
        return m_fFromUrl;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromUrl()
        {
        return isRequestedSessionIdFromURL();
        }


    // ----- HttpServletRequestWrapper methods ------------------------------

    /**
    * Return the request's session: the one it already has, else the
    * requested one, else (if asked) a new one.
    *
    * @param fCreate  true to create a session if there is none
    * @param fEnter   true to enter the requested session here (false: the
    *                 caller has entered it, or the session is only looked
    *                 at)
    *
    * @return the session, or null
    */
    public HttpSession getSession(boolean fCreate, boolean fEnter)
        {
        HttpSession session = m_session;
        if (fEnter && session instanceof HttpSessionImpl
                && ((HttpSessionImpl) session).isInvalidated())
            {
            // invalidated during this request: leave it, a new one may follow
            exitSession();
            m_session = session = null;
            }

        if (session == null)
            {
            SessionHelper helper = m_helper;
            String        sId    = getRequestedSessionId();
            boolean       fOwn   = fEnter && m_res != null;

            if (sId != null && (!fOwn || helper.enterSession(sId)))
                {
                session = helper.ensureHttpSession(sId);
                if (fOwn && session == null)
                    {
                    // gone since it was entered
                    helper.exitSession(sId, false);
                    }
                m_fEntered = fOwn && session != null;
                }

            if (session != null)
                {
                if (m_res != null)
                    {
                    // lets a helper re-issue the cookie of a known session
                    helper.encodeCookie(this, m_res, sId, false);
                    }
                }
            else if (fCreate)
                {
                session    = helper.createHttpSession(this, m_res);
                m_fEntered = m_res != null;
                }
            m_session = session;
            }
        return session;
        }

    /**
    * Leave the session this wrapper entered, if any; the helper calls it
    * when the request is done.
    */
    public void exitSession()
        {
        if (m_fEntered)
            {
            m_fEntered = false;
            m_helper.exitSession(m_session.getId(), m_session.isNew());
            }
        }

    /**
    * Return the SessionHelper of this request.
    *
    * @return the SessionHelper
    */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper.
    */
    private final SessionHelper m_helper;

    /**
    * The container's response, or null.
    */
    private final HttpServletResponse m_res;

    /**
    * The request's session, or null.
    */
    private HttpSession m_session;

    /**
    * True if this wrapper entered m_session and has to exit it.
    */
    private boolean m_fEntered;

    /**
    * True once the requested session ID has been decoded.
    */
    private boolean m_fDecoded;

    /**
    * The requested session ID, or null.
    */
    private String m_sRequestedId;

    /**
    * True if the requested session ID came from a cookie.
    */
    private boolean m_fFromCookie;

    /**
    * True if the request's URL carries a session ID.
    */
    private boolean m_fFromUrl;
    }
