package com.tangosol.coherence.servlet.management;

import java.util.Date;

/**
 * HttpSessionManagerMBean is an MBean interface that provides management
 * access to an instance of an HttpSessionManager.
 *
 */
public interface HttpSessionManagerMBean
    {
    // ----- constants ------------------------------------------------------

    /**
     * Partial ObjectName for all MBeans of this interface type.
     */
    public static final String OBJECT_TYPE = "type=HttpSessionManager";


    // ----- MBean accessors ------------------------------------------------

    /**
     * Return the cumulative time, in milliseconds, spent on reaping sessions
     * divided by the number of reaping cycles. 
     *
     * @return the cumulative time, in milliseconds, spent on reaping sessions
     *         divided by the number of reaping cycles
     */
    public long getAverageReapDuration();

    /**
     * Return the cumulative number of sessions reaped between reap cycles
     * divided by the number of reaps and rounded down to the nearest integer.
     *
     * @return the number of sessions reaped between reap cycles
     */
    public long getAverageReapedSessions();

    /**
     * Return the fully qualified class name of the HttpSessionCollection
     * implementation.
     *
     * @return the fully qualified class name of the HttpSessionCollection
     *         implementation
     */
    public String getCollectionClassName();

    /**
     * Return the fully qualified class name of the SessionHelperFactory
     * implementation.
     *
     * @return the fully qualified class name of the SessionHelperFactory
     *         implementation
     */
    public String getFactoryClassName();

    /**
     * Return the time, in milliseconds, spent on the last reaping cycle.
     *
     * @return the time, in milliseconds, spent on the last reaping cycle
     */
    public long getLastReapDuration();

    /**
     * Return a Date representing the last time that sessions were reaped;
     * otherwise return null.
     *
     * @return a Date representing the time of the last reap cycle or null
     */
    public Date getLastReapCycle();

    /**
     * Return the name of the local session attribute cache, or null for
     * non-overflow configurations.
     *
     * @return the name of the local session attribute cache
     */
    public String getLocalAttributeCacheName();

    /**
     * Return the cumulative number of local session attributes that are
     * currently in memory across all local sessions managed by the session
     * manager.
     *
     * @return the cumulative number of local session attributes
     */
    public int getLocalAttributeCount();

    /**
     * Return the name of the local session cache, or null for non-overflow
     * configurations.
     *
     * @return the name of the local session cache
     */
    public String getLocalSessionCacheName();

    /**
     * Return the total number of local sessions managed by the session manager.
     *
     * @return the total number of local sessions
     */
    public int getLocalSessionCount();

    /**
     * Return the maximum number of sessions reaped between reaping cycles.
     *
     * @return the maximum number of sessions reaped between reaping cycles
     */
    public long getMaxReapedSessions();

    /**
     * Return the maximum time, in milliseconds, spent on reaping sessions
     * for a single cycle.
     *
     * @return the maximum time, in milliseconds, spent on reaping sessions
     *         for a single cycle
     */
    public long getMaxReapDuration();

    /**
     * Return a Date representing the expected time for the next session reap
     * cycle.
     *
     * @return a Date representing the expected time for the next session reap
     *         cycle
     */
    public Date getNextReapCycle();

    /**
     * Return the average size, in bytes, of the session attribute map for
     * externalized session models, or -1 if the overflow strategy is not used.
     * See SplitHttpSessionCollection.getAverageExternalAttributeSize().
     *
     * @return the average size, in bytes, of the session attribute map for
     *         externalized session models
     */
    public int getOverflowAverageSize();

    /**
     * Return the name of the HttpSession overflow attribute cache, or null if
     * local attributes are colocated with local session models.
     *
     * @return the name of the HttpSession overflow attribute cache or null
     */
    public String getOverflowCacheName();

    /**
     * Return the maximum size, in bytes, of the session attribute map for
     * externalized session models, or -1 if the overflow strategy is not used.
     * See SplitHttpSessionCollection.getMaxExternalAttributeSize().
     *
     * @return the maximum size, in bytes, of the session attribute map for
     *         externalized session models
     */
    public int getOverflowMaxSize();

    /**
     * Return the minimum size, in bytes, of the session attribute map for
     * externalized session models, or -1 if the overflow strategy is not used.
     * See SplitHttpSessionCollection.getMinExternalAttributeSize().
     *
     * @return the minimum size, in bytes, of the session attribute map for
     *         externalized session models
     */
    public int getOverflowThreshold();

    /**
     * Return the number of updates that have been performed against overflow
     * attributes, or -1 if the overflow strategy is not used. See
     * SplitHttpSessionCollection.getExternalAttributeUpdates().
     * 
     * @return the number of updates that have been performed against overflow
     *         attributes
     */
    public int getOverflowUpdates();

    /**
     * Return the cumulative number of sessions reaped during the interval
     * between the last reap and the next reap.
     *
     * @return the cumulative number of sessions reaped between reap cycles
     */
    public long getReapedSessions();

    /**
     * Return the cumulative number of sessions reaped by the session manager.
     *
     * @return the cumulative number of reaped sessions
     */
    public long getReapedSessionsTotal();

    /**
     * Return the average length of time an externalized session lives.
     *
     * @return the average session lifetime
     */
    public int getSessionAverageLifetime();

    /**
     * Return the average size, in bytes, of externalized session models.
     *
     * @return the average session size in bytes
     */
    public int getSessionAverageSize();

    /**
     * Return the name of the cluster cache used to store the externalized
     * session models.
     *
     * @return the name of the cluster cache
     */
    public String getSessionCacheName();

    /**
     * Return the length of session identifiers that are currently being
     * assigned.
     *
     * @return the length of session identifiers
     */
    public int getSessionIdLength();

    /**
     * Return the maximum size, in bytes, that has been recorded for an
     * externalized session model.
     *
     * @return the maximum session size in bytes
     */
    public int getSessionMaxSize();

    /**
     * Return the minimum size, in bytes, that has been recorded for an
     * externalized session model.
     *
     * @return the minimum session size in bytes
     */
    public int getSessionMinSize();

    /**
     * Return the total number of local session sticky models.
     *
     * @return the total number of local session sticky models
     */
    public int getSessionStickyCount();

    /**
     * Return the default maximum time in seconds between client requests
     * before a session model can be expired.
     *
     * @return the default session timeout (inactive interval) in seconds
     */
    public int getSessionTimeout();

    /**
     * Return the total number of updates performed against externalized
     * session models.
     *
     * @return the total number of session updates
     */
    public int getSessionUpdates();

    /**
     * Return the name of the servlet context attribute cache.
     *
     * @return the name of the servlet context attribute cache
     */
    public String getServletContextCacheName();

    /**
     * Return the name of the ServletContext associated with the session
     * manager.
     *
     * @return the ServletContext name
     */
    public String getServletContextName();

    /**
     * Reset the runtime statistics.
     */
    public void resetStatistics();

    /**
     * Clear the stored configuration of the session helper.
     */
    public void clearStoredConfiguration();
    }
