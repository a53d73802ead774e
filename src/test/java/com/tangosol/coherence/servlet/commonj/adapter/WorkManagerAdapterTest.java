/*
 * Tests WorkManagerAdapter, which puts the project's commonj work types in front of a container's
 * commonj.work.WorkManager, here faked by ContainerManager. With a reject exception, the fake
 * fires workRejected and then throws that exception. Otherwise it fires accepted on the calling
 * thread, then runs started, the work and completed on a new thread. Event carries the type and
 * exception of each container event to the adapter. Recorder logs what the project's WorkListener
 * receives and opens a latch on completion, so the test can wait for the other thread.
 */
package com.tangosol.coherence.servlet.commonj.adapter;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests WorkManagerAdapter over a container's commonj WorkManager.
 */
public class WorkManagerAdapterTest
    {
    // ----- tests ----------------------------------------------------------

    /**
     * Scheduled work runs on the container's thread; the listener hears
     * accepted, started and completed, in order, with their types.
     */
    @Test
    public void testScheduleWithListener()
            throws Exception
        {
        // Final so the anonymous work can add its own line to the same list, between the
        // listener's callbacks.
        final Recorder listener = new Recorder();
        Work work = new Work()
            {
            public void run()
                {
                // Recording the thread name shows that the work ran on the container's thread, not
                // on the caller's.
                listener.mListEvents.add("run on " + Thread.currentThread().getName());
                }

            public boolean isDaemon()
                {
                return false;
                }
            };

        // A null reject exception makes the fake accept the work and run it.
        new WorkManagerAdapter(new ContainerManager(null)).schedule(work, listener);

        // The latch is counted down in workCompleted, the last event, so once await returns true
        // every entry is in place; a false result after 10 seconds fails the test.
        assertTrue(listener.mLatch.await(10, TimeUnit.SECONDS));
        // Accepted comes first because the fake fires it on the caller's thread before starting
        // the worker. The types are compared with the project's WorkEvent constants, so the
        // adapter's events must carry matching values.
        assertEquals(Arrays.asList("accepted=" + WorkEvent.WORK_ACCEPTED, "started=" + WorkEvent.WORK_STARTED,
                "run on container-worker", "completed=" + WorkEvent.WORK_COMPLETED), listener.mListEvents);
        }

    /**
     * A container's WorkException reaches the caller, and the rejected
     * event's exception, as the project's WorkException.
     */
    @Test
    public void testRejected()
        {
        IllegalStateException eCause = new IllegalStateException("pool full");
        Recorder listener = new Recorder();
        try
            {
            // The null work is never touched, because the fake rejects before using it.
            new WorkManagerAdapter(new ContainerManager(new commonj.work.WorkException("rejected", eCause)))
                    .schedule(null, listener);
            fail("expected WorkException");
            }
        catch (WorkException e)
            {
            // Both the message and the cause must survive the conversion from the container's
            // exception to the project's.
            assertEquals("rejected", e.getMessage());
            assertSame(eCause, e.getCause());
            }
        // The :rejected suffix shows that the rejected event's exception was converted too and
        // keeps its message.
        assertEquals(Arrays.asList("rejected=" + WorkEvent.WORK_REJECTED + ":rejected"), listener.mListEvents);
        }

    // ----- inner class: Recorder ------------------------------------------

    /**
     * Records each event's callback, type and exception message.
     */
    static class Recorder
            implements WorkListener
        {
        public void workAccepted(WorkEvent we)
            {
            record("accepted", we);
            }

        public void workCompleted(WorkEvent we)
            {
            record("completed", we);
            // With a count of 1, the first completion releases the waiting test.
            mLatch.countDown();
            }

        public void workRejected(WorkEvent we)
            {
            record("rejected", we);
            }

        public void workStarted(WorkEvent we)
            {
            record("started", we);
            }

        private void record(String sName, WorkEvent we)
            {
            WorkException e = we.getException();
            // For example, a rejected event whose exception says "rejected" is recorded as
            // "rejected=" plus the WORK_REJECTED value plus ":rejected"; an event with no
            // exception gets no suffix.
            mListEvents.add(sName + "=" + we.getType() + (e == null ? "" : ":" + e.getMessage()));
            }

        /**
         * Synchronized because workAccepted runs on the caller's thread, while the other callbacks
         * and the work's own line run on the worker thread.
         */
        final List<String> mListEvents = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch mLatch = new CountDownLatch(1);
        }

    // ----- inner class: ContainerManager ----------------------------------

    /**
     * The container's part: runs each work on a thread of its own, or
     * rejects it with the given exception.
     */
    static class ContainerManager
            implements commonj.work.WorkManager
        {
        ContainerManager(commonj.work.WorkException eReject)
            {
            mReject = eReject;
            }

        public commonj.work.WorkItem schedule(final commonj.work.Work work, final commonj.work.WorkListener wl)
            {
            // With a reject exception the work is neither accepted nor run, and the listener hears
            // workRejected before the throw.
            if (mReject != null)
                {
                wl.workRejected(new Event(commonj.work.WorkEvent.WORK_REJECTED, mReject));
                // a container built on a commonj API whose schedule declares WorkException throws it here
                ContainerManager.<RuntimeException>sneakyThrow(mReject);
                }
            wl.workAccepted(new Event(commonj.work.WorkEvent.WORK_ACCEPTED, null));
            // Started, the work and completed run in that order on one new thread; the first test
            // checks its name, container-worker.
            new Thread("container-worker")
                {
                public void run()
                    {
                    wl.workStarted(new Event(commonj.work.WorkEvent.WORK_STARTED, null));
                    work.run();
                    wl.workCompleted(new Event(commonj.work.WorkEvent.WORK_COMPLETED, null));
                    }
                }.start();
            return null;
            }

        public commonj.work.WorkItem schedule(commonj.work.Work work)
            {
            throw new UnsupportedOperationException();
            }

        public boolean waitForAll(Collection colItems, long cMillis)
            {
            throw new UnsupportedOperationException();
            }

        public Collection waitForAny(Collection colItems, long cMillis)
            {
            throw new UnsupportedOperationException();
            }

        /**
         * E is inferred as RuntimeException at the call, so the compiler asks for no throws
         * clause; the unchecked cast is erased, so the checked commonj WorkException is thrown
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void sneakyThrow(Exception e)
                throws E
            {
            throw (E) e;
            }

        /**
         * Null to accept and run each work; otherwise thrown by every call of schedule with a
         * listener.
         */
        private final commonj.work.WorkException mReject;
        }

    // ----- inner class: Event ---------------------------------------------

    /**
     * A container's commonj WorkEvent.
     */
    static class Event
            implements commonj.work.WorkEvent
        {
        Event(int nType, commonj.work.WorkException e)
            {
            mType = nType;
            mException = e;
            }

        public int getType()
            {
            return mType;
            }

        public commonj.work.WorkException getException()
            {
            return mException;
            }

        /**
         * No work item is given, so the adapter gets only the type and the exception from each
         * event.
         */
        public commonj.work.WorkItem getWorkItem()
            {
            return null;
            }

        private final int mType;
        private final commonj.work.WorkException mException;
        }
    }
