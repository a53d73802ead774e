package com.tangosol.coherence.servlet;

import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
* An interface for accessing a collection of session attributes.
*/
public interface HttpSessionCollection {
    /**
    * Create a session model for the specified session
    *
    * @param session  the session to create the model for (should not be null)
    *
    * @return a session model for the particular session; will be null iff
    *         the session ID (per HttpSession.getId()) is not unique.
    */
    public HttpSessionModel create(HttpSession session);

    /**
    * Create a session model for the specified ID.
    *
    * @param session  the session to create the model for (should not be null)
    * @param sId      the ID to use, whose uniqueness must be verified
    *
    * @return a session model for the particular session; will be null iff
    *         the session ID (per HttpSession.getId()) is not unique.
    */
    public HttpSessionModel create(HttpSession session, String sId);

    /**
    * Signal that the specified session has been created.
    *
    * @param session  the session whose creating has now been completed (should not be null)
    */
    public void postCreate(HttpSession session);

    /**
    * Determine if the specified session exists in the collection.
    *
    * @param sId  the session's ID
    */
    public boolean isExistent(String sId);

    /**
    * Destroy the specified session.
    *
    * @param sId  the session's ID
    */
    public void destroy(String sId);

    /**
    * Enter a lock for the specified session.
    *
    * @param sId    the session's ID
    * @param fWait  true to wait if the entry is locked; false to not wait
    *
    * @return true if the lock was granted, or false if not granted
    */
    public boolean enter(String sId, boolean fWait);

    /**
    * Enter a lock for the specified session using an optional flag.
    *
    * Note: By default, this method is identical to the corresponding enter
    *       method that does not have the fLocal parameter.
    *
    * @param sId    the session's ID
    * @param fWait  true to wait if the entry is locked; false to not wait
    * @param fLocal if true, then consider any applicable locks to be for
    *               private consumption only (ie: locally only) or if false,
    *               then consider them at the session or application levels
    *
    * @return true if the lock was granted, or false if not granted
    */
    public boolean enter(String sId, boolean fWait, boolean fLocal);

    /**
    * Determine if the current thread holds the lock for the given session.
    *
    * @param sId    the session's ID
    *
    * @return true if the current thread holds the session's lock
    */
    public boolean isOwned(String sId);

    /**
    * Exit a lock for the specified session.
    *
    * @param sId    the session's ID
    * @param fWait  true to wait if the entry is locked; false to not wait
    */
    public void exit(String sId, boolean fWait);

    /**
    * Exit a lock for the specified session using an optional flag.
    *
    * Note: By default, this method is identical to the corresponding exit
    *       method that does not have the fLocal parameter.
    *
    * @param sId    the session's ID
    * @param fWait  true to wait if the entry is locked; false to not wait
    * @param fLocal if true, then consider any applicable locks to be for
    *               private consumption only (ie: locally only) or if false,
    *               then consider them at the session or application levels
    */
    public void exit(String sId, boolean fWait, boolean fLocal);

    /**
    * Release the given session's attached objects enabling the session to be
    * reassociated with the corresponding HTTP session.
    *
    * @param sId      the session's ID
    * @param session  a session to re-activate (may be null)
    */
    public void activate(String sId, HttpSession session);

    /**
    * Determine if the given session is currently associated with an HTTP
    * session or, if the session-per-token-bookkeeping is enabled the cluster
    * the session is active on some node contains the token associated with it
    *
    * @param sId  the session's ID
    *
    * @return true iff the session is active
    */
    public boolean isActive(String sId);

    /**
    * Release the given session's potentially expensive objects (such as an
    * associated HTTP session). If asynchronous persistence is enabled, this
    * could lead to write-behind, though models that are not flagged as
    * modified are not persisted; a model will not be written to persistence
    * if it no longer exists in the collection.
    * Given session is expected to be write locked.
    *
    * @param sId  the ID of the session to release
    */
    public void passivate(String sId);

