package com.tangosol.coherence.servlet;

/**
* Configuration of an {@link HttpSessionCollection}; members that share
* sessions must have compatible configurations.
*/
public interface HttpSessionCollectionConfiguration
        extends ValidatingConfiguration
    {
    // ----- session configuration ------------------------------------------

    /**
    * Return the length of the session IDs that are generated.
    *
    * @return the number of characters in a session ID
    */
    public int getSessionIdLength();

    /**
    * Return the maximum inactive interval that new sessions get.
    *
    * @return the number of seconds (negative: sessions never expire)
    */
    public int getDefaultMaxInactiveInterval();

    /**
    * Determine whether requests on one session run one at a time across
    * the cluster.
    *
    * @return true if session locking is enforced
    */
    public boolean isSessionLockingEnforced();

    /**
    * Determine whether application locking is enforced (the session is
    * locked cluster-wide and removed without a version check).
    *
    * @return true if application locking is enforced
    */
    public boolean isAppLockingEnforced();

    /**
    * Determine whether the reaper checks only the sessions stored by this
    * member.
    *
    * @return true if locality is assumed
    */
    public boolean isAssumeLocality();

    /**
    * Determine whether attribute deserialization failures are thrown
    * (strict) or logged and read as null.
    *
    * @return true if strict
    */
    public boolean isStrict();

    /**
    * Return the name of the configured SessionDistributionController class.
    *
    * @return the class name, or null if none is configured
    */
    public String getDistributionControllerClassName();

    /**
    * Return the name of the configured AttributeScopeController class.
    *
    * @return the class name, or null if none is configured
    */
    public String getScopeControllerClassName();
    }
