package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionBindingEvent;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.net.internal.SessionUpdateTimestamp;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.Listeners;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.processor.ConditionalRemove;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* The base of the session collections: models of distributed sessions live
* in the cluster cache, models of local sessions in this member's local
* cache, and the models that requests on this member use in the sticky
* cache. The configuration fields are serialized (a stored configuration is
* a deserialized collection); every runtime field is transient.
*/
public abstract class AbstractHttpSessionCollection
        extends Base
        implements HttpSessionCollection, HttpSessionCollectionConfiguration, Serializable
    {
    // ----- configuration --------------------------------------------------

    /**
    * Configure the collection from the servlet context's init parameters.
    *
    * @param ctx       the (original) servlet context
    * @param sAppName  the application name
    */
    public void configure(ServletContext ctx, String sAppName)
        {
        m_sAppName           = sAppName;
        m_cSessionIdLength   = SessionHelper.getIntParameter(ctx, "coherence-session-id-length", 52);
        m_cMaxInactiveSecs   = SessionHelper.getIntParameter(ctx, "coherence-session-expire-seconds", 1800);
        m_fSessionLocking    = SessionHelper.getBooleanParameter(ctx, "coherence-session-locking", false);
        m_fAppLocking        = SessionHelper.getBooleanParameter(ctx, "coherence-session-app-locking", false);
        m_fAssumeLocality    = SessionHelper.getBooleanParameter(ctx, "coherence-reaperdaemon-assume-locality", true);
        m_fStrict            = SessionHelper.getBooleanParameter(ctx, "coherence-session-strict", true);
        m_sDistributionClass = SessionHelper.getParameter(ctx, "coherence-distributioncontroller-class", null);
        m_sScopeClass        = SessionHelper.getParameter(ctx, "coherence-scopecontroller-class", null);

        m_cacheCluster = CacheFactory.getCache(CLUSTER_CACHE_NAME);

        // only a member that stores partitions can reap the ones it owns
        CacheService service = m_cacheCluster.getCacheService();
        if (service instanceof DistributedCacheService
                && !((DistributedCacheService) service).isLocalStorageEnabled())
            {
            m_fAssumeLocality = false;
            }

        if (m_sScopeClass != null)
            {
            m_scopeController = (AttributeScopeController) SessionHelper.instantiate(m_sScopeClass);
            m_scopeController.init(sAppName);
            }
        if (m_sDistributionClass != null)
            {
            m_distributionController = (SessionDistributionController)
                    SessionHelper.instantiate(m_sDistributionClass);
            m_distributionController.init(this);
            }
        }

    /**
    * Return a description of the collection's configuration.
    *
    * @return the description
    */
    public String getDescription()
        {
        return "ApplicationName=" + m_sAppName
             + "\nSessionIdLength=" + m_cSessionIdLength
             + "\nDefaultMaxInactiveInterval=" + m_cMaxInactiveSecs
             + "\nSessionLocking=" + m_fSessionLocking
             + "\nAppLocking=" + m_fAppLocking
             + "\nAssumeLocality=" + m_fAssumeLocality
             + "\nStrict=" + m_fStrict
             + "\nDistributionController=" + m_sDistributionClass
             + "\nScopeController=" + m_sScopeClass;
        }


    // ----- HttpSessionCollectionConfiguration interface -------------------

    /**
    * {@inheritDoc}
    */
    public int getSessionIdLength()
        {
        return m_cSessionIdLength;
        }

    /**
    * {@inheritDoc}
    */
    public int getDefaultMaxInactiveInterval()
        {
        return m_cMaxInactiveSecs;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isSessionLockingEnforced()
        {
        return m_fSessionLocking;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isAppLockingEnforced()
        {
        return m_fAppLocking;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isAssumeLocality()
        {
        return m_fAssumeLocality;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isStrict()
        {
        return m_fStrict;
        }

    /**
    * {@inheritDoc}
    */
    public String getDistributionControllerClassName()
        {
        return m_sDistributionClass;
        }

    /**
    * {@inheritDoc}
    */
    public String getScopeControllerClassName()
        {
        return m_sScopeClass;
        }

    /**
    * Determine whether another member's configuration can share sessions
    * with this one.
    *
    * @param other  the other configuration
    *
    * @return null if compatible, or a message naming the first option that
    *         differs
    */
    public String checkCompatible(ValidatingConfiguration other)
        {
        if (other == null || other.getClass() != getClass())
            {
            return checkOption("coherence-sessioncollection-class", getClass().getName(),
                    other == null ? null : other.getClass().getName());
            }
        HttpSessionCollectionConfiguration that = (HttpSessionCollectionConfiguration) other;

        String sMsg = checkOption("coherence-session-locking",
                isSessionLockingEnforced(), that.isSessionLockingEnforced());
        if (sMsg == null)
            {
            sMsg = checkOption("coherence-session-app-locking",
                    isAppLockingEnforced(), that.isAppLockingEnforced());
            }
        if (sMsg == null)
            {
            sMsg = checkOption("coherence-session-expire-seconds",
                    getDefaultMaxInactiveInterval(), that.getDefaultMaxInactiveInterval());
            }
        if (sMsg == null)
            {
            sMsg = checkOption("coherence-scopecontroller-class",
                    getScopeControllerClassName(), that.getScopeControllerClassName());
            }
        if (sMsg == null)
            {
            sMsg = checkOption("coherence-distributioncontroller-class",
                    getDistributionControllerClassName(),
                    that.getDistributionControllerClassName());
            }
        return sMsg;
        }

    /**
    * Compare an option of this and another configuration.
    *
    * @param sName   the option name
    * @param oHere   the value here
    * @param oOther  the value in the other configuration
    *
    * @return null if equal, else a message naming the option and values
    */
    protected static String checkOption(String sName, Object oHere, Object oOther)
        {
        return equals(oHere, oOther) ? null : "The \"" + sName + "\" option is \""
                + oHere + "\" here but \"" + oOther + "\" in the other configuration";
        }


    // ----- HttpSessionCollection interface --------------------------------

    /**
    * {@inheritDoc}
    */
    public HttpSessionModel create(HttpSession session)
        {
        while (true)
            {
            HttpSessionModel model = create(session, generateSessionId());
            if (model != null)
                {
                return model;
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public HttpSessionModel create(HttpSession session, String sId)
        {
        if (isExistent(sId))
            {
            return null;
            }

        AbstractHttpSessionModel model = instantiateModel(session, sId);
        model.setLocal(!isSessionDistributed(model));
        model.setReferenceCount(1);
        getCacheDelegator().putModel(model);
        onModelWritten(model);

        // the reference is the creating thread's, which enters the session next
        synchronized (m_mapLocks)
            {
            ensureHolder(sId, Thread.currentThread())[2]++;
            }

        NamedCache cacheSticky = getStickyCache();
        synchronized (cacheSticky)
            {
            cacheSticky.put(sId, model);
            }
        return model;
        }

    /**
    * {@inheritDoc}
    */
    public void postCreate(HttpSession session)
        {
        EventListener[] aListener = m_listenersSession.listeners();
        if (aListener.length > 0)
            {
            HttpSessionEvent evt = new HttpSessionEvent(session);
            for (int i = 0; i < aListener.length; i++)
                {
                ((HttpSessionListener) aListener[i]).sessionCreated(evt);
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean isExistent(String sId)
        {
        return getLocalCache().containsKey(sId)
                || getCacheDelegator().containsKey(sId, this);
        }

    /**
    * Destroy the session: remove its model from its cache (a stale version
    * throws ConcurrentModificationException), tell the HttpSessionListeners,
    * unbind its attributes and drop its traces on this member.
    *
    * @param sId  the session's ID
    */
    public void destroy(String sId)
        {
        AbstractHttpSessionModel model = getModel(sId);
        if (model != null)
            {
            try
                {
                removeModelStorage(model);
                }
            catch (ConcurrentModificationException e)
                {
                dropModel(sId, model);
                throw e;
                }
            }

        try
            {
            if (model != null)
                {
                HttpSession     session   = model.getHttpSession();
                EventListener[] aListener = m_listenersSession.listeners();
                if (session != null && aListener.length > 0)
                    {
                    HttpSessionEvent evt = new HttpSessionEvent(session);
                    for (int i = 0; i < aListener.length; i++)
                        {
                        ((HttpSessionListener) aListener[i]).sessionDestroyed(evt);
                        }
                    }

                synchronized (this)
                    {
                    m_cDestroyed++;
                    m_cMillisLifetime += getCurrentTime() - model.getCreationTime();
                    }
                model.unbind();
                }
            }
        finally
            {
            NamedCache cacheSticky = getStickyCache();
            synchronized (cacheSticky)
                {
                cacheSticky.remove(sId);
                }
            getLocalAttributesCache().remove(sId);
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean enter(String sId, boolean fWait)
        {
        return enter(sId, fWait, false);
        }

    /**
    * Enter the session on this thread. A local enter is exclusive on this
    * member (refused or waiting while another thread holds the session
    * here); otherwise, with session or application locking, the cluster
    * lock of the session is taken, and without it enter never blocks.
    *
    * @param sId     the session's ID
    * @param fWait   true to wait for the lock
    * @param fLocal  true to take this member's lock only
    *
    * @return true if entered
    */
    public boolean enter(String sId, boolean fWait, boolean fLocal)
        {
        Thread thread   = Thread.currentThread();
        Map    mapLocks = m_mapLocks;
        if (fLocal)
            {
            synchronized (mapLocks)
                {
                while (true)
                    {
                    Map mapHolders = (Map) mapLocks.get(sId);
                    if (mapHolders == null || mapHolders.size() == 1
                            && mapHolders.containsKey(thread))
                        {
                        break;
                        }
                    if (!fWait)
                        {
                        return false;
                        }
                    try
                        {
                        mapLocks.wait();
                        }
                    catch (InterruptedException e)
                        {
                        thread.interrupt();
                        return false;
                        }
                    }
                ensureHolder(sId, thread)[0]++;
                }
            return true;
            }

        boolean fLock = isSessionLockingEnforced() || isAppLockingEnforced();
        if (fLock)
            {
            boolean fOwned;
            synchronized (mapLocks)
                {
                int[] ac = getHolder(sId);
                fOwned = ac != null && ac[1] > 0;
                }
            if (!fOwned && !getClusterCache().lock(sId, fWait ? -1L : 0L))
                {
                return false;
                }
            }
        synchronized (mapLocks)
            {
            int[] ac = ensureHolder(sId, thread);
            ac[0]++;
            if (fLock)
                {
                ac[1]++;
                }
            }
        return true;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isOwned(String sId)
        {
        synchronized (m_mapLocks)
            {
            return getHolder(sId) != null;
            }
        }

    /**
    * {@inheritDoc}
    */
    public void exit(String sId, boolean fWait)
        {
        exit(sId, fWait, false);
        }

    /**
    * Exit the session on this thread, releasing the cluster lock with the
    * thread's last locking exit.
    *
    * @param sId     the session's ID
    * @param fWait   unused
    * @param fLocal  true if the enter was local
    *
    * @throws IllegalStateException  if this thread has not entered the session
    */
    public void exit(String sId, boolean fWait, boolean fLocal)
        {
        Thread  thread   = Thread.currentThread();
        Map     mapLocks = m_mapLocks;
        boolean fUnlock;
        synchronized (mapLocks)
            {
            Map   mapHolders = (Map) mapLocks.get(sId);
            int[] ac         = mapHolders == null ? null : (int[]) mapHolders.get(thread);
            if (ac == null)
                {
                throw new IllegalStateException("Session " + sId
                        + " is not entered by " + thread);
                }
            fUnlock = !fLocal && ac[1] > 0 && --ac[1] == 0;
            if (--ac[0] <= 0)
                {
                mapHolders.remove(thread);
                if (mapHolders.isEmpty())
                    {
                    mapLocks.remove(sId);
                    }
                }
            mapLocks.notifyAll();
            }
        if (fUnlock)
            {
            getClusterCache().unlock(sId);
            }
        releaseModel(sId);
        }

    /**
    * Attach the session to the model this member holds for it (reading
    * the model if needed) and count one more request using it; a model
    * read back tells its activation listeners, and the first request on
    * this member touches it. Only an enter of this thread that no
    * activation matches yet counts: a session merely looked at is not held.
    *
    * @param sId      the session's ID
    * @param session  the HttpSession (may be null)
    */
    public void activate(String sId, HttpSession session)
        {
        synchronized (m_mapLocks)
            {
            int[] ac = getHolder(sId);
            if (ac == null || ac[2] >= ac[0])
                {
                return;
                }
            ac[2]++;
            }

        NamedCache               cacheSticky = getStickyCache();
        AbstractHttpSessionModel model;
        int                      cRefs = 0;
        synchronized (cacheSticky)
            {
            model = (AbstractHttpSessionModel) cacheSticky.get(sId);
            if (model != null)
                {
                model.setReferenceCount(cRefs = model.getReferenceCount() + 1);
                }
            }
        if (model == null)
            {
            AbstractHttpSessionModel modelLoaded = loadModel(sId);
            if (modelLoaded == null)
                {
                return;
                }
            synchronized (cacheSticky)
                {
                model = (AbstractHttpSessionModel) cacheSticky.get(sId);
                if (model == null)
                    {
                    model = modelLoaded;
                    cacheSticky.put(sId, model);
                    }
                model.setReferenceCount(cRefs = model.getReferenceCount() + 1);
                }
            }

        boolean fActivate;
        synchronized (model)
            {
            if (session != null)
                {
                model.setHttpSession(session);
                }
            fActivate = model.isDeserialized();
            model.setDeserialized(false);
            }
        if (cRefs == 1)
            {
            touch(model);
            }
        if (fActivate)
            {
            model.notifyActivationListeners(true);
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean isActive(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) getStickyCache().get(sId);
        return model != null && model.getReferenceCount() > 0;
        }

    /**
    * End a request's use of the session: set its last accessed time, flush
    * it (the last request tells the activation listeners first) and release
    * the model when no request uses it. A stale model is dropped and the
    * ConcurrentModificationException rethrown. No-op for a session this
    * member does not hold, or that this thread's last enter did not
    * activate.
    *
    * @param sId  the ID of the session to release
    */
    public void passivate(String sId)
        {
        synchronized (m_mapLocks)
            {
            int[] ac = getHolder(sId);
            if (ac == null || ac[2] < ac[0])
                {
                return;
                }
            ac[2]--;
            }

        NamedCache               cacheSticky = getStickyCache();
        AbstractHttpSessionModel model;
        int                      cRefs;
        synchronized (cacheSticky)
            {
            model = (AbstractHttpSessionModel) cacheSticky.get(sId);
            if (model == null)
                {
                return;
                }
            cRefs = Math.max(model.getReferenceCount() - 1, 0);
            model.setReferenceCount(cRefs);
            }

        model.setLastAccessedTime(getCurrentTime());
        try
            {
            if (cRefs == 0)
                {
                model.notifyActivationListeners(false);
                }
            model.flush();
            }
        catch (ConcurrentModificationException e)
            {
            dropModel(sId, model);
            throw e;
            }
        finally
            {
            releaseModel(sId);
            }
        }

    /**
    * Touch the sessions that requests on this member use; the reaper daemon
    * calls it every cycle, so that no member takes a long request's session
    * for an idle one.
    */
    public void touchActive()
        {
        for (Iterator iter = getStickyCache().values().iterator(); iter.hasNext(); )
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) iter.next();
            if (model != null && model.getReferenceCount() > 0)
                {
                touch(model);
                }
            }
        }

    /**
    * Write the session's last accessed time as now to the cluster cache
    * (the model keeps its own): the session is in use.
    *
    * @param model  the model of a session in use on this member
    */
    protected void touch(AbstractHttpSessionModel model)
        {
        if (!model.isLocal())
            {
            getClusterCache().invoke(model.getId(), new SessionUpdateTimestamp(
                    getCurrentTime(), model.getLastFlushedTime()));
            }
        }

    /**
    * {@inheritDoc}
    */
    public Iterator iterateIds()
        {
        List listIds = new ArrayList(getClusterCache().keySet());
        listIds.addAll(getLocalCache().keySet());
        return listIds.iterator();
        }

    /**
    * Return the IDs of local sessions that have expired, then the IDs the
    * CacheDelegator gives for the cluster cache.
    *
    * @return an Iterator of session IDs
    */
    public Iterator iteratePotentiallyExpiredIds()
        {
        final Iterator iterLocal   = getLocalCache().keySet(getSessionExpiryFilter()).iterator();
        final Iterator iterCluster = getCacheDelegator().getIteratorForPotentiallyExpiredIds(this);
        return new Iterator()
            {
            public boolean hasNext()
                {
                return iterLocal.hasNext() || iterCluster.hasNext();
                }

            public Object next()
                {
                return iterLocal.hasNext() ? iterLocal.next() : iterCluster.next();
                }

            public void remove()
                {
                throw new UnsupportedOperationException();
                }
            };
        }

    /**
    * Return the model this member holds for the session, else the model
    * read from its cache; the read model is held (sticky) while a thread of
    * this member has entered the session.
    *
    * @param sId  the session's ID
    *
    * @return the model, or null if the session does not exist
    */
    public HttpSessionModel get(String sId)
        {
        NamedCache               cacheSticky = getStickyCache();
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheSticky.get(sId);
        if (model == null)
            {
            model = loadModel(sId);
            if (model != null && isEntered(sId))
                {
                synchronized (cacheSticky)
                    {
                    AbstractHttpSessionModel modelSticky =
                            (AbstractHttpSessionModel) cacheSticky.get(sId);
                    if (modelSticky == null)
                        {
                        cacheSticky.put(sId, model);
                        }
                    else
                        {
                        model = modelSticky;
                        }
                    }
                }
            }
        return model;
        }

    /**
    * Return the model this member holds for the session, else the model
    * read from its cache (not held).
    *
    * @param sId  the session's ID
    *
    * @return the model, or null if the session does not exist
    */
    public AbstractHttpSessionModel getModel(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) getStickyCache().get(sId);
        return model == null ? loadModel(sId) : model;
        }

    /**
    * {@inheritDoc}
    */
    public void addHttpSessionListener(HttpSessionListener listener)
        {
        m_listenersSession.add(listener);
        }

    /**
    * {@inheritDoc}
    */
    public void removeHttpSessionListener(HttpSessionListener listener)
        {
        m_listenersSession.remove(listener);
        }

    /**
    * {@inheritDoc}
    */
    public void addHttpSessionAttributeListener(HttpSessionAttributeListener listener)
        {
        m_listenersAttribute.add(listener);
        }

    /**
    * {@inheritDoc}
    */
    public void removeHttpSessionAttributeListener(HttpSessionAttributeListener listener)
        {
        m_listenersAttribute.remove(listener);
        }

    /**
    * Release this member's models (sticky, local sessions and local
    * attributes).
    */
    public void shutdown()
        {
        getStickyCache().clear();
        getLocalCache().clear();
        getLocalAttributesCache().clear();
        }


    // ----- model support --------------------------------------------------

    /**
    * Create a model for a new session.
    *
    * @param session  the HttpSession
    * @param sId      the session ID
    *
    * @return the model
    */
    protected abstract AbstractHttpSessionModel instantiateModel(HttpSession session, String sId);

    /**
    * Read the model of the session from the local cache or, through the
    * CacheDelegator, the cluster cache, with this member's local attributes.
    *
    * @param sId  the session's ID
    *
    * @return the model, or null if the session does not exist
    */
    protected AbstractHttpSessionModel loadModel(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) getLocalCache().get(sId);
        if (model == null)
            {
            model = getCacheDelegator().getModel(sId, this);
            Map mapLocal = model == null ? null : (Map) getLocalAttributesCache().get(sId);
            if (mapLocal != null)
                {
                for (Iterator iter = mapLocal.values().iterator(); iter.hasNext(); )
                    {
                    AttributeHolder holder = (AttributeHolder) iter.next();
                    holder.setModel(model);
                    model.getAttributeMap().put(holder.getName(), holder);
                    }
                }
            }
        return model;
        }

    /**
    * Keep the local attributes of a distributed model on this member.
    *
    * @param model  the model just written
    */
    protected void saveLocalAttributes(AbstractHttpSessionModel model)
        {
        String sId      = model.getId();
        Map    mapLocal = new HashMap();
        if (!model.isLocal())
            {
            for (Iterator iter = model.getAttributeMap().values().iterator(); iter.hasNext(); )
                {
                AttributeHolder holder = (AttributeHolder) iter.next();
                if (holder.isLocal())
                    {
                    mapLocal.put(holder.getName(), holder);
                    }
                }
            }
        if (mapLocal.isEmpty())
            {
            getLocalAttributesCache().remove(sId);
            }
        else
            {
            getLocalAttributesCache().put(sId, mapLocal);
            }
        }

    /**
    * Remove the model from the cache that holds it.
    *
    * @param model  the model
    */
    protected void removeModelStorage(AbstractHttpSessionModel model)
        {
        if (model.isLocal())
            {
            getLocalCache().remove(model.getId());
            }
        else
            {
            getCacheDelegator().deleteModel(this, model);
            }
        }

    /**
    * Drop the held model if no request uses it and no other thread of this
    * member has entered the session.
    *
    * @param sId  the session's ID
    */
    protected void releaseModel(String sId)
        {
        boolean fOthers;
        synchronized (m_mapLocks)
            {
            Map mapHolders = (Map) m_mapLocks.get(sId);
            fOthers = mapHolders != null && (mapHolders.size() > 1
                    || !mapHolders.containsKey(Thread.currentThread()));
            }
        NamedCache cacheSticky = getStickyCache();
        synchronized (cacheSticky)
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheSticky.get(sId);
            if (model != null && model.getReferenceCount() <= 0 && !fOthers)
                {
                cacheSticky.remove(sId);
                }
            }
        }

    /**
    * Drop a (stale) held model so the next request reads it again.
    *
    * @param sId    the session's ID
    * @param model  the model
    */
    protected void dropModel(String sId, AbstractHttpSessionModel model)
        {
        NamedCache cacheSticky = getStickyCache();
        synchronized (cacheSticky)
            {
            if (cacheSticky.get(sId) == model)
                {
                cacheSticky.remove(sId);
                }
            }
        }

    /**
    * Determine whether a thread of this member has entered the session.
    *
    * @param sId  the session's ID
    *
    * @return true if the session is entered here
    */
    protected boolean isEntered(String sId)
        {
        synchronized (m_mapLocks)
            {
            return m_mapLocks.containsKey(sId);
            }
        }

    /**
    * Return the counts {enters, cluster-locking enters, activations} of the
    * calling thread for the session, or null (called holding m_mapLocks).
    */
    private int[] getHolder(String sId)
        {
        Map mapHolders = (Map) m_mapLocks.get(sId);
        return mapHolders == null ? null : (int[]) mapHolders.get(Thread.currentThread());
        }

    /**
    * Return the counts {enters, cluster-locking enters, activations} of the
    * thread for the session, created if needed (called holding m_mapLocks).
    */
    private int[] ensureHolder(String sId, Thread thread)
        {
        Map mapHolders = (Map) m_mapLocks.get(sId);
        if (mapHolders == null)
            {
            mapHolders = new HashMap();
            m_mapLocks.put(sId, mapHolders);
            }
        int[] ac = (int[]) mapHolders.get(thread);
        if (ac == null)
            {
            ac = new int[3];
            mapHolders.put(thread, ac);
            }
        return ac;
        }

    /**
    * Determine, through the SessionDistributionController, whether the
    * session is distributed (true when no controller is configured).
    *
    * @param model  the model
    *
    * @return true if distributed
    */
    protected boolean isSessionDistributed(AbstractHttpSessionModel model)
        {
        SessionDistributionController controller = m_distributionController;
        return controller == null || controller.isSessionDistributed(model);
        }

    /**
    * Determine, through the SessionDistributionController, whether the
    * attribute is distributed (true when no controller is configured).
    *
    * @param model  the model
    * @param sName  the attribute name
    *
    * @return true if distributed
    */
    protected boolean isAttributeDistributed(AbstractHttpSessionModel model, String sName)
        {
        SessionDistributionController controller = m_distributionController;
        return controller == null || controller.isSessionAttributeDistributed(model, sName);
        }

    /**
    * Qualify an attribute name through the AttributeScopeController.
    *
    * @param sName  the attribute name
    *
    * @return the qualified name (the name itself without a controller)
    */
    protected String qualifyAttributeName(String sName)
        {
        AttributeScopeController controller = m_scopeController;
        return controller == null ? sName : controller.qualifyAttributeName(sName);
        }

    /**
    * Extract an attribute name through the AttributeScopeController.
    *
    * @param sKey  the qualified name
    *
    * @return the attribute name (the key itself without a controller)
    */
    protected String extractAttributeName(String sKey)
        {
        AttributeScopeController controller = m_scopeController;
        return controller == null ? sKey : controller.extractAttributeName(sKey);
        }

    /**
    * Tell the HttpSessionAttributeListeners of an attribute change.
    *
    * @param nEvent  ATTRIBUTE_ADDED, ATTRIBUTE_REPLACED or ATTRIBUTE_REMOVED
    * @param model   the model
    * @param holder  the holder of the value to report
    */
    protected void fireAttributeEvent(int nEvent, AbstractHttpSessionModel model,
            AttributeHolder holder)
        {
        HttpSession     session   = model.getHttpSession();
        EventListener[] aListener = m_listenersAttribute.listeners();
        if (session == null || aListener.length == 0)
            {
            return;
            }
        HttpSessionBindingEvent evt = new HttpSessionBindingEvent(session,
                model.extractAttributeName(holder.getName()), holder);
        for (int i = 0; i < aListener.length; i++)
            {
            HttpSessionAttributeListener listener = (HttpSessionAttributeListener) aListener[i];
            switch (nEvent)
                {
                case ATTRIBUTE_ADDED:
                    listener.attributeAdded(evt);
                    break;
                case ATTRIBUTE_REPLACED:
                    listener.attributeReplaced(evt);
                    break;
                default:
                    listener.attributeRemoved(evt);
                    break;
                }
            }
        }

    /**
    * Record a model write: distributed models count as updates, with the
    * size of their serialized form.
    *
    * @param model  the model written
    */
    protected void onModelWritten(AbstractHttpSessionModel model)
        {
        if (!model.isLocal())
            {
            int cb = ExternalizableHelper.toBinary(model,
                    getClusterCache().getCacheService().getSerializer()).length();
            synchronized (this)
                {
                m_cbModelMin = m_cModelUpdates == 0 ? cb : Math.min(m_cbModelMin, cb);
                m_cbModelMax = Math.max(m_cbModelMax, cb);
                m_cbModelTotal += cb;
                m_cModelUpdates++;
                }
            }
        }

    /**
    * Generate a random session ID of getSessionIdLength() characters.
    *
    * @return the ID
    */
    protected String generateSessionId()
        {
        char[] ach = new char[getSessionIdLength()];
        for (int i = 0; i < ach.length; i++)
            {
            ach[i] = ID_CHARS.charAt(s_random.nextInt(ID_CHARS.length()));
            }
        return new String(ach);
        }


    // ----- caches and helpers ---------------------------------------------

    /**
    * Return the cluster cache of distributed session models.
    *
    * @return the cluster cache
    */
    public NamedCache getClusterCache()
        {
        return m_cacheCluster;
        }

    /**
    * Return this member's cache of local session models.
    *
    * @return the local cache
    */
    public NamedCache getLocalCache()
        {
        return m_cacheLocal;
        }

    /**
    * Return this member's cache of local attributes (session ID to a Map of
    * qualified name to AttributeHolder).
    *
    * @return the local attributes cache
    */
    public NamedCache getLocalAttributesCache()
        {
        return m_cacheLocalAttributes;
        }

    /**
    * Return this member's cache of the models that requests use.
    *
    * @return the sticky cache
    */
    public NamedCache getStickyCache()
        {
        return m_cacheSticky;
        }

    /**
    * Return the CacheDelegator through which models are read and written.
    *
    * @return the CacheDelegator
    */
    public CacheDelegator getCacheDelegator()
        {
        return m_delegator;
        }

    /**
    * Return a Filter that is true for models expired when it is evaluated.
    *
    * @return the expiry Filter
    */
    public Filter getSessionExpiryFilter()
        {
        return new SessionExpiryFilter();
        }

    /**
    * Return the current time.
    *
    * @return the time in milliseconds
    */
    public long getCurrentTime()
        {
        return getSafeTimeMillis();
        }

    /**
    * Remove the entry without reading its value.
    *
    * @param cache  the cache
    * @param oKey   the key
    */
    public static void removeBlind(NamedCache cache, Object oKey)
        {
        cache.invoke(oKey, new ConditionalRemove(AlwaysFilter.INSTANCE));
        }

    /**
    * Put the entry without reading the previous value.
    *
    * @param cache   the cache
    * @param oKey    the key
    * @param oValue  the value
    */
    public static void putBlind(NamedCache cache, Object oKey, Object oValue)
        {
        cache.putAll(Collections.singletonMap(oKey, oValue));
        }


    // ----- statistics -----------------------------------------------------

    /**
    * Return the average lifetime of the sessions destroyed by this member.
    *
    * @return the average lifetime in seconds
    */
    public synchronized int getAverageModelLifetime()
        {
        return m_cDestroyed == 0 ? 0 : (int) (m_cMillisLifetime / m_cDestroyed / 1000L);
        }

    /**
    * Return the average size of the serialized models written.
    *
    * @return the average size in bytes
    */
    public synchronized int getAverageModelSize()
        {
        return m_cModelUpdates == 0 ? 0 : (int) (m_cbModelTotal / m_cModelUpdates);
        }

    /**
    * Return the largest size of a serialized model written.
    *
    * @return the size in bytes
    */
    public synchronized int getMaxModelSize()
        {
        return m_cbModelMax;
        }

    /**
    * Return the smallest size of a serialized model written.
    *
    * @return the size in bytes
    */
    public synchronized int getMinModelSize()
        {
        return m_cbModelMin;
        }

    /**
    * Return the number of distributed model writes.
    *
    * @return the number of writes
    */
    public synchronized int getModelUpdates()
        {
        return m_cModelUpdates;
        }

    /**
    * Reset the statistics.
    */
    public synchronized void resetStatistics()
        {
        m_cModelUpdates   = 0;
        m_cbModelTotal    = 0L;
        m_cbModelMax      = 0;
        m_cbModelMin      = 0;
        m_cDestroyed      = 0;
        m_cMillisLifetime = 0L;
        }


    // ----- inner class: SessionExpiryFilter -------------------------------

    /**
    * True for models that are expired when evaluated.
    */
    protected static class SessionExpiryFilter
            implements Filter
        {
        /**
        * {@inheritDoc}
        */
        public boolean evaluate(Object o)
            {
            return o instanceof AbstractHttpSessionModel
                    && ((AbstractHttpSessionModel) o).isExpiredInternal(getSafeTimeMillis());
            }
        }


    // ----- constants ------------------------------------------------------

    /**
    * The name of the cluster cache of session models.
    */
    public static final String CLUSTER_CACHE_NAME = "session-storage";

    /**
    * The name of the local cache of local session models.
    */
    public static final String LOCAL_CACHE_NAME = "session-local-storage";

    /**
    * The name of the local cache of local attributes.
    */
    public static final String LOCAL_ATTRIBUTES_CACHE_NAME = "session-local-attributes";

    /**
    * The name of the local cache of the models requests use.
    */
    public static final String STICKY_CACHE_NAME = "session-sticky";

    /**
    * Attribute event kinds for fireAttributeEvent.
    */
    protected static final int ATTRIBUTE_ADDED    = 0;
    protected static final int ATTRIBUTE_REPLACED = 1;
    protected static final int ATTRIBUTE_REMOVED  = 2;

    /**
    * The characters of session IDs.
    */
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
    * The source of session IDs.
    */
    private static final SecureRandom s_random = new SecureRandom();


    // ----- data members: configuration ------------------------------------

    /**
    * The application name.
    */
    private String m_sAppName;

    /**
    * The length of new session IDs.
    */
    private int m_cSessionIdLength = 52;

    /**
    * The default max inactive interval in seconds.
    */
    private int m_cMaxInactiveSecs = 1800;

    /**
    * True if requests on one session run one at a time, across members.
    */
    private boolean m_fSessionLocking;

    /**
    * True if the cluster lock is taken for every session and removes ignore versions.
    */
    private boolean m_fAppLocking;

    /**
    * True if the reaper checks only the partitions this member owns.
    */
    private boolean m_fAssumeLocality = true;

    /**
    * True if deserialization failures are thrown and the HttpSessionContext enumerates nothing.
    */
    private boolean m_fStrict = true;

    /**
    * The SessionDistributionController class name, or null.
    */
    private String m_sDistributionClass;

    /**
    * The AttributeScopeController class name, or null.
    */
    private String m_sScopeClass;


    // ----- data members: runtime ------------------------------------------

    /**
    * The cluster cache of distributed session models.
    */
    private transient NamedCache m_cacheCluster;

    /**
    * This member's cache of local session models.
    */
    private transient NamedCache m_cacheLocal = new LocalCache(LOCAL_CACHE_NAME, 0);

    /**
    * This member's cache of local attributes.
    */
    private transient NamedCache m_cacheLocalAttributes = new LocalCache(LOCAL_ATTRIBUTES_CACHE_NAME, 0);

    /**
    * This member's cache of the models that requests use.
    */
    private transient NamedCache m_cacheSticky = new LocalCache(STICKY_CACHE_NAME, 0);

    /**
    * The CacheDelegator through which models are read and written.
    */
    private transient CacheDelegator m_delegator = new DefaultCacheDelegator();

    /**
    * The AttributeScopeController, or null.
    */
    private transient AttributeScopeController m_scopeController;

    /**
    * The SessionDistributionController, or null.
    */
    private transient SessionDistributionController m_distributionController;

    /**
    * The HttpSessionListeners.
    */
    private transient Listeners m_listenersSession = new Listeners();

    /**
    * The HttpSessionAttributeListeners.
    */
    private transient Listeners m_listenersAttribute = new Listeners();

    /**
    * Session ID to a Map of Thread to its counts {enters, cluster-locking
    * enters, activations}.
    */
    private transient Map m_mapLocks = new HashMap();

    /**
    * The number of distributed model writes.
    */
    private transient int m_cModelUpdates;

    /**
    * The total size of the models written in bytes.
    */
    private transient long m_cbModelTotal;

    /**
    * The largest model written in bytes.
    */
    private transient int m_cbModelMax;

    /**
    * The smallest model written in bytes.
    */
    private transient int m_cbModelMin;

    /**
    * The number of sessions destroyed by this member.
    */
    private transient int m_cDestroyed;

    /**
    * The total lifetime of the sessions destroyed by this member in milliseconds.
    */
    private transient long m_cMillisLifetime;
    }
