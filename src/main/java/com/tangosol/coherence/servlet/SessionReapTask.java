package com.tangosol.coherence.servlet;

import java.util.Iterator;

/**
* The reap task of one SessionReaperDaemon cycle: it checks every session
* whose ID the iterator yields and invalidates the expired ones.
*/
public class SessionReapTask
        extends AbstractReapTask
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Create a reap task over the given session IDs.
    *
    * @param helper      the SessionHelper
    * @param statistics  the statistics to update
    * @param iterIds     the IDs of the sessions to check
    */
    public SessionReapTask(SessionHelper helper,
                           SessionReaperStatistics statistics,
                           Iterator iterIds)
        {
        super(helper, statistics, iterIds);
        }


    // ----- AbstractReapTask methods ---------------------------------------

    /**
    * Touch the sessions in use on this member, check each session ID, then
    * record the statistics.
    */
    protected void reap()
        {
        ((AbstractHttpSessionCollection) getSessionHelper().getHttpSessionCollection()).touchActive();
        Iterator iter = getSessionIdIterator();
        while (iter.hasNext())
            {
            checkAndInvalidate((String) iter.next());
            }
        done();
        }
    }
