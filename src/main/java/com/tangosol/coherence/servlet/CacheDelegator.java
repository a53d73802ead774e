package com.tangosol.coherence.servlet;

import java.util.Iterator;

/**
* The delegator interface is place to put the difference in logic between
* implementation of the SessionModel cache.
* The default implementation is {@link DefaultCacheDelegator}.
*/
public interface CacheDelegator
    {
    public void deleteModel(AbstractHttpSessionCollection coll, 
                            AbstractHttpSessionModel model);
    
    public boolean containsKey(String sessionId, 
                               AbstractHttpSessionCollection coll);
    
    /**
     * The iterator may yield IDs of sessions that have not expired or no longer exist; callers
     * must recheck each one.
     */
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection coll);
    
    public AbstractHttpSessionModel getModel(String id, AbstractHttpSessionCollection coll);
    
    public void putModel(AbstractHttpSessionModel model);
    
    public void updateModelTimestamp(AbstractHttpSessionModel model);

    public void optimisticModelUpdate(AbstractHttpSessionModel model);
    }
