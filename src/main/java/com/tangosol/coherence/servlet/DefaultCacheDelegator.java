/*
 * Carries out session model cache operations against an AbstractHttpSessionCollection's cluster
 * and local caches. Models are read from the cluster cache and written either blindly or through
 * version-checked entry processors to whichever cache the model's isLocal flag selects. Removal is
 * blind when application locking is enforced and version-checked otherwise, and a version conflict
 * surfaces as a ConcurrentModificationException. The expiry-candidate iterator picks a partitioned
 * scan, a filtered key query for a remote cache, or a full ID iteration, warning once about the
 * last case.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.SessionOptimisticPut;
import com.tangosol.net.internal.SessionOptimisticRemove;
import com.tangosol.net.internal.SessionUpdateTimestamp;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.PartitionedIterator;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Default CacheDelegator implementation, backed by the collection's cluster
* and local caches.
*/
public class DefaultCacheDelegator
        implements CacheDelegator
    {
    /**
     * Removes the entry from the cluster cache only, whether or not the model is local.
     */
    public void deleteModel(AbstractHttpSessionCollection coll, 
                            AbstractHttpSessionModel model)
        {
        String id = model.getId();
        NamedCache ncacheCluster = coll.getClusterCache();

        if (coll.isAppLockingEnforced())
            {
            AbstractHttpSessionCollection.removeBlind(ncacheCluster, id);
            }
        else
            {
            // The processor is given the version this model expects; a negative result signals a
            // mismatch, and its magnitude is the cached version, so a result of -7 reports
            // "current version=7".
            Integer NVersionCur = (Integer)
                ncacheCluster.invoke(id,
                        new SessionOptimisticRemove(model.getVersion()));

            if (NVersionCur.intValue() < 0)
                {
                throw new ConcurrentModificationException("expected version="
                        + model.getVersion() + "; current version="
                        + -NVersionCur.intValue());
                }
            }
        }
    
    public boolean containsKey(String sessionId, AbstractHttpSessionCollection coll)
        {
        return coll.getClusterCache().containsKey(sessionId);
        }
    
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection coll)
        {
        NamedCache ncacheCluster = coll.getClusterCache();

        // determine if we have a distributed service ...
        CacheService     service = ncacheCluster.getCacheService();
        // A partitioned service lets the scan be limited to a chosen partition set and run through
        // PartitionedIterator.
        if (service instanceof DistributedCacheService)
            {
            DistributedCacheService serviceDist =
                (DistributedCacheService) service;
            PartitionSet            setPids     = null;

            // do the assume locality optimization so only locally referenced objects are touched
            if (coll.isAssumeLocality())
                {
                // With assumed locality, only partitions owned by this member are scanned, so only
                // locally stored sessions are checked.
                if (serviceDist.isLocalStorageEnabled())
                    {
                    // get local member and local partitions
                    setPids = serviceDist.getOwnedPartitions(
                            serviceDist.getCluster().getLocalMember());
                    }
                else
                    {
                    // isAssumeLocality is only set if LocalStorage is enabled on
                    // this node; getting here is a programming error
                    AbstractHttpSessionCollection.azzertFailed(
                                    "Configurator should not allow this state");
                    }
                }

            // iterate locally or in parallel across the cluster ...
            if (setPids == null)
                {
                // With no locality restriction, every partition of the service is included in the
                // scan.
                setPids = new PartitionSet(serviceDist.getPartitionCount());
                setPids.fill();
                }

            // filter for only potentially expired objects
            Filter filter     = coll.getSessionExpiryFilter();

            // iterator options
            int     nOptions  = 6;
            return new PartitionedIterator(ncacheCluster, filter, 
                                                   setPids, nOptions);
            }
        else
            {
            // remote cache: query the keys using the expiry filter
            if (service.getInfo().getServiceType().equals("RemoteCache"))
                {
                Filter filter = coll.getSessionExpiryFilter();
                // Non-partitioned remote caches still apply the expiry filter, but through a
                // single keySet query.
                return ncacheCluster.keySet(filter).iterator();
                }
                
            // warn once - it is a sub-optimal situation.
            if (!s_fWarnNotDistService)
                {
                if (LOGGER.isLoggable(Level.WARNING))
                    {
                    LOGGER.log(Level.WARNING,
                               "Session management was configured to use" +
                               " a non-partitioned cache service;  this" +
                               " is sub-optimal and unsupported.");
                    }
                // Set after the first warning so later calls with the same configuration skip
                // logging.
                s_fWarnNotDistService = true;
                }

            // Falls back to iterating every session ID, leaving the expiry check to the caller.
            return coll.iterateIds();
            }
        }
    
    public AbstractHttpSessionModel getModel(String sId, 
            AbstractHttpSessionCollection coll) 
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                coll.getClusterCache().get(sId);

        if (model != null)
            {
            // Models read back from the cache are re-bound to the collection, because later calls
            // such as retrieveCorrectCache and optimisticModelUpdate rely on
            // model.getCollection().
            model.setCollection(coll);
            return model;
            }
        return null;
        }
    
    public void putModel(AbstractHttpSessionModel model)
        {
        AbstractHttpSessionCollection.putBlind(retrieveCorrectCache(model), model.getId(), model);
        }
    
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        // Sends only the access and flush times to the entry rather than rewriting the whole
        // model.
        retrieveCorrectCache(model).invoke(model.getId(), new SessionUpdateTimestamp(
                model.getLastAccessedTime(), model.getLastFlushedTime()));
        }
    
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        String id = model.getId();
        AbstractHttpSessionCollection coll = model.getCollection();
        NamedCache cache = model.isLocal()
                ? coll.getLocalCache()
                : coll.getClusterCache();

        // The version is bumped before serialization so the stored binary already carries the new
        // version; for example, old 4 becomes 5 while the processor is told to expect 4.
        int nVersionOld = model.getVersion();
        int nVersionNew = nVersionOld + 1;
        model.setVersion(nVersionNew);

        Binary binModel =
                ExternalizableHelper.toBinary(model,
                cache.getCacheService().getSerializer());

        // (intentional un-boxing)
        int nVersionRet = (Integer) cache.invoke(id,
                new SessionOptimisticPut(binModel, nVersionOld,
                        !coll.isSessionLockingEnforced()));

        // A result of zero or below means the put was rejected: zero is reported as "N/A", and -n
        // reports current version n. The in-memory version is rolled back so the model matches
        // what the cache still holds.
        if (nVersionRet <= 0)
            {
            // put failed; restore the old version
            model.setVersion(nVersionOld);
            throw new ConcurrentModificationException("expected version="
                    + nVersionOld + "; current version="
                    + (nVersionRet == 0 ? "N/A" : String.valueOf(-nVersionRet)));
            }

        // If the cache reports a later version than expected, for example 7 after writing 5, the
        // model adopts 7 so its next optimistic update expects the right value.
        if (nVersionRet > nVersionNew)
            {
            // the actual version is higher than expected;
            // update the version of the current model
            model.setVersion(nVersionRet);
            }
        }
    
    /**
     * Local models live in the collection's local cache and all others in the cluster cache;
     * putModel and updateModelTimestamp both route through this choice.
     */
    private NamedCache retrieveCorrectCache(AbstractHttpSessionModel model)
        {
        AbstractHttpSessionCollection coll = model.getCollection();
        return model.isLocal()
                ? coll.getLocalCache()
                : coll.getClusterCache();
        }
    // ----- data members ---------------------------------------------------

    // true once the non-partitioned service warning has been logged
    private static boolean s_fWarnNotDistService;
    
    /**
     * Named after AbstractHttpSessionCollection, so these messages appear under that logger.
     */
    protected static final Logger LOGGER
            = Logger.getLogger(AbstractHttpSessionCollection.class.getName());
    }
