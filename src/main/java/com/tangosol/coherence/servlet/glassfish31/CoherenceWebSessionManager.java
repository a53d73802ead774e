/*
 * Plugs Coherence*Web session storage into a GlassFish/Catalina context as its session manager.
 * init turns container settings (reap interval, max inactive interval) and fixed defaults into
 * servlet-context init parameters, then gets a SessionHelper built from those parameters. Session
 * creation, lookup, expiry, counting and listing then go through that helper, and the HttpSessions
 * it returns are wrapped in CoherenceWebSession objects bound to this manager. The dispatch hooks
 * pair enter and exit calls around a forward or include. start and stop run init and destroy
 * depending on the inherited initialized flag.
 */
package com.tangosol.coherence.servlet.glassfish31;

import com.sun.enterprise.web.WebModule;
import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.coherence.servlet.SplitHttpSessionCollection;
import com.tangosol.util.Listeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Session;
import org.apache.catalina.core.ApplicationHttpRequest;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.ManagerBase;
import org.apache.catalina.util.LifecycleSupport;

public class CoherenceWebSessionManager
    extends ManagerBase
    implements Lifecycle
    {
    /**
     * Cache for the resolved application name. It stays null until getWebAppName finds a non-null
     * name, and is never reset afterwards.
     */
    private String webAppName;

    /**
     * Set only in init, so every method that uses it needs init to have run first.
     */
    protected SessionHelper sessionHelper;
    protected ServletContext servletContext;

    /**
     * Holds the listeners registered through the three listener methods; only those methods use it
     * here.
     */
    private final LifecycleSupport lifecycle = new LifecycleSupport(this);
    
    /**
     * Interval between checks for expired sessions, in seconds.
     */
    protected int reapInterval = -1;

    /**
     * Minimum reap interval, in seconds.
     */
    public static final int MINIMUM_REAP_INTERVAL = 5;


    // ----- Lifecycle methods ----------------------------------------------

    @Override
    public synchronized void init()
        {
        // Assigned on every call, including a repeated one, so the warning below and all later
        // methods have a logger.
        log = Logger.getLogger(CoherenceWebSessionManager.class.getCanonicalName());

        // start also checks this flag before calling init, so a repeated init only logs and
        // changes nothing.
        if (super.initialized)
            {
            log.log(Level.WARNING, "already initialized");
            return;
            }

        // The container must be a StandardContext; any other type fails here with a
        // ClassCastException.
        StandardContext ctx = (StandardContext) getContainer();
        servletContext = ctx.getServletContext();

        // Resolved now because it is stored as the default coherence-application-name below. It
        // reads servletContext, so it must come after the assignment above.
        String webAppName = getWebAppName();
        // Fails before any init parameter is written, so a rejected init leaves the context
        // unchanged.
        if (null == servletContext || null == webAppName || null == getContainer())
            {
            throw new RuntimeException("ServletContext, webAppName, and container must not be null");
            }

        // warn about prior Coherence*Web settings configured via web.xml, which are ignored
        warnInvalidParam("coherence-servletcontext-clustered");
        // These checks run before this method calls setInitParameter, so they warn only about
        // values that came from the deployment and not about values this method writes.
        warnInvalidParam("coherence-eventlisteners");
        warnInvalidParam("coherence-session-id-length");
        warnInvalidParam("coherence-session-cookies-enabled");
        warnInvalidParam("coherence-session-urlencode-enabled");
        warnInvalidParam("coherence-session-urldecode-bycontainer");
        warnInvalidParam("coherence-session-urlencode-enabled");
        warnInvalidParam("coherence-session-cookie-name");
        warnInvalidParam("coherence-session-cookie-domain");
        warnInvalidParam("coherence-session-cookie-path");
        warnInvalidParam("coherence-session-cookie-max-age");
        warnInvalidParam("coherence-preserve-attributes");
        warnInvalidParam("coherence-distributioncontroller-class");

        // configure Coherence*Web
        if (reapInterval < MINIMUM_REAP_INTERVAL)
            {
            // For example, the default -1 left when the builder never sets an interval, or a
            // configured 3, is logged here and then raised to 5. A value of 5 or more is kept as
            // it is.
            log.log(Level.INFO, "Session reaper interval must be greater then " + MINIMUM_REAP_INTERVAL +
                    " seconds. Configured interval: {0}. Automatically adjusting interval to " + MINIMUM_REAP_INTERVAL +
                    " seconds.", reapInterval);
            reapInterval = MINIMUM_REAP_INTERVAL;
            }
        // Written without the presence check used for the defaults below.
        servletContext.setInitParameter("coherence-reaperdaemon-cycle-seconds", Integer.toString(reapInterval));
            
        // Only a value of zero or more is copied. A value of -1 or below writes nothing, so any
        // expiry setting already in the context is left alone.
        if (maxInactiveInterval > -1)
            {
            servletContext.setInitParameter("coherence-session-expire-seconds", 
                                            Integer.toString(maxInactiveInterval));
            }
        
        //Configure with defaults
        setDefaultServletContextValue("coherence-sessioncollection-class",
                SplitHttpSessionCollection.class.getName());
        
        // Each default is written only when the deployment gave no value, so web.xml settings take
        // precedence.
        setDefaultServletContextValue("coherence-session-locking", "false");
        
        // Uses the name resolved above, which may itself have come from this same parameter.
        setDefaultServletContextValue("coherence-application-name", webAppName);
        
        setDefaultServletContextValue("coherence-reaperdaemon-assume-locality", "false");
        
        //Turn on per application session isolation by default
        setDefaultServletContextValue("coherence-scopecontroller-class", 
                AbstractHttpSessionCollection.ApplicationScopeController.class.getName());
        
        setDefaultServletContextValue("coherence-cluster-owned", "true");
        
        // Written without a presence check, unlike the defaults; the warning above was issued for
        // any web.xml value of these two.
        servletContext.setInitParameter("coherence-distributioncontroller-class", GlassFishHybridController.class.getName());
        servletContext.setInitParameter("coherence-preserve-attributes", "true");
        
        // The helper is built from the context parameters, so this call must follow every
        // setInitParameter above.
        sessionHelper = SessionHelperManager.ensureSessionHelper(servletContext);

        Listeners listeners = new Listeners();
        // The listener receives this manager, so session events from the helper can reach the
        // container side.
        listeners.add(new CoherenceWebSessionListener(servletContext, this));

        this.sessionHelper.setListeners(listeners);
        
        // Called last, once the helper and its listeners are in place.
        super.init();
        }

    /**
     * Leaves any existing value untouched. For example, a web.xml coherence-session-locking of
     * true stays true, and the default false is written only when the parameter is absent.
     */
    protected void setDefaultServletContextValue(String name, String value)
        {
        if (servletContext.getInitParameter(name) == null)
            {
            servletContext.setInitParameter(name, value);
            }
        }

    /**
     * Only logs; the parameter stays in the context.
     */
    protected void warnInvalidParam(String paramName)
        {
        if (servletContext.getInitParameter(paramName) != null)
            {
            log.log(Level.WARNING, "The Coherence*Web configuration "
                                   + paramName
                                   + " <config-param> in web.xml will be ignored.");
            }
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Set the session reaper interval, in seconds.
     * 
     * @param reapInterval time between checks for expired sessions
     */
    protected void setReapInterval(int reapInterval)
        {
        // Takes effect only if called before init, which clamps the value and copies it into the
        // context.
        this.reapInterval = reapInterval;
        }
    
    /**
     * Resolve the application name for the Web module.
     * 
     * @return the application name.
     */
    public String getWebAppName()
        {
        // The name is computed once and then cached, so later changes to the context or descriptor
        // are not seen.
        if (null == webAppName)
            {
            StandardContext context = (StandardContext) getContainer();
            String name;

            // prefer the Coherence*Web name, then the servlet context name,
            // then the display name, then the module or context name
            name = SessionHelper.parseString(servletContext, "coherence-application-name",
                    servletContext.getServletContextName());

            // An empty string counts as missing. For example, with no parameter, no servlet
            // context name and the display name "shop", the result is "shop". Only when the
            // display name is also empty does it fall back to the module component id or the
            // context name.
            if (name == null || name.length() == 0)
                {
                name = context.getDisplayName();
                if (name == null || name.length() == 0)
                    {
                    // container is the inherited field, the same object that getContainer returns.
                    if (container instanceof WebModule)
                        {
                        name = ((WebModule) container).getComponentId();
                        }
                    else
                        {
                        name = context.getName();
                        }
                    }
                }

            // If every source yields null, the cache stays null, so the next call searches again
            // and init rejects the null name.
            webAppName = name;
            log.log(Level.INFO, "{0} defined web-app name: {1}", new Object[]{getName(), webAppName});
            }

        return webAppName;
        }


    // ----- ManagerBase methods --------------------------------------------

    @Override
    public void destroy()
        {
        try
            {
            // The base cleanup runs first, then every servlet context attribute is removed.
            super.destroy();

            Enumeration attributes = servletContext.getAttributeNames();

            while (attributes.hasMoreElements())
                {
                String attrName = (String) attributes.nextElement();
                servletContext.removeAttribute(attrName);
                }
            }
        finally
            {
            // Runs in finally, so the helper is shut down even if the base destroy or the
            // attribute removal throws.
            sessionHelper.contextDestroyed();
            }
        }

    /**
     * No-op: sessions live in the helper's storage, so nothing is read from a local store.
     */
    @Override
    public void load()
            throws IOException
        {
        //supported by container
        }

    /**
     * No-op for the same reason; nothing is written out on unload.
     */
    @Override
    public void unload()
            throws IOException
        {
        //supported by container
        }

    // ----- instance methods -----------------------------------------------
    private HttpSession retrieveInitialSession(HttpServletRequest request)
        {
        //unwrap the request if we are under a wrapping code (e.g. web services)
        if (request instanceof HttpServletRequestWrapper)
            {
            // getSession(false) returns an existing session only and never creates one just to
            // send a signal.
            HttpServletRequest unwrappedRequest = (HttpServletRequest)sessionHelper.unwrapServletRequest(request);
            return unwrappedRequest.getSession(false);
            }
        // A request that is not wrapped has no separate initial session, so callers skip the
        // signal.
        return null;
        }

    /*
     * Called before a request dispatch: signals the initial session to exit
     * and enters the session of the dispatched request.
     */
    public void preRequestDispatcherProcess(ServletRequest servletRequest, ServletResponse servletResponse)
        {
        // The initial session is told to exit before the dispatched session is entered, which is
        // the reverse of the order in postRequestDispatcherProcess.
        HttpSession session = null;
        if (servletRequest instanceof HttpServletRequestWrapper)
            {
            session = retrieveInitialSession((HttpServletRequestWrapper)servletRequest);
            }
        if (session != null)
            {
            // reading this internal attribute serves as the exit signal
            session.getAttribute("InternalGlassfishAttribute-ExitSession");
            }
        // The request must be an ApplicationHttpRequest; any other type throws a
        // ClassCastException here.
        session = ((ApplicationHttpRequest) servletRequest).getSession(false);
        // Only facades backed by a CoherenceWebSession are entered; any other session type is
        // ignored.
        if (session != null && session instanceof CoherenceWebSessionFacade)
            {
            enter(((CoherenceWebSessionFacade)session).getSession());
            }
        }

    /*
     * Called after a request dispatch: exits the session of the dispatched
     * request and signals the initial session to enter again.
     */
    public void postRequestDispatcherProcess(ServletRequest servletRequest, ServletResponse servletResponse)
        {
        // The dispatched session exits first and the initial session is then signalled to enter
        // again, so every enter from the pre hook has a matching exit.
        HttpSession session = ((ApplicationHttpRequest) servletRequest).getSession(false);
        if (session != null && session instanceof CoherenceWebSessionFacade)
            {
            exit(((CoherenceWebSessionFacade)session).getSession());
            }
        
        session = null;
        if (servletRequest instanceof HttpServletRequestWrapper)
            {
            session = retrieveInitialSession((HttpServletRequestWrapper)servletRequest);
            }
        
        if (session != null)
            {
            // reading this internal attribute serves as the enter signal
            session.getAttribute("InternalGlassfishAttribute-EnterSession");
            }
        }

    public Session createSession()
        {
        // A null id skips the lookup and always produces a new empty session.
        return createSession(null);
        }

    public Session createSession(String sessionId)
        {
        log.log(Level.FINE, "createSession is executed: {0}", sessionId);
        
        Session session = null;
        // A known id is reused instead of creating a duplicate. An unknown id, or a lookup that
        // throws IOException, falls through and creates a new session.
        if (sessionId != null)
            {
            try
                {
                session = findSession(sessionId);
                }
            catch (IOException e)
                {
                // The failure is logged and not rethrown, so the caller still gets a fresh
                // session.
                log.log(Level.SEVERE, "Exception was thrown attempting to retrieve session with id: " + sessionId, e);
                }
            }

        if (session == null)
            {
            session = createEmptySession();
            
            log.log(Level.FINE, "created a new session in session cache with id: {0}", session.getId());
            }

        return session;
        }

    public Session createEmptySession()
        {
        // The helper creates the stored session and its id. The wrapper is bound to this manager
        // so container callbacks can reach it.
        CoherenceWebSession session = new CoherenceWebSession(this.sessionHelper.createHttpSession());
        session.setManager(this);
        return session;
        }

    public void expireSession(String sessionId)
        {
        try
            {
            // An unknown or already removed id finds no session, and nothing is done.
            Session session = findSession(sessionId);
            if (session != null)
                {
                // Invalidation goes through the wrapped HttpSession rather than the container's
                // own session bookkeeping.
                session.getSession().invalidate();
                }
            }
        catch (IOException e)
            {
            log.log(Level.WARNING, "Exception thrown invalidating session with id: " + sessionId, e);
            }
        }

    /**
     * Session ids come from the session helper, so none is generated here.
     */
    @Override
    protected String generateSessionId()
        {
        // createEmptySession never calls this, because the helper assigns the id.
        return null;
        }

    public Session[] findSessions()
        {
        // Each call builds new wrapper objects, so two calls never return the same instances.
        ArrayList<Session> sessions = new ArrayList<Session>();
        
        // Only ids the helper reports as local are included.
        Set<String> ids = this.sessionHelper.getLocalSessionIds();
        Iterator<String> i = ids.iterator();

        while (i.hasNext())
            {
            String id = i.next();
            HttpSession session = this.sessionHelper.getHttpSession(id);
            CoherenceWebSession glassfishSession = new CoherenceWebSession(session);
            glassfishSession.setManager(this);
            sessions.add(glassfishSession);
            }
        
        return sessions.toArray(new Session[0]);
        }

    public int getActiveSessions()
        {
        // Counts the same local ids that findSessions wraps.
        return this.sessionHelper.getLocalSessionIds().size();
        }

    public Session findSession(String id)
            throws IOException
        {
        
        // A null id returns null without contacting the helper.
        if (id != null)
            {
            //strip off Apache in front load balancer cruft
            if (this.sessionHelper.getSessionIdAffinityToken() != null)
                {
                int affinityIndex = id.indexOf(this.sessionHelper.getSessionIdAffinityToken());
                // For example, the id "abc123.n1" with the token "." gives index 6 and is cut to
                // "abc123". An index of 0 or -1 leaves the id unchanged.
                if (affinityIndex > 0)
                    {
                    id = id.substring(0, affinityIndex);
                    }
                }
            
            HttpSessionCollection collection = this.sessionHelper.getHttpSessionCollection();
            // Only ids that the collection reports as existing are wrapped; any other id returns
            // null.
            if (collection.isExistent(id))
                {
                log.log(Level.FINE, "retrieving session from session cache: {0}", id);
                // A new wrapper is made on every lookup, bound to this manager.
                CoherenceWebSession session = new CoherenceWebSession(this.sessionHelper.ensureHttpSession(id));
                session.setManager(this);
                return session;
                }

            log.log(Level.FINE, "Unable to find session: {0}", id);
            }
        
        return null;
        }

    protected HttpSession retrieveSessionFromLocalCache(String id)
        {
        return this.sessionHelper.getHttpSession(id);
        }
    
    public String getSessionAttribute(String sessionId, String key)
        {
        HttpSession session = retrieveSessionFromLocalCache(sessionId);

        // A missing session gives null. The value is cast to String, so a stored attribute of
        // another type throws a ClassCastException.
        return (session != null) ? (String) session.getAttribute(key) : null;
        }

    public String listSessionIds()
        {
        // Ids are joined with a trailing space, for example "a b " for the ids a and b. An empty
        // string means there are no local ids.
        StringBuilder sb = new StringBuilder();
        
        Iterator<String> keys = this.sessionHelper.getLocalSessionIds().iterator();
        while (keys.hasNext())
            {
            sb.append(keys.next()).append(" ");
            }
        return sb.toString();
        }

    /**
     * No-op, because sessions are stored by the helper and not in the base class bookkeeping.
     */
    public void add(Session session)
        {
        //not supported by container
        }

    /**
     * No-op for the same reason as add.
     */
    public void remove(Session session)
        {
        //not supported by container
        }

    public void changeSessionId(Session session)
        {
        // The id change is passed to the helper, keyed by the session's current id.
        this.sessionHelper.updateSessionId(session.getId(), null);
        }
    
    protected ServletContext getServletContext()
        {
        return this.servletContext;
        }

    protected void enter(CoherenceWebSession session)
        {
        // Paired with exit below; both use only the session id.
        this.sessionHelper.enterSession(session.getId());
        }

    protected void finishedRequest(CoherenceWebSession session)
        {
        // Only new sessions are reported. If the collection no longer holds a model for the id,
        // nothing is done.
        if (session.isNew())
            {
            HttpSessionCollection collection = this.sessionHelper.getHttpSessionCollection();
            HttpSessionModel model = collection.get(session.getId());
            if (model != null)
                {
                model.sessionReturned();
                }
            }
        }

    protected void exit(CoherenceWebSession session)
        {
        HttpSessionCollection collection = this.sessionHelper.getHttpSessionCollection();
        // Ends the session use through the collection, matching the earlier enterSession call on
        // the helper.
        collection.exit(session.getId(), true);
        }

    protected Logger getLogger()
        {
        return log;
        }
    
    // ----- Container methods ----------------------------------------------

    public String getInfo()
        {
        return getName();
        }

    public String getName()
        {
        // A fixed label, also used by getInfo and in the log line of getWebAppName.
        return "CoherenceWebSessionManager SPI for Glassfish";
        }

    // ----- Lifecycle methods ----------------------------------------------
    @Override
    public void addLifecycleListener(LifecycleListener listener)
        {
        lifecycle.addLifecycleListener(listener);
        }

    @Override
    public List<LifecycleListener> findLifecycleListeners()
        {
        return lifecycle.findLifecycleListeners();
        }

    @Override
    public void removeLifecycleListener(LifecycleListener listener)
        {
        lifecycle.removeLifecycleListener(listener);
        }

    @Override
    public void start()
            throws LifecycleException
        {
        // Runs init only once; this method itself never throws LifecycleException.
        if (!initialized)
            {
            init();
            }
        }

    @Override
    public void stop()
            throws LifecycleException
        {
        // destroy runs only while the inherited flag shows that init completed.
        if (initialized)
            {
            destroy();
            }
        }

    }