    /**
    * Return an iterator over all the session IDs. The iterator is not expected
    * to be fully consistent with the data during its iteration. It is possible
    * that it contains session IDs that are now invalid, or which have been
    * invalidated. It is also possible that new sessions are created, and will
    * not appear in the iterator. This iterator is meant to serve the session
    * reaping task only. The returned Iterator lazily gathers the Ids, it pulls
    * them in as a background task.
    *
    * The following method will include in it's returned Iterator
    * *   sessions that are 'currently' created in the system
    * *   sessions that got created, but not destroyed, between the time the
    *     iterator was retrieved and the time of iteration.
    * *   the size of the iterator is changeable (e.g. it will come across
    *     more sessions if more sessions were created in the cluster.)
    * *   concurrent deletes of sessionIds not yet seen are not guaranteed to
    *     be contained in the result set, this might lead to deleted sessions
    *     being returned by the iterator.
    *
    * To ameliorate the above concerns, you must get a cluster lock for the
    * current class for all sessions before the iterator is called, thus
    * guaranteeing no [de|cre]leation of sessions while getting the id
    * iterator.
    *
    * @return an Iterator of all of the session IDs
    */
    public Iterator iterateIds();

    /**
    * Return an iterator over session IDs of potentially expired sessions.  The
    * session id set returned may be modified, subsequent calls to
    * hasNext()/next() will reflect those updates.
    *
    * @return an Iterator of all of the session IDs
    */
    public Iterator iteratePotentiallyExpiredIds();
    
    /**
    * Get the model corresponding to the specified ID.
    *
    * @param sId  the session's ID
    *
    * @return a model for the particular session; null iff the session does not
    *         exist
    */
    public HttpSessionModel get(String sId);

    /**
    * Add an HttpSessionListener to the collection.
    *
    * @param listener  the listener to add
    */
    public void addHttpSessionListener(HttpSessionListener listener);

    /**
    * Remove an HttpSessionListener from the collection.
    *
    * @param listener  the listener to remove
    */
    public void removeHttpSessionListener(HttpSessionListener listener);

    /**
    * Add an HttpSessionAttributeListener to the collection.
    *
    * @param listener  the listener to add
    */
    public void addHttpSessionAttributeListener(HttpSessionAttributeListener listener);

    /**
    * Remove an HttpSessionAttributeListener from the collection.
    *
    * @param listener  the listener to remove
    */
    public void removeHttpSessionAttributeListener(HttpSessionAttributeListener listener);

    /**
    * Shutdown the collection.
    */
    public void shutdown();

    /**
    * Inner interface describing the pluggable attribute scope return-value style.
    *
    * This contract is called by the managers to determine distributed and local attributes
    * as well as to convert attribute name spaces.
    */
    public interface AttributeScopeController {
        /**
        * Initialize this controller with the specified application id.
        *
        * @param sAppId  an application identifier
        */
        public void init(String sAppId);

        /**
        * Return the "qualified" (cluster-wide unique) attribute name for
        * the specified "unqualified" (locally unique) one.
        *
        * @param sAttr  the unqualified attribute name
        */
        public String qualifyAttributeName(String sAttr);

        /**
        * Return the "unqualified"  name for the specified "qualified" attribute.
        *
        * @param sKey  the qualified attribute name
        */
        public String extractAttributeName(String sKey);
        }

    /**
    * Inner interface describing the pluggable assignment of distributed vs local for the
    * session and its attributes.
    *
    * This contract is called by the http manager to determine on a per-session basis, an
    * session distributed and http-session distribution settings respectively.
    */
    public interface SessionDistributionController {
        /**
        * Initialize this controller.
        *
        * @param coll  the session collection to pull settings from
        */
        public void init(HttpSessionCollection coll);

        /**
        * Return whether or not sessions should be distributed or local.
        *
        * @param model  the session data
        *
        * @return true if the session should be distributed, false if the session should be local
        */
        public boolean isSessionDistributed(HttpSessionModel model);

        /**
        * Return whether or not the session attribute should be distributed or local.
        *
        * @param model         the session data
        * @param sAttrName     the session attribute name
        *
        * @return true if the entity should be distributed for specified the session-id
        */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sAttrName);
        }
    }
