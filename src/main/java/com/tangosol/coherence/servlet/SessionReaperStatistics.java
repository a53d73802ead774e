package com.tangosol.coherence.servlet;

/**
* The figures of the session reaper: the times and durations of its cycles
* and the number of sessions each cycle reaped.
*/
public class SessionReaperStatistics
    {
    // ----- figures set by the reap task -----------------------------------

    /**
    * Record the time at which the last reap cycle started.
    *
    * @param ldtReap  the start time of the cycle
    */
    public synchronized void setLastReapTime(long ldtReap)
        {
        m_ldtLastReap = ldtReap;
        }

    /**
    * Record the time at which the next reap cycle is scheduled.
    *
    * @param ldtReap  the start time of the next cycle
    */
    public synchronized void setNextReapTime(long ldtReap)
        {
        m_ldtNextReap = ldtReap;
        }

    /**
    * Record the duration of the last reap cycle.
    *
    * @param cMillis  the duration in milliseconds
    */
    public synchronized void setLastReapDuration(long cMillis)
        {
        m_cMillisLast   = cMillis;
        m_cMillisMax    = Math.max(m_cMillisMax, cMillis);
        m_cMillisTotal += cMillis;
        }

    /**
    * Record the number of sessions reaped by the last reap cycle.
    *
    * @param cSessions  the number of reaped sessions
    */
    public synchronized void setReapedSessions(int cSessions)
        {
        m_cReapedLast   = cSessions;
        m_cReapedMax    = Math.max(m_cReapedMax, cSessions);
        m_cReapedTotal += cSessions;
        ++m_cCycles;
        }


    // ----- figures read by the management ---------------------------------

    /**
    * @return the start time of the last reap cycle, or 0 if none ran yet
    */
    public synchronized long getLastReapTime()
        {
        return m_ldtLastReap;
        }

    /**
    * @return the start time of the next reap cycle, or 0 if none is scheduled
    */
    public synchronized long getNextReapTime()
        {
        return m_ldtNextReap;
        }

    /**
    * @return the duration of the last reap cycle in milliseconds
    */
    public synchronized long getLastReapDuration()
        {
        return m_cMillisLast;
        }

    /**
    * @return the longest reap cycle in milliseconds
    */
    public synchronized long getMaxReapDuration()
        {
        return m_cMillisMax;
        }

    /**
    * @return the average reap cycle duration in milliseconds
    */
    public synchronized long getAverageReapDuration()
        {
        return m_cCycles == 0 ? 0L : m_cMillisTotal / m_cCycles;
        }

    /**
    * @return the number of sessions reaped by the last reap cycle
    */
    public synchronized long getReapedSessions()
        {
        return m_cReapedLast;
        }

    /**
    * @return the largest number of sessions reaped by one cycle
    */
    public synchronized long getMaxReapedSessions()
        {
        return m_cReapedMax;
        }

    /**
    * @return the average number of sessions reaped by one cycle
    */
    public synchronized long getAverageReapedSessions()
        {
        return m_cCycles == 0 ? 0L : m_cReapedTotal / m_cCycles;
        }

    /**
    * @return the number of sessions reaped since the last reset
    */
    public synchronized long getTotalReapedSessions()
        {
        return m_cReapedTotal;
        }

    /**
    * Reset every figure except the time of the next cycle.
    */
    public synchronized void resetStatistics()
        {
        m_ldtLastReap  = 0L;
        m_cMillisLast  = 0L;
        m_cMillisMax   = 0L;
        m_cMillisTotal = 0L;
        m_cReapedLast  = 0L;
        m_cReapedMax   = 0L;
        m_cReapedTotal = 0L;
        m_cCycles      = 0;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The start time of the last reap cycle.
    */
    private long m_ldtLastReap;

    /**
    * The start time of the next reap cycle.
    */
    private long m_ldtNextReap;

    /**
    * The duration of the last reap cycle in milliseconds.
    */
    private long m_cMillisLast;

    /**
    * The longest reap cycle in milliseconds.
    */
    private long m_cMillisMax;

    /**
    * The total duration of the recorded reap cycles in milliseconds.
    */
    private long m_cMillisTotal;

    /**
    * The number of sessions reaped by the last reap cycle.
    */
    private long m_cReapedLast;

    /**
    * The largest number of sessions reaped by one cycle.
    */
    private long m_cReapedMax;

    /**
    * The number of sessions reaped by the recorded cycles.
    */
    private long m_cReapedTotal;

    /**
    * The number of recorded reap cycles.
    */
    private int m_cCycles;
    }
