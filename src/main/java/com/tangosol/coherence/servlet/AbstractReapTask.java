package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
* An abstract task for the SessionReaperDaemon that checks for expired
* sessions and invalidates them.
*/
public abstract class
        AbstractReapTask
        implements Runnable
    {
    // ----- constructors ---------------------------------------------------
    
    /**
    * Create a session ID collection reaping task. 
    * @param helper        the SessionHelper
    * @param statistics    the statistics to update
    * @param iterIds       the ID of sessions to check
    */
    public AbstractReapTask(SessionHelper helper, 
                            SessionReaperStatistics statistics,
                            Iterator iterIds)
        {
        mHelper = helper;
        mDaemon = mHelper.getSessionReaperDaemon();
        mIterIds = iterIds;
        // The start time is taken when the task is built, not when it runs, so the reap time, the
        // duration and the next cycle are all measured from construction.
        mStartTime = SessionHelper.SessionReaperDaemon.getSafeTimeMillis();
        mStatistics = statistics;
        }

    // ----- implementation methods -----------------------------------------

    /**
    * Record the reap time, perform reaping, and schedule the next
    * reaping pass.
    */
    public void run()
        {
        try
            {       
            mStatistics.setLastReapTime(mStartTime);
            if (LOGGER.isLoggable(Level.FINE))
                {
                LOGGER.log(Level.FINE, "Checking for expired sessions.");
                }
            reap();
            }
        finally
            {
            // Scheduling runs in finally so a reap that throws still queues the next cycle;
            // without it, reaping would stop for good.
            scheduleNextCycle();
            }
        }

    /**
    * Reschedule the heart-beat for the next cycle.
    */
    protected void scheduleNextCycle()
        {
        final Runnable task = mDaemon.instantiateStartReapingTask();
        final long cMillisCycle = mHelper.getDaemonCycleMillis();
        long ldtCur = Base.getSafeTimeMillis();
        // The next cycle is one period after this task's start, but never sooner than one second
        // from now. For example, with start 10000, cycle 5000 and now 16000, the result is
        // max(15000, 17000) = 17000, which logs "1000ms".
        long ldtNext = Math.max(mStartTime + cMillisCycle, ldtCur + 1000L);
        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE, "Next reap cycle will start in "
                                   + (ldtNext - ldtCur) + "ms.");
            }
        mStatistics.setNextReapTime(ldtNext);
        mDaemon.scheduleTask(task, ldtNext);
        }

    /**
    * Mark this task as done and record the reaping statistics.
    */
    protected void done()
        {
        mDone = true;
        // This includes any delay between construction and run, not only the reap itself.
        long time = Base.getSafeTimeMillis() - mStartTime;
        mStatistics.setLastReapDuration(time);
        mStatistics.setReapedSessions(mNrOfInvalidatedSessions);
        if (LOGGER.isLoggable(Level.FINE))
            {
            LOGGER.log(Level.FINE, "Session Reaping done in " + time 
                                   + "ms. Invalidated "
                                   + mNrOfInvalidatedSessions + " sessions.");
            }
        }

    /**
    * Main method of the task, to be implemented via subclass.
    */
    protected abstract void reap();

    /**
    * @return get the id iterator
    */
    protected Iterator getSessionIdIterator()
        {
        return mIterIds;
        }

    /**
    * Invalidate the session with the given ID if it has expired and is no
    * longer referenced; count it if it no longer exists.
    */
    protected void checkAndInvalidate(String id)
        {
        // Starts true so that only sessions confirmed gone or killed are counted; if getModel
        // throws, the count stays unchanged.
        boolean exists = true;
        
        try
            {
            AbstractHttpSessionCollection coll =
                (AbstractHttpSessionCollection) mHelper.getHttpSessionCollection();
            AbstractHttpSessionModel model = coll.getModel(id);
            
            if (model == null)
                {
                // A session already missing from the collection is counted as invalidated even
                // though nothing is done to it here.
                exists = false;
                }
            else if (model.isExpiredInternal(coll.getCurrentTime())
                     && model.getReferenceCount() == 0)
                {
                // only invalidate expired sessions that are not referenced
                exists = false;
                try
                    {
                    // Non-waiting local lock: a session held by another thread is skipped, and it
                    // is counted only if it has meanwhile disappeared.
                    if (coll.enter(id, false, true /*local*/))
                        {
                        // get the session again in case it was updated or
                        // removed meanwhile; a refreshed one is kept
                        model = (AbstractHttpSessionModel) coll.get(id);
                        if (model != null && !model.isExpiredInternal(coll.getCurrentTime()))
                            {
                            exists = true;
                            }
                        else if (model != null)
                            {
                            // ensure the HttpSession exists and invalidate it
                            HttpSession session = mHelper.ensureHttpSession(id);
                            session.invalidate();
                            }
                        }
                    else
                        {
                        // The lock was refused; the session counts as reaped only if someone else
                        // removed it.
                        exists = coll.isExistent(id);
                        }
                    }
                catch (ConcurrentModificationException cme)
                    {
                    // cme thrown by get or invalidate. add to next try
                    exists = true;
                    }
                finally
                    {
                    try
                        {
                        // exit runs even when enter returned false or threw; the
                        // IllegalStateException for a lock not held is expected and only logged.
                        coll.exit(id, false, true /*local*/);
                        }
                    catch (IllegalStateException e)
                        {
                        // not entered
                        if (LOGGER.isLoggable(Level.FINEST))
                            {
                            LOGGER.log(Level.FINEST, 
                                       "Concurrent exit of session: "
                                       + id,
                                       e);
                            }
                        }
                    // killSession runs after the lock is released, and never when the session may
                    // still exist or a concurrent change was detected.
                    if (!exists)
                        {
                        mHelper.killSession(id);
                        }
                    }
                }
            }
        finally
            {
            if (!exists)
                {
                // Counting sits in the outer finally, so a session is counted even if killSession
                // throws after exists was set false.
                mNrOfInvalidatedSessions++;
                }
            }
        }

    /**
    * Get SessionHelper.
    */
    protected SessionHelper getSessionHelper()
        {
        return mHelper;
        }
    
    /**
    * Get SessionReaperDaemon
    */
    protected SessionHelper.SessionReaperDaemon getDaemon()
        {
        return mDaemon;
        }

    /**
    * @return true if this task had reaped and finished
    */
    protected boolean isDone()
        {
        return mDone;
        }
    
    /**
    * @return get the number of invalidated sessions.
    */
    protected int getNrOfInvalidatedSessions()
        {
        return mNrOfInvalidatedSessions;
        }

    // ----- data members ---------------------------------------------------
    
    /**
    * Reference to Session helper.
    */
    private final SessionHelper mHelper;
    
    /**
    * Reference to Session Reaper Daemon.
    */
    private final SessionHelper.SessionReaperDaemon mDaemon;

    /**
    * The cluster time that this task started.
    */
    protected long mStartTime;

    // ----- members --------------------------------------------------------
    
    // iterator over the IDs of the sessions to check
    private final Iterator mIterIds;

    // number of invalidated sessions
    private int mNrOfInvalidatedSessions;
    
    /**
    * Set to true if the reaper reaps and finishes its work.
    */
    private boolean mDone;
    
    // ----- static members -------------------------------------------------

    /**
    * The logger.
    */
    private static final Logger LOGGER
         = Logger.getLogger(AbstractReapTask.class.getName());
    
    /**
    * Reference to reaper statistics.
    */
    private SessionReaperStatistics mStatistics;
    }
