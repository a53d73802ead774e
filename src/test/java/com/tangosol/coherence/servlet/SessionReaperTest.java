package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;

import java.io.Serializable;

import java.lang.management.ManagementFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.Test;

import org.mortbay.jetty.servlet.Context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
* Expiry through the SessionReaperDaemon and the HttpSessionManager MBean.
*/
public class SessionReaperTest
        extends AbstractJettyTest
    {
    // ----- tests ----------------------------------------------------------

    /**
    * An idle session is invalidated by the daemon: its listeners are told,
    * it leaves the cluster cache, its cookie no longer finds it, and the
    * reaper statistics count it.
    */
    @Test
    public void testDaemonReapsIdleSession()
            throws Exception
        {
        Context ctx = addCounter("/r", "coherence-application-name", "reaper-expiry",
                "coherence-session-expire-seconds", "1", "coherence-reaperdaemon-cycle-seconds", "1",
                "coherence-eventlisteners", Events.class.getName());
        start();
        String sId = get("/r/count")[1];
        SessionReaperStatistics statistics = SessionHelperManager.ensureSessionHelper(
                ctx.getServletContext()).getSessionReaperDaemon().getStatistics();

        // wait (at most 5s) for a reap cycle after the session expired
        for (long ldtEnd = System.currentTimeMillis() + 5000L; System.currentTimeMillis() < ldtEnd
                && !(Events.s_list.contains("sessionDestroyed " + sId)
                     && statistics.getTotalReapedSessions() > 0); )
            {
            Thread.sleep(50);
            }
        assertTrue(Events.s_list.toString(), Events.s_list.contains("sessionDestroyed " + sId));
        assertTrue(Events.s_list.contains("valueUnbound v"));
        assertTrue(statistics.getTotalReapedSessions() > 0);
        assertFalse(CacheFactory.getCache("session-storage").containsKey(sId));
        String[] as = get("/r/count");
        assertEquals("1", as[0]);
        assertFalse(sId.equals(as[1]));
        }

    /**
    * The MBean of the application gives real figures, resets them through
    * JMX, and is unregistered when its context stops.
    */
    @Test
    public void testManagementMBean()
            throws Exception
        {
        Context ctx = addCounter("/m", "coherence-application-name", "reaper-mbean",
                "coherence-session-expire-seconds", "600", "coherence-session-id-length", "20");
        start();
        get("/m/count");
        get("/m/count");

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName  name   = queryName("reaper-mbean");
        assertEquals(600, server.getAttribute(name, "SessionTimeout"));
        assertEquals(20, server.getAttribute(name, "SessionIdLength"));
        assertEquals(3, server.getAttribute(name, "SessionUpdates"));
        assertTrue((Integer) server.getAttribute(name, "SessionMinSize") > 0);
        assertEquals("session-storage", server.getAttribute(name, "SessionCacheName"));
        assertNotNull(server.getAttribute(name, "NextReapCycle"));
        MBeanAttributeInfo[] ainfo  = server.getMBeanInfo(name).getAttributes();
        String[]             asAttr = new String[ainfo.length];
        for (int i = 0; i < ainfo.length; i++)
            {
            asAttr[i] = ainfo[i].getName();
            }
        assertEquals(ainfo.length, server.getAttributes(name, asAttr).size());  // every one reads

        server.invoke(name, "resetStatistics", null, null);
        assertEquals(0, server.getAttribute(name, "SessionUpdates"));
        assertEquals(0, server.getAttribute(name, "SessionMinSize"));

        ctx.stop();
        assertNull(queryName("reaper-mbean"));
        }

    /**
    * A second member of the application with another locking option is
    * told which option differs; once the stored configuration is cleared
    * through JMX, the next member stores its own.
    */
    @Test
    public void testIncompatibleConfiguration()
            throws Exception
        {
        final List listMsg = new CopyOnWriteArrayList();
        Handler handler = new Handler()
            {
            public void publish(LogRecord rec)
                {
                listMsg.add(rec.getLevel() + " " + rec.getMessage());
                }

            public void flush()
                {
                }

            public void close()
                {
                }
            };
        Logger logger = Logger.getLogger(SessionHelper.class.getName());
        logger.addHandler(handler);
        try
            {
            for (int i = 1; i <= 3; i++)
                {
                addCounter("/c" + i, "coherence-application-name", "reaper-config",
                        "coherence-session-locking", String.valueOf(i > 1));
                }
            start();
            get("/c1/count");
            assertTrue(listMsg.toString(), listMsg.isEmpty());
            get("/c2/count");
            assertEquals(1, listMsg.size());
            String sMsg = (String) listMsg.get(0);
            assertTrue(sMsg, sMsg.startsWith("WARNING") && sMsg.contains("\"coherence-session-locking\""));

            ManagementFactory.getPlatformMBeanServer().invoke(queryName("reaper-config"),
                    "clearStoredConfiguration", null, null);
            get("/c3/count");
            assertEquals(1, listMsg.size());
            assertTrue(((HttpSessionCollectionConfiguration) CacheFactory.getCache(
                    SessionHelper.CONFIGURATION_CACHE_NAME).get("reaper-config")).isSessionLockingEnforced());
            }
        finally
            {
            logger.removeHandler(handler);
            }
        }

    /**
    * A reap task skips a session not expired, or expired but used by a
    * request (here, where the task writes its time for the others, or on
    * another member, which wrote it on entry),
    * entered by another thread, or refreshed between its expiry test and
    * its lock; it reaps an idle one and one only looked at, and counts
    * those already gone, also one removed by another member meanwhile.
    */
    @Test
    public void testReapRules()
            throws Exception
        {
        Context ctx = addCounter("/t", "coherence-application-name", "reaper-rules",
                "coherence-session-expire-seconds", "1",
                "coherence-sessioncollection-class", RacingCollection.class.getName());
        start();
        get("/t/count");  // the wrapper configures the helper
        SessionHelper helper = SessionHelperManager.ensureSessionHelper(ctx.getServletContext());
        AbstractHttpSessionCollection coll =
                (AbstractHttpSessionCollection) helper.getHttpSessionCollection();
        final AbstractHttpSessionCollection collOther =
                SessionStorageTest.configure(new TraditionalHttpSessionCollection());

        final String[] asId = new String[8];
        for (int i = 0; i < asId.length; i++)
            {
            asId[i] = SessionStorageTest.create(coll);
            if (i == 3)
                {
                coll.get(asId[i]).setMaxInactiveInterval(600);  // not expired
                }
            SessionStorageTest.end(coll, asId[i]);
            }
        SessionStorageTest.begin(coll, asId[0]);       // used by a long request here
        Thread.sleep(1100);
        coll.enter(asId[1], true);                     // entered by this thread
        helper.ensureHttpSession(asId[4]);             // looked at
        SessionStorageTest.begin(collOther, asId[7]);  // used by a request on another member
        RacingCollection.s_mapRace.put(asId[5], (Runnable) () ->    // refreshed by a request on another member
            {
            SessionStorageTest.begin(collOther, asId[5]);
            SessionStorageTest.end(collOther, asId[5]);
            });
        RacingCollection.s_mapRace.put(asId[6], (Runnable) () -> collOther.destroy(asId[6]));  // reaped there

        SessionReaperStatistics statistics = new SessionReaperStatistics();
        Thread                  thread     = new Thread(new SessionReapTask(helper, statistics,
                Arrays.asList(asId[0], asId[1], asId[2], asId[3], asId[4], asId[5], asId[6], asId[7],
                        "gone").iterator()));
        thread.start();
        thread.join();

        boolean[] afExists = {true, true, false, true, false, true, false, true};
        for (int i = 0; i < asId.length; i++)
            {
            assertEquals("session " + i, afExists[i], coll.isExistent(asId[i]));
            }
        assertEquals(4, statistics.getReapedSessions());
        assertFalse(collOther.getModel(asId[0]).isExpiredInternal(System.currentTimeMillis()));
        }


    // ----- helpers --------------------------------------------------------

    /**
    * Return the name of an HttpSessionManager MBean of the application, or
    * null if none is registered.
    */
    static ObjectName queryName(String sApp)
            throws Exception
        {
        Set setName = ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName(
                "*:type=HttpSessionManager,appId=" + ObjectName.quote(sApp) + ",*"), null);
        return setName.isEmpty() ? null : (ObjectName) setName.iterator().next();
        }


    // ----- inner class: RacingCollection --------------------------------

    /**
    * The application's collection, where another member acts on a session
    * right after the reaper has read it (the action registered for its ID).
    */
    public static class RacingCollection
            extends TraditionalHttpSessionCollection
        {
        public AbstractHttpSessionModel getModel(String sId)
            {
            AbstractHttpSessionModel model  = super.getModel(sId);
            Runnable                 action = (Runnable) s_mapRace.remove(sId);
            if (action != null)
                {
                action.run();
                }
            return model;
            }

        static final Map s_mapRace = new ConcurrentHashMap();
        }


    // ----- inner class: Events --------------------------------------------

    /**
    * The application's session listener, binding an instance of itself as
    * the session value "v"; records destroyed sessions and unbound values.
    */
    public static class Events
            implements HttpSessionListener, HttpSessionBindingListener, Serializable
        {
        public void sessionCreated(HttpSessionEvent evt)
            {
            evt.getSession().setAttribute("v", new Events());
            }

        public void sessionDestroyed(HttpSessionEvent evt)
            {
            s_list.add("sessionDestroyed " + evt.getSession().getId());
            }

        public void valueBound(HttpSessionBindingEvent evt)
            {
            }

        public void valueUnbound(HttpSessionBindingEvent evt)
            {
            s_list.add("valueUnbound " + evt.getName());
            }

        static final List s_list = new CopyOnWriteArrayList();
        }
    }
