package com.tangosol.coherence.servlet;

/**
* Configuration for a {@link SplitHttpSessionCollection}.
*/
public interface SplitSessionCollectionConfiguration
        extends HttpSessionCollectionConfiguration
    {
    // ----- external attribute storage configuration -----------------------

    /**
    * Returns the minimum attribute size that triggers extended storage.
    * <p>
    * Note that this is just the point at which extended storage is
    * considered; not necessarily large enough for extended storage to
    * occur. This value is usually copied from the SplitHttpSessionCollection
    * into the SplitHttpSessionModel at creation and replacement time to allow
    * for reconfiguration.
    *
    * @return the number of bytes
    */
    public int getOverflowThreshold();

    /**
    * Returns the name of the cache used to store the externalized
    * attributes.
    *
    * @return the name of the cache used to store the externalized attributes
    */
    public String getOverflowCacheName();
    }
