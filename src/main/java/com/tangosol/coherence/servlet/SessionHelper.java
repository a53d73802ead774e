package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper;
import com.tangosol.coherence.servlet.api23.HttpServletResponseWrapper;
import com.tangosol.coherence.servlet.api23.ServletConfigWrapper;
import com.tangosol.coherence.servlet.management.HttpSessionManager;
import com.tangosol.coherence.servlet.management.HttpSessionManagerMBean;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.io.IOException;

import java.lang.management.ManagementFactory;

import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
* The SessionHelper of one web application (servlet context): it runs the
* application's servlets and filters with requests whose sessions live in
* the cluster, and reads and writes the session IDs in cookies and URLs.
*/
public class SessionHelper
        extends Base
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a SessionHelper; {@link #configure()} completes it.
    *
    * @param factory  the factory that created this helper
    * @param ctx      the container's servlet context
    */
    public SessionHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        m_factory = factory;
        m_ctx     = ctx;
        }


    // ----- configuration --------------------------------------------------

    /**
    * Read the configuration from the servlet context parameters and create
    * the session collection, the application's listeners, the context
    * attribute cache and the wrapped servlet context.
    */
    protected void configure()
        {
        ServletContext ctx = getServletContext();

        m_fCookiesEnabled       = getBooleanParameter(ctx, "coherence-session-cookies-enabled", true);
        m_sCookieName           = getParameter(ctx, "coherence-session-cookie-name", "JSESSIONID");
        m_sCookieDomain         = getParameter(ctx, "coherence-session-cookie-domain", null);
        m_sCookiePath           = getParameter(ctx, "coherence-session-cookie-path", null);
        m_cCookieMaxAge         = getIntParameter(ctx, "coherence-session-cookie-max-age", -1);
        m_fUrlEncodeEnabled     = getBooleanParameter(ctx, "coherence-session-urlencode-enabled", true);
        m_fUrlDecodeByContainer = getBooleanParameter(ctx, "coherence-session-urldecode-bycontainer", false);
        m_cMillisDaemonCycle    = 1000L * getIntParameter(ctx, "coherence-reaperdaemon-cycle-seconds", 300);

        // the application name: the context's name, else its path, else "/"
        String sAppName = ctx.getServletContextName();
        if (sAppName == null || sAppName.length() == 0)
            {
            // getContextPath exists from Servlet 2.5 on
            sAppName = ctx.getMajorVersion() > 2 || ctx.getMinorVersion() >= 5
                    ? ctx.getContextPath() : null;
            if (sAppName == null || sAppName.length() == 0)
                {
                sAppName = "/";
                }
            }
        m_sAppName = getParameter(ctx, "coherence-application-name", sAppName);

        // the session collection
        HttpSessionCollection coll = (HttpSessionCollection) instantiate(getParameter(ctx,
                "coherence-sessioncollection-class",
                "com.tangosol.coherence.servlet.TraditionalHttpSessionCollection"));
        if (coll instanceof AbstractHttpSessionCollection)
            {
            ((AbstractHttpSessionCollection) coll).configure(ctx, m_sAppName);
            }
        m_coll = coll;

        // the application's listeners; the session ones also go to the collection
        String sListeners = getParameter(ctx, "coherence-eventlisteners", null);
        if (sListeners != null)
            {
            String[] asName = sListeners.split(",");
            for (int i = 0; i < asName.length; i++)
                {
                String sName = asName[i].trim();
                if (sName.length() > 0)
                    {
                    EventListener listener = (EventListener) instantiate(sName);
                    m_listeners.add(listener);
                    if (listener instanceof HttpSessionListener)
                        {
                        coll.addHttpSessionListener((HttpSessionListener) listener);
                        }
                    if (listener instanceof HttpSessionAttributeListener)
                        {
                        coll.addHttpSessionAttributeListener((HttpSessionAttributeListener) listener);
                        }
                    }
                }
            }

        if (getBooleanParameter(ctx, "coherence-servletcontext-clustered", false))
            {
            m_cacheContextAttributes = CacheFactory.getCache(CONTEXT_ATTRIBUTE_CACHE);
            }

        m_ctxWrapped = getFactory().instantiateServletContext();

        checkStoredConfiguration();
        }

    /**
    * Return the value of a servlet context parameter.
    *
    * @param ctx       the servlet context
    * @param sName     the parameter name
    * @param sDefault  the value when the parameter is missing or blank
    *
    * @return the trimmed value, or the default
    */
    protected static String getParameter(ServletContext ctx, String sName, String sDefault)
        {
        String sValue = ctx.getInitParameter(sName);
        return sValue == null || (sValue = sValue.trim()).length() == 0 ? sDefault : sValue;
        }

    /**
    * Return the value of an int servlet context parameter.
    *
    * @param ctx       the servlet context
    * @param sName     the parameter name
    * @param nDefault  the value when the parameter is missing or blank
    *
    * @return the value
    */
    protected static int getIntParameter(ServletContext ctx, String sName, int nDefault)
        {
        return Integer.parseInt(getParameter(ctx, sName, String.valueOf(nDefault)));
        }

    /**
    * Return the value of a boolean servlet context parameter.
    *
    * @param ctx       the servlet context
    * @param sName     the parameter name
    * @param fDefault  the value when the parameter is missing or blank
    *
    * @return the value
    */
    protected static boolean getBooleanParameter(ServletContext ctx, String sName, boolean fDefault)
        {
        return Boolean.valueOf(getParameter(ctx, sName, String.valueOf(fDefault))).booleanValue();
        }

    /**
    * Create an instance of the named class with its no-arg constructor,
    * loaded as SessionHelperManager.loadClass loads it.
    *
    * @param sClass  the class name
    *
    * @return the new instance
    */
    protected static Object instantiate(String sClass)
        {
        try
            {
            return SessionHelperManager.loadClass(sClass).newInstance();
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e, PRODUCT_BANNER + ": cannot instantiate " + sClass);
            }
        }


    // ----- request processing ---------------------------------------------

    /**
    * Run the application's servlet with the request and response wrapped,
    * then leave the session the request entered.
    *
    * @param servlet  the application's servlet
    * @param req      the container's request
    * @param res      the container's response
    *
    * @throws ServletException  as thrown by the servlet
    * @throws IOException       as thrown by the servlet
    */
    public void service(Servlet servlet, ServletRequest req, ServletResponse res)
            throws ServletException, IOException
        {
        HttpServletRequestWrapper reqWrap = (HttpServletRequestWrapper)
                wrapServletRequest(req, (HttpServletResponse) res);
        if (reqWrap == req)
            {
            // already wrapped by this helper (a wrapped filter ran first)
            servlet.service(req, res);
            return;
            }

        try
            {
            servlet.service(reqWrap, new HttpServletResponseWrapper(
                    this, (HttpServletResponse) res, reqWrap));
            }
        finally
            {
            reqWrap.exitSession();
            }
        }

    /**
    * Run the application's filter with the request and response wrapped,
    * then leave the session the request entered.
    *
    * @param filter  the application's filter
    * @param req     the container's request
    * @param res     the container's response
    * @param chain   the filter chain
    *
    * @throws ServletException  as thrown by the filter
    * @throws IOException       as thrown by the filter
    */
    public void filter(Filter filter, ServletRequest req, ServletResponse res, FilterChain chain)
            throws ServletException, IOException
        {
        HttpServletRequestWrapper reqWrap = (HttpServletRequestWrapper)
                wrapServletRequest(req, (HttpServletResponse) res);
        if (reqWrap == req)
            {
            // already wrapped by this helper
            filter.doFilter(req, res, chain);
            return;
            }

        try
            {
            filter.doFilter(reqWrap, new HttpServletResponseWrapper(
                    this, (HttpServletResponse) res, reqWrap), chain);
            }
        finally
            {
            reqWrap.exitSession();
            }
        }

    /**
    * Wrap a request so that its sessions come from this helper. A request
    * that this helper already wrapped, or that is no HTTP request, is
    * returned as is.
    *
    * @param req  the request
    * @param res  the response that gets the session cookie; null if the
    *             caller enters and exits the request's session itself
    *
    * @return the wrapped request
    */
    public ServletRequest wrapServletRequest(ServletRequest req, HttpServletResponse res)
        {
        boolean fOurs = req instanceof HttpServletRequestWrapper
                && ((HttpServletRequestWrapper) req).getSessionHelper() == this;
        return fOurs || !(req instanceof HttpServletRequest) ? req
                : new HttpServletRequestWrapper(this, (HttpServletRequest) req, res);
        }

    /**
    * Wrap a servlet's configuration so that it gives the wrapped context.
    *
    * @param cfg  the container's servlet configuration
    *
    * @return the wrapped configuration
    */
    public ServletConfig wrapServletConfig(ServletConfig cfg)
        {
        return new ServletConfigWrapper(cfg, getWrappedServletContext());
        }

    /**
    * Wrap a filter's configuration so that it gives the wrapped context.
    *
    * @param cfg  the container's filter configuration
    *
    * @return the wrapped configuration
    */
    public FilterConfig wrapFilterConfig(FilterConfig cfg)
        {
        return new ServletConfigWrapper(cfg, getWrappedServletContext());
        }


    // ----- sessions -------------------------------------------------------

    /**
    * Enter the session with the given ID if it exists: the calling thread
    * holds it (and, with locking, its lock) until exitSession.
    *
    * @param sId  the session ID, or null
    *
    * @return true if the session exists and was entered
    */
    public boolean enterSession(String sId)
        {
        if (sId == null)
            {
            return false;
            }

        HttpSessionCollection coll = getHttpSessionCollection();
        coll.enter(sId, true);
        if (coll.isExistent(sId))
            {
            return true;
            }
        coll.exit(sId, true);
        return false;
        }

    /**
    * Leave a session that was entered: write its changes to the cluster
    * and release it. A lost concurrent write is logged.
    *
    * @param sId   the session ID
    * @param fNew  true if the request created the session
    */
    public void exitSession(String sId, boolean fNew)
        {
        HttpSessionCollection coll = getHttpSessionCollection();
        try
            {
            coll.passivate(sId);
            }
        catch (ConcurrentModificationException e)
            {
            getServletContext().log(PRODUCT_BANNER + ": the changes to session "
                    + sId + " were lost to a concurrent update", e);
            }
        finally
            {
            coll.exit(sId, true);
            }
        }

    /**
    * Return an HttpSession for the existing session with the given ID.
    *
    * @param sId  the session ID
    *
    * @return the HttpSession, or null if there is no such session
    */
    public HttpSession ensureHttpSession(String sId)
        {
        HttpSessionCollection coll = getHttpSessionCollection();
        return coll.get(sId) == null ? null : getFactory().instantiateHttpSession(coll, sId);
        }

    /**
    * Create a new session and enter it; its cookie goes to the response.
    *
    * @param req  the request creating the session
    * @param res  the response, or null
    *
    * @return the new HttpSession
    */
    public HttpSession createHttpSession(HttpServletRequest req, HttpServletResponse res)
        {
        HttpSessionCollection coll    = getHttpSessionCollection();
        HttpSession           session = getFactory().instantiateHttpSession(coll);
        String                sId     = session.getId();

        coll.enter(sId, true);
        if (res != null)
            {
            encodeCookie(req, res, sId, true);
            }
        coll.postCreate(session);
        return session;
        }

    /**
    * Discard a session that is gone or was just invalidated.
    *
    * @param sId  the session ID
    */
    public void killSession(String sId)
        {
        getHttpSessionCollection().destroy(sId);
        }


    // ----- session IDs in cookies and URLs --------------------------------

    /**
    * Return the session ID of the request's session cookie.
    *
    * @param req  the container's request
    *
    * @return the cookie's session ID, or null
    */
    public String decodeCookie(HttpServletRequest req)
        {
        Cookie[] acookie = m_fCookiesEnabled ? req.getCookies() : null;
        if (acookie != null)
            {
            for (int i = 0; i < acookie.length; i++)
                {
                String sValue = acookie[i].getValue();
                if (m_sCookieName.equals(acookie[i].getName())
                        && sValue != null && sValue.length() > 0)
                    {
                    return sValue;
                    }
                }
            }
        return null;
        }

    /**
    * Send the session cookie if the session is new.
    *
    * @param req   the request
    * @param res   the response
    * @param sId   the session ID
    * @param fNew  true if the cookie has to be sent
    */
    public void encodeCookie(HttpServletRequest req, HttpServletResponse res,
            String sId, boolean fNew)
        {
        if (fNew && m_fCookiesEnabled)
            {
            String sPath = m_sCookiePath;
            if (sPath == null)
                {
                sPath = req.getContextPath();
                if (sPath == null || sPath.length() == 0)
                    {
                    sPath = "/";
                    }
                }

            Cookie cookie = new Cookie(m_sCookieName, sId);
            cookie.setPath(sPath);
            if (m_sCookieDomain != null)
                {
                cookie.setDomain(m_sCookieDomain);
                }
            cookie.setMaxAge(m_cCookieMaxAge);
            res.addCookie(cookie);
            }
        }

    /**
    * Determine whether this helper reads the session ID from the request
    * URI itself (else the container's decoding is used).
    *
    * @return false if "coherence-session-urldecode-bycontainer" is set
    */
    public boolean isUseDefaultSessionIdDecoding()
        {
        return !m_fUrlDecodeByContainer;
        }

    /**
    * Return the session ID that the request's URL carries.
    *
    * @param req  the container's request
    *
    * @return the URL's session ID, or null
    */
    public String decodeUrl(HttpServletRequest req)
        {
        if (isUseDefaultSessionIdDecoding())
            {
            return decodeUri(req.getRequestURI());
            }
        return req.isRequestedSessionIdFromURL() ? req.getRequestedSessionId() : null;
        }

    /**
    * Return the session ID of a ";jsessionid=" path parameter.
    *
    * @param sUri  the request URI
    *
    * @return the session ID, or null
    */
    public String decodeUri(String sUri)
        {
        int of = sUri == null ? -1 : sUri.indexOf(URL_ID_PARAM);
        if (of < 0)
            {
            return null;
            }

        of += URL_ID_PARAM.length();
        int    ofEnd = sUri.indexOf(';', of);
        String sId   = ofEnd < 0 ? sUri.substring(of) : sUri.substring(of, ofEnd);
        return sId.length() > 0 ? sId : null;
        }

    /**
    * Determine whether encodeURL may add the session ID to URLs.
    *
    * @return the "coherence-session-urlencode-enabled" setting
    */
    public boolean isUrlEncodeEnabled()
        {
        return m_fUrlEncodeEnabled;
        }

    /**
    * Add the session ID to a URL when the client may not send the cookie:
    * cookies are off, the session is new, or its ID came from the URL.
    *
    * @param sUrl  the URL
    * @param req   the (wrapped) request
    *
    * @return the URL, encoded if needed
    */
    public String encodeUrl(String sUrl, HttpServletRequest req)
        {
        HttpSession session = req.getSession(false);
        if (session != null && (!m_fCookiesEnabled || session.isNew()
                || !req.isRequestedSessionIdFromCookie()))
            {
            sUrl = encodeUrl(sUrl, session.getId());
            }
        return sUrl;
        }

    /**
    * Add the ";jsessionid=" path parameter to a URL, before any query or
    * fragment.
    *
    * @param sUrl  the URL
    * @param sId   the session ID
    *
    * @return the encoded URL
    */
    protected String encodeUrl(String sUrl, String sId)
        {
        int of = sUrl.length();
        int ofQuery = sUrl.indexOf('?');
        int ofFrag  = sUrl.indexOf('#');
        if (ofQuery >= 0)
            {
            of = ofQuery;
            }
        if (ofFrag >= 0 && ofFrag < of)
            {
            of = ofFrag;
            }
        return sUrl.substring(0, of) + URL_ID_PARAM + sId + sUrl.substring(of);
        }


    // ----- management -----------------------------------------------------

    /**
    * Start the reaper daemon and register the HttpSessionManager MBean.
    */
    protected void startManagement()
        {
        SessionReaperDaemon daemon = new SessionReaperDaemon(this);
        m_daemon = daemon;
        daemon.start();

        try
            {
            ObjectName name = getMBeanName();
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new HttpSessionManager(this, daemon.getStatistics()), name);
            m_nameMBean = name;
            }
        catch (Exception e)
            {
            LOGGER.log(Level.WARNING, "Failed to register the HttpSessionManager MBean", e);
            }
        }

    /**
    * Stop the reaper daemon and unregister the HttpSessionManager MBean.
    */
    protected void stopManagement()
        {
        SessionReaperDaemon daemon = m_daemon;
        if (daemon != null)
            {
            daemon.stop();
            }

        ObjectName name = m_nameMBean;
        if (name != null)
            {
            m_nameMBean = null;
            try
                {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
                }
            catch (Exception e)
                {
                LOGGER.log(Level.WARNING, "Failed to unregister the HttpSessionManager MBean", e);
                }
            }
        }

    /**
    * Return the name under which this web application's
    * HttpSessionManager MBean is registered; it tells apart the web
    * applications of one application name in this JVM.
    *
    * @return the MBean name
    */
    protected ObjectName getMBeanName()
            throws MalformedObjectNameException
        {
        return new ObjectName(HttpSessionManagerMBean.class.getPackage().getName()
                + ":" + HttpSessionManagerMBean.OBJECT_TYPE
                + ",appId=" + ObjectName.quote(getApplicationName())
                + ",contextId=" + System.identityHashCode(getServletContext()));
        }

    /**
    * Store this member's collection configuration in the cluster under the
    * application name, or, if another member stored one first, log the
    * option in which this member's configuration differs.
    */
    protected void checkStoredConfiguration()
        {
        HttpSessionCollection coll = getHttpSessionCollection();
        if (!(coll instanceof HttpSessionCollectionConfiguration))
            {
            return;
            }

        HttpSessionCollectionConfiguration config = (HttpSessionCollectionConfiguration) coll;
        NamedCache cache = CacheFactory.getCache(CONFIGURATION_CACHE_NAME);
        String     sApp  = getApplicationName();

        cache.lock(sApp, -1L);
        try
            {
            Object oStored = cache.get(sApp);
            if (oStored == null)
                {
                cache.put(sApp, config);
                }
            else
                {
                String sMsg = config.checkCompatible((HttpSessionCollectionConfiguration) oStored);
                if (sMsg != null)
                    {
                    LOGGER.log(Level.WARNING, PRODUCT_BANNER + ": the configuration of application \""
                            + sApp + "\" is incompatible with the one stored in the cluster: " + sMsg);
                    }
                }
            }
        finally
            {
            cache.unlock(sApp);
            }
        }

    /**
    * Remove the collection configuration stored in the cluster for this
    * application, so that the next member to start stores its own.
    */
    public void clearStoredConfiguration()
        {
        AbstractHttpSessionCollection.removeBlind(
                CacheFactory.getCache(CONFIGURATION_CACHE_NAME), getApplicationName());
        }

    /**
    * Return the reaper daemon of this web application.
    *
    * @return the SessionReaperDaemon, or null if it was not started
    */
    public SessionReaperDaemon getSessionReaperDaemon()
        {
        return m_daemon;
        }

    /**
    * Return the time between the starts of two reap cycles.
    *
    * @return the cycle in milliseconds (coherence-reaperdaemon-cycle-seconds)
    */
    public long getDaemonCycleMillis()
        {
        return m_cMillisDaemonCycle;
        }


    // ----- inner class: SessionReaperDaemon ---------------------------------

    /**
    * The daemon that invalidates expired sessions: each cycle runs a reap
    * task over the potentially expired session IDs, and the task schedules
    * the next cycle.
    */
    public static class SessionReaperDaemon
        {
        /**
        * Create the daemon of the given SessionHelper.
        *
        * @param helper  the SessionHelper whose sessions are reaped
        */
        public SessionReaperDaemon(SessionHelper helper)
            {
            m_helper = helper;
            }

        /**
        * Return the time used to schedule and measure reap cycles.
        *
        * @return the current time in milliseconds
        */
        public static long getSafeTimeMillis()
            {
            return Base.getSafeTimeMillis();
            }

        /**
        * Schedule the first reap cycle one cycle from now.
        */
        public void start()
            {
            long ldtFirst = getSafeTimeMillis() + m_helper.getDaemonCycleMillis();
            m_statistics.setNextReapTime(ldtFirst);
            scheduleTask(instantiateStartReapingTask(), ldtFirst);
            }

        /**
        * Stop the daemon; scheduled cycles do not run.
        */
        public void stop()
            {
            m_executor.shutdownNow();
            }

        /**
        * Create the task that starts a reap cycle: it builds a reap task
        * over the collection's potentially expired session IDs and runs it.
        *
        * @return the task starting the next reap cycle
        */
        public Runnable instantiateStartReapingTask()
            {
            return new Runnable()
                {
                public void run()
                    {
                    SessionHelper helper = m_helper;
                    new SessionReapTask(helper, m_statistics,
                            helper.getHttpSessionCollection().iteratePotentiallyExpiredIds()).run();
                    }
                };
            }

        /**
        * Schedule a task to run at the given time.
        *
        * @param task     the task
        * @param ldtWhen  the time to run it at
        */
        public void scheduleTask(Runnable task, long ldtWhen)
            {
            try
                {
                m_executor.schedule(task, Math.max(0L, ldtWhen - getSafeTimeMillis()),
                        TimeUnit.MILLISECONDS);
                }
            catch (RejectedExecutionException e)
                {
                // the daemon was stopped
                }
            }

        /**
        * Return the reaper statistics.
        *
        * @return the SessionReaperStatistics of this daemon
        */
        public SessionReaperStatistics getStatistics()
            {
            return m_statistics;
            }

        // ----- data members -----------------------------------------------

        /**
        * The SessionHelper whose sessions are reaped.
        */
        private final SessionHelper m_helper;

        /**
        * The figures of the reap cycles.
        */
        private final SessionReaperStatistics m_statistics = new SessionReaperStatistics();

        /**
        * The daemon thread that runs the reap cycles.
        */
        private final ScheduledExecutorService m_executor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
                {
                public Thread newThread(Runnable task)
                    {
                    Thread thread = new Thread(task, "SessionReaperDaemon");
                    thread.setDaemon(true);
                    return thread;
                    }
                });
        }


    // ----- life cycle -----------------------------------------------------

    /**
    * Count a wrapped servlet that has been initialized.
    */
    public void servletInitialized()
        {
        initialized();
        }

    /**
    * Note that a wrapped servlet has been destroyed.
    */
    public void servletDestroyed()
        {
        destroyed();
        }

    /**
    * Count a wrapped filter that has been initialized.
    */
    public void filterInitialized()
        {
        initialized();
        }

    /**
    * Note that a wrapped filter has been destroyed.
    */
    public void filterDestroyed()
        {
        destroyed();
        }

    /**
    * Count a wrapped servlet or filter that has been initialized; the first
    * one starts the management, which stops with the last one.
    */
    protected synchronized void initialized()
        {
        if (++m_cInitialized == 1)
            {
            startManagement();
            }
        }

    /**
    * Note that a wrapped servlet or filter has been destroyed; destroy this
    * helper with the last one.
    */
    protected synchronized void destroyed()
        {
        if (m_cInitialized > 0 && --m_cInitialized == 0)
            {
            destroy();
            }
        }

    /**
    * Destroy this helper: shut the collection down and let the
    * SessionHelperManager forget it.
    */
    protected void destroy()
        {
        stopManagement();
        getHttpSessionCollection().shutdown();
        SessionHelperManager.removeSessionHelper(getServletContext());
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the factory that created this helper.
    *
    * @return the factory
    */
    public SessionHelperFactory getFactory()
        {
        return m_factory;
        }

    /**
    * Return the container's servlet context.
    *
    * @return the original servlet context
    */
    public ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Return the servlet context that the application sees.
    *
    * @return the wrapped servlet context
    */
    public ServletContext getWrappedServletContext()
        {
        return m_ctxWrapped;
        }

    /**
    * Return the session collection.
    *
    * @return the HttpSessionCollection
    */
    public HttpSessionCollection getHttpSessionCollection()
        {
        return m_coll;
        }

    /**
    * Return the application's listeners (from "coherence-eventlisteners").
    *
    * @return the Listeners
    */
    public Listeners getListeners()
        {
        return m_listeners;
        }

    /**
    * Return the cache of the clustered servlet context attributes.
    *
    * @return the cache, or null if the context is not clustered
    */
    public NamedCache getServletContextAttributeCache()
        {
        return m_cacheContextAttributes;
        }

    /**
    * Return the application name; applications of the same name share
    * sessions and clustered context attributes.
    *
    * @return the application name
    */
    public String getApplicationName()
        {
        return m_sAppName;
        }


    // ----- constants ------------------------------------------------------

    /**
    * The name that messages and servlet information carry.
    */
    public static final String PRODUCT_BANNER = "Clustered HTTP Sessions 1.0";

    /**
    * The name of the cache of clustered servlet context attributes.
    */
    public static final String CONTEXT_ATTRIBUTE_CACHE = "servletcontext-storage";

    /**
    * The path parameter that carries the session ID in URLs.
    */
    protected static final String URL_ID_PARAM = ";jsessionid=";

    /**
    * The name of the cache of the collection configurations stored by
    * application name.
    */
    public static final String CONFIGURATION_CACHE_NAME = "session-management";

    /**
    * The logger.
    */
    private static final Logger LOGGER = Logger.getLogger(SessionHelper.class.getName());


    // ----- data members ---------------------------------------------------

    /**
    * The factory that created this helper.
    */
    private final SessionHelperFactory m_factory;

    /**
    * The container's servlet context.
    */
    private final ServletContext m_ctx;

    /**
    * The servlet context that the application sees.
    */
    private ServletContext m_ctxWrapped;

    /**
    * The session collection.
    */
    private HttpSessionCollection m_coll;

    /**
    * The application's listeners.
    */
    private final Listeners m_listeners = new Listeners();

    /**
    * The cache of clustered context attributes, or null.
    */
    private NamedCache m_cacheContextAttributes;

    /**
    * The application name.
    */
    private String m_sAppName;

    /**
    * The number of wrapped servlets and filters initialized and not yet
    * destroyed.
    */
    private int m_cInitialized;

    /**
    * True if session IDs go in cookies.
    */
    private boolean m_fCookiesEnabled;

    /**
    * The session cookie's name.
    */
    private String m_sCookieName;

    /**
    * The session cookie's domain, or null.
    */
    private String m_sCookieDomain;

    /**
    * The session cookie's path, or null for the context path.
    */
    private String m_sCookiePath;

    /**
    * The session cookie's max age in seconds (-1: till the browser closes).
    */
    private int m_cCookieMaxAge;

    /**
    * True if encodeURL adds the session ID to URLs.
    */
    private boolean m_fUrlEncodeEnabled;

    /**
    * True if the container decodes session IDs from URLs.
    */
    private boolean m_fUrlDecodeByContainer;

    /**
    * The time between the starts of two reap cycles in milliseconds.
    */
    private long m_cMillisDaemonCycle;

    /**
    * The reaper daemon, or null while it is not started.
    */
    private SessionReaperDaemon m_daemon;

    /**
    * The name of the registered HttpSessionManager MBean, or null.
    */
    private ObjectName m_nameMBean;
    }
