package com.tangosol.coherence.servlet.management;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.coherence.servlet.SessionReaperStatistics;
import com.tangosol.coherence.servlet.SplitHttpSessionCollection;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * HttpSessionManager implements the HttpSessionManagerMBean interface. The
 * method names are informational as to which field they are used to
 * represent.
 *
 */
public class HttpSessionManager
        extends Base
        implements HttpSessionManagerMBean
    {
    /**
     * Construct an HttpSessionManager.
     *
     * @param helper            the SessionHelper for the session manager
     * @param reaperStatistics  the SessionReaperStatistics
     */
    public HttpSessionManager(SessionHelper helper,
                              SessionReaperStatistics reaperStatistics)
        {
        // Every collection and context getter below goes through the helper, so a null helper is
        // rejected here rather than on the first MBean read.
        azzert(helper != null, "SessionHelper cannot be null.");
        
        m_helper = helper;
        m_reaperStatistics = reaperStatistics;
        }


    // ----- HttpSessionManagerMBean Interface ------------------------------

    public long getAverageReapDuration()
        {
        // Reaper values come straight from the statistics object given to the constructor; nothing
        // here recomputes or caches them.
        return m_reaperStatistics.getAverageReapDuration();
        }

    public long getAverageReapedSessions()
        {
        return m_reaperStatistics.getAverageReapedSessions();
        }

    public String getCollectionClassName()
        {
        HttpSessionCollection coll = getAbstractHttpSessionCollection();
        // Null also when a collection exists but is not an AbstractHttpSessionCollection, since
        // that accessor filters by type.
        return coll == null ? null : coll.getClass().getName();
        }

    public String getFactoryClassName()
        {
        SessionHelperFactory factory = getSessionFactory();
        return factory == null ? null : factory.getClass().getName();
        }

    public long getLastReapDuration()
        {
        return m_reaperStatistics.getLastReapDuration();        
        }

    public Date getLastReapCycle()
        {
        // A timestamp of zero or less is reported as null rather than as a Date at the epoch.
        return createDateOrNull(m_reaperStatistics.getLastReapTime());
        }

    public String getLocalAttributeCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalAttributesCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }

        return null;
        }

    public int getLocalAttributeCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalAttributesCache();
            if (cache != null)
                {
                int cAttr = 0;
                try
                    {
                    // it is theoretically possible that the local session
                    // cache or local attributes size may change (e.g. a
                    // session is destroyed) after this method is initiated.
                    // for the purposes of this statistic which is supposed
                    // to be relatively inaccurate (just small relative to
                    // the total in the cluster) such errors are ignored.
                    Iterator iter = cache.values().iterator();
                    // Each value is one session's attribute map. For example, maps of sizes 3,
                    // null and 2 give 5, because a null map counts as zero.
                    while (iter.hasNext())
                        {
                        Map mapAttr = (Map) iter.next();
                        if (mapAttr != null)
                            {
                            cAttr += mapAttr.size();
                            }
                        }
                    }
                catch (ConcurrentModificationException e) {}
                // After a ConcurrentModificationException, this is the partial sum counted up to
                // that point.
                return cAttr;
                }
            }

        // -1 means no local attribute cache is available, which keeps it apart from a real count
        // of zero.
        return -1;
        }

    public String getLocalSessionCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }

        return null;
        }

    public int getLocalSessionCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalCache();
            if (cache != null)
                {
                // Each entry in the local cache is one session, so the cache size is the local
                // session count.
                return cache.size();
                }
            }

        // -1 means no local cache is available, as opposed to zero sessions.
        return -1;
        }

    public long getMaxReapDuration()
        {
        return m_reaperStatistics.getMaxReapDuration();        
        }

    public long getMaxReapedSessions()
        {
        return m_reaperStatistics.getMaxReapedSessions();
        }

    public Date getNextReapCycle()
        {
        return createDateOrNull(m_reaperStatistics.getNextReapTime());
        }

    public int getOverflowAverageSize()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        // -1 unless the collection is a SplitHttpSessionCollection. The other overflow getters
        // follow the same rule.
        return coll == null ? -1 : coll.getAverageExternalAttributeSize();
        }

    public String getOverflowCacheName()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getExternalAttributeCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }

        return null;
        }

    public int getOverflowMaxSize()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        return coll == null ? -1 : coll.getMaxExternalAttributeSize();
        }

    public int getOverflowThreshold()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        return coll == null ? -1 : coll.getMinExternalAttributeSize();
        }

    public int getOverflowUpdates()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        return coll == null ? -1 : coll.getExternalAttributeUpdates();
        }

    public long getReapedSessions()
        {
        return m_reaperStatistics.getReapedSessions();
        }

    public long getReapedSessionsTotal()
        {
        return m_reaperStatistics.getTotalReapedSessions();
        }

    public int getSessionAverageLifetime()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getAverageModelLifetime();
        }

    public int getSessionAverageSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getAverageModelSize();
        }

    public String getSessionCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getClusterCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }

        return null;
        }

    public int getSessionIdLength()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getSessionIdLength();
        }

    public int getSessionMaxSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getMaxModelSize();
        }

    public int getSessionMinSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getMinModelSize();
        }

    public int getSessionStickyCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getStickyCache();
            if (cache != null)
                {
                // The number of sticky models is the size of the sticky cache. -1 below means no
                // such cache is available.
                return cache.size();
                }
            }

        return -1;
        }

    public int getSessionTimeout()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        // This value is in seconds, unlike the reap durations, which are in milliseconds.
        return coll == null ? -1 : coll.getDefaultMaxInactiveInterval();
        }

    public int getSessionUpdates()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getModelUpdates();
        }

    public String getServletContextCacheName()
        {
        NamedCache cache = getSessionHelper().getServletContextAttributeCache();
        return cache == null ? null : cache.getCacheName();
        }

    public String getServletContextName()
        {
        ServletContext ctx = getSessionHelper().getServletContext();
        return ctx == null ? null : ctx.getServletContextName();
        }

    public void resetStatistics()
        {
        // Collection statistics are reset only for an AbstractHttpSessionCollection. Reaper
        // statistics are reset in every case.
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            coll.resetStatistics();
            }
        m_reaperStatistics.resetStatistics();
        }

    public void clearStoredConfiguration()
        {
        m_helper.clearStoredConfiguration();
        }


    // ----- accessors ------------------------------------------------------

    /**
     * Return the SessionHelper for the session manager.
     *
     * @return the SessionHelper for the session manager
     */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Return the instance of SessionHelperFactory underlying the session
     * manager.
     *
     * @return the SessionHelperFactory
     */
    protected SessionHelperFactory getSessionFactory()
        {
        return getSessionHelper().getFactory();
        }

    /**
     * Return a reference to the HttpSessionCollection that underlies the
     * session manager. The collection may or may not be of type
     * AbstractHttpSessionCollection, but if it is not, then null is
     * returned.
     *
     * @return the AbstractHttpSessionCollection used by the session manager
     */
    protected AbstractHttpSessionCollection getAbstractHttpSessionCollection()
        {
        HttpSessionCollection coll = getSessionHelper().getHttpSessionCollection();
        // instanceof is false for null, so a missing collection and a collection of another type
        // both give null.
        return coll instanceof AbstractHttpSessionCollection ?
               (AbstractHttpSessionCollection) coll : null;    	
        }

    /**
     * Return a reference to the HttpSessionCollection that underlies the
     * session manager. The collection may or may not be of type
     * SplitHttpSessionCollection, but if it is not, then null is returned.
     *
     * @return the SplitHttpSessionCollection used by the session manager
     */
    protected SplitHttpSessionCollection getSplitHttpSessionCollection()
        {
        HttpSessionCollection coll = getSessionHelper().getHttpSessionCollection();
        // Any collection that is not split gives null, and the overflow getters then report -1 or
        // null.
        return coll instanceof SplitHttpSessionCollection ?
               (SplitHttpSessionCollection) coll : null;    	
        }


    // ----- Object methods -------------------------------------------------

    /**
     * Return a String describing this Object.
     *
     * @return a String describing this Object
     */
    public String toString()
        {
        // The context is appended through String.valueOf, so a missing context prints as "null".
        return new StringBuilder("HttpSessionManager(")
                .append("ServetContext=")
                .append(getSessionHelper().getServletContext())
                .append(")")
                .toString();
        }


    // ----- helpers --------------------------------------------------------

    /**
     * Return a Date representing the given long or null if the long
     * is less then or equal to zero.
     *
     * @param ldt  long representing milliseconds from the epoch
     *
     * @return a Date representing the given long or null
     */
    private Date createDateOrNull(long ldt)
        {
        // Example: 0 or -5 gives null, and 1000 gives a Date one second after the epoch.
        return ldt <= 0L ? null : new Date(ldt);
        }


    // ----- data members ---------------------------------------------------

    private SessionHelper m_helper;
    
    private SessionReaperStatistics m_reaperStatistics;
    }
