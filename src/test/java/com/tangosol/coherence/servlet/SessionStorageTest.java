package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.util.CompositeKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
* Tests the session collections and models on the stand-in cluster; each
* collection is one member, driven as SessionHelper drives it.
*/
public class SessionStorageTest
    {
    // ----- tests ----------------------------------------------------------

    /**
    * Two members share a session by its ID: attributes written by one are
    * read by the other, listeners hear the life cycle, and invalidation
    * removes it everywhere.
    */
    @Test
    public void testTwoMembersShareSession()
        {
        AbstractHttpSessionCollection collA = configure(new TraditionalHttpSessionCollection());
        AbstractHttpSessionCollection collB = configure(new TraditionalHttpSessionCollection());
        final List listEvents = Collections.synchronizedList(new ArrayList());
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpSessionListener.class, HttpSessionAttributeListener.class},
                (p, m, a) -> listEvents.add(m.getName()));
        collA.addHttpSessionListener((HttpSessionListener) listener);
        collA.addHttpSessionAttributeListener((HttpSessionAttributeListener) listener);

        String sId = create(collA);
        assertEquals(52, sId.length());
        collA.get(sId).setAttribute("name", "value");
        end(collA, sId);

        HttpSessionModel modelB = begin(collB, sId);
        assertEquals("value", modelB.getAttribute("name"));
        modelB.setAttribute("count", Integer.valueOf(2));
        end(collB, sId);

        HttpSessionModel modelA = begin(collA, sId);
        assertEquals(Integer.valueOf(2), modelA.getAttribute("count"));
        modelA.setAttribute("count", Integer.valueOf(3));
        collA.destroy(sId);
        end(collA, sId);

        assertFalse(collB.isExistent(sId));
        assertNull(collB.get(sId));
        assertEquals(Arrays.asList("sessionCreated", "attributeAdded", "attributeReplaced",
                "sessionDestroyed", "attributeRemoved", "attributeRemoved"), listEvents);
        }

    /**
    * Without locking, a write from a model older than the stored one fails;
    * the stale model is dropped and the next request reads the current one.
    */
    @Test
    public void testStaleWriteFails()
        {
        AbstractHttpSessionCollection collA = configure(new TraditionalHttpSessionCollection());
        AbstractHttpSessionCollection collB = configure(new TraditionalHttpSessionCollection());
        String sId = create(collA);
        end(collA, sId);

        HttpSessionModel modelA = begin(collA, sId);
        HttpSessionModel modelB = begin(collB, sId);
        modelA.setAttribute("x", "a");
        end(collA, sId);
        modelB.setAttribute("x", "b");
        try
            {
            collB.passivate(sId);
            fail("stale write accepted");
            }
        catch (ConcurrentModificationException e)
            {
            collB.exit(sId, true);
            }

        assertEquals("a", begin(collB, sId).getAttribute("x"));
        end(collB, sId);
        }

    /**
    * Attributes over the threshold live in the overflow cache, are read by
    * another member, and leave it with their attribute or their session.
    */
    @Test
    public void testOverflow()
        {
        SplitHttpSessionCollection collA = (SplitHttpSessionCollection)
                configure(new SplitHttpSessionCollection(), "coherence-session-overflow-threshold", "1000");
        SplitHttpSessionCollection collB = (SplitHttpSessionCollection)
                configure(new SplitHttpSessionCollection(), "coherence-session-overflow-threshold", "1000");
        NamedCache cache = collA.getExternalAttributeCache();

        String           sId   = create(collA);
        HttpSessionModel model = collA.get(sId);
        model.setAttribute("big", new byte[2000]);
        model.setAttribute("big2", new byte[3000]);
        model.setAttribute("small", "s");
        end(collA, sId);
        assertTrue(cache.containsKey(new CompositeKey(sId, "big")));
        assertFalse(cache.containsKey(new CompositeKey(sId, "small")));
        assertEquals(2, collA.getExternalAttributeUpdates());
        assertTrue(collA.getMaxExternalAttributeSize() > 3000);

        model = begin(collB, sId);
        assertEquals(2000, ((byte[]) model.getAttribute("big")).length);
        model.removeAttribute("big");
        end(collB, sId);
        assertFalse(cache.containsKey(new CompositeKey(sId, "big")));

        model = begin(collA, sId);
        assertEquals(3000, ((byte[]) model.getAttribute("big2")).length);
        collA.destroy(sId);
        end(collA, sId);
        assertFalse(cache.containsKey(new CompositeKey(sId, "big2")));
        }

    /**
    * A mutable value changed in place, without setAttribute, is written back.
    */
    @Test
    public void testSuspectWriteBack()
        {
        AbstractHttpSessionCollection collA = configure(new TraditionalHttpSessionCollection());
        AbstractHttpSessionCollection collB = configure(new TraditionalHttpSessionCollection());
        String sId = create(collA);
        collA.get(sId).setAttribute("list", new ArrayList());
        end(collA, sId);

        ((List) begin(collA, sId).getAttribute("list")).add("x");
        end(collA, sId);

        assertEquals(Arrays.asList("x"), begin(collB, sId).getAttribute("list"));
        end(collB, sId);
        }

    /**
    * A value told of binding and activation hears bound, will-passivate as
    * its model leaves the member, did-activate as it is read back, unbound.
    */
    @Test
    public void testBindingAndActivationListeners()
        {
        AbstractHttpSessionCollection coll = configure(new TraditionalHttpSessionCollection());
        Recorder.s_listEvents.clear();
        String sId = create(coll);
        coll.get(sId).setAttribute("l", new Recorder());
        end(coll, sId);

        begin(coll, sId).removeAttribute("l");
        end(coll, sId);
        assertEquals(Arrays.asList("valueBound l", "sessionWillPassivate", "sessionDidActivate",
                "valueUnbound l"), Recorder.s_listEvents);
        }

    /**
    * Not strict: a value that fails to deserialize reads as null.
    */
    @Test
    public void testNonStrictDeserializationFailure()
        {
        AbstractHttpSessionCollection coll =
                configure(new TraditionalHttpSessionCollection(), "coherence-session-strict", "false");
        String sId = create(coll);
        coll.get(sId).setAttribute("bad", new Unreadable());
        end(coll, sId);

        assertNull(begin(coll, sId).getAttribute("bad"));
        end(coll, sId);
        }

    /**
    * Through a SessionDistributionController, local attributes stay on their
    * member (and need not be serializable), and a session it makes local
    * leaves the cluster cache.
    */
    @Test
    public void testLocalAttributesAndSession()
        {
        AbstractHttpSessionCollection collA = configure(new TraditionalHttpSessionCollection(),
                "coherence-distributioncontroller-class", LocalController.class.getName());
        AbstractHttpSessionCollection collB = configure(new TraditionalHttpSessionCollection(),
                "coherence-distributioncontroller-class", LocalController.class.getName());
        Object oLocal = new Object();
        String sId    = create(collA);
        collA.get(sId).setAttribute("local", oLocal);
        collA.get(sId).setAttribute("shared", "s");
        end(collA, sId);

        assertSame(oLocal, begin(collA, sId).getAttribute("local"));
        end(collA, sId);
        HttpSessionModel model = begin(collB, sId);
        assertNull(model.getAttribute("local"));
        assertEquals("s", model.getAttribute("shared"));
        model.setAttribute("localSession", "yes");
        end(collB, sId);

        assertFalse(collA.isExistent(sId));
        assertEquals("s", begin(collB, sId).getAttribute("shared"));
        end(collB, sId);
        }

    /**
    * Through an AttributeScopeController, applications with different names
    * sharing a session see only their own attributes.
    */
    @Test
    public void testAttributeScope()
        {
        AbstractHttpSessionCollection collA = configure("app1", new TraditionalHttpSessionCollection(),
                "coherence-scopecontroller-class", AppScope.class.getName());
        AbstractHttpSessionCollection collB = configure("app2", new TraditionalHttpSessionCollection(),
                "coherence-scopecontroller-class", AppScope.class.getName());
        String sId = create(collA);
        collA.get(sId).setAttribute("x", "1");
        end(collA, sId);

        HttpSessionModel model = begin(collB, sId);
        assertNull(model.getAttribute("x"));
        model.setAttribute("x", "2");
        end(collB, sId);

        model = begin(collA, sId);
        assertEquals("1", model.getAttribute("x"));
        assertEquals(Arrays.asList("x"), toList(model.getAttributeNames()));
        end(collA, sId);
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Configure the collection as SessionHelper does, with init parameters
    * given as name, value pairs.
    */
    static AbstractHttpSessionCollection configure(AbstractHttpSessionCollection coll,
            String... asParam)
        {
        return configure("app", coll, asParam);
        }

    /**
    * Configure the collection for the named application.
    */
    static AbstractHttpSessionCollection configure(String sApp,
            AbstractHttpSessionCollection coll, String... asParam)
        {
        final Map mapParam = new HashMap();
        for (int i = 0; i < asParam.length; i += 2)
            {
            mapParam.put(asParam[i], asParam[i + 1]);
            }
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(
                SessionStorageTest.class.getClassLoader(), new Class[] {ServletContext.class},
                (p, m, a) -> m.getName().equals("getInitParameter") ? mapParam.get(a[0]) : null);
        coll.configure(ctx, sApp);
        return coll;
        }

    /**
    * Create a session as a new request does; return its ID.
    */
    static String create(AbstractHttpSessionCollection coll)
        {
        String sId = coll.create(SESSION).getId();
        coll.enter(sId, true);
        coll.postCreate(SESSION);
        return sId;
        }

    /**
    * Begin a request on the session; return its model.
    */
    static HttpSessionModel begin(AbstractHttpSessionCollection coll, String sId)
        {
        coll.enter(sId, true);
        HttpSessionModel model = coll.get(sId);
        coll.activate(sId, SESSION);
        return model;
        }

    /**
    * Return the rest of the iterator as a List.
    */
    static List toList(Iterator iter)
        {
        List list = new ArrayList();
        while (iter.hasNext())
            {
            list.add(iter.next());
            }
        return list;
        }

    /**
    * End a request on the session.
    */
    static void end(AbstractHttpSessionCollection coll, String sId)
        {
        try
            {
            coll.passivate(sId);
            }
        finally
            {
            coll.exit(sId, true);
            }
        }


    // ----- inner classes --------------------------------------------------

    /**
    * Records binding and activation events.
    */
    public static class Recorder
            implements HttpSessionBindingListener, HttpSessionActivationListener, Serializable
        {
        public void valueBound(HttpSessionBindingEvent evt)
            {
            s_listEvents.add("valueBound " + evt.getName());
            }

        public void valueUnbound(HttpSessionBindingEvent evt)
            {
            s_listEvents.add("valueUnbound " + evt.getName());
            }

        public void sessionWillPassivate(HttpSessionEvent evt)
            {
            s_listEvents.add("sessionWillPassivate");
            }

        public void sessionDidActivate(HttpSessionEvent evt)
            {
            s_listEvents.add("sessionDidActivate");
            }

        static final List s_listEvents = new ArrayList();
        }

    /**
    * A value that cannot be read back.
    */
    public static class Unreadable
            implements Serializable
        {
        private void readObject(ObjectInputStream in)
                throws IOException
            {
            throw new IOException("unreadable");
            }
        }

    /**
    * Attributes named "local..." are local; a session with a "localSession"
    * attribute is local.
    */
    public static class LocalController
            implements HttpSessionCollection.SessionDistributionController
        {
        public void init(HttpSessionCollection coll)
            {
            }

        public boolean isSessionDistributed(HttpSessionModel model)
            {
            return model.getAttribute("localSession") == null;
            }

        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sAttrName)
            {
            return !sAttrName.startsWith("local");
            }
        }


    /**
    * Qualifies attribute names with the application name.
    */
    public static class AppScope
            implements HttpSessionCollection.AttributeScopeController
        {
        public void init(String sAppId)
            {
            m_sPrefix = sAppId + ":";
            }

        public String qualifyAttributeName(String sAttr)
            {
            return m_sPrefix + sAttr;
            }

        public String extractAttributeName(String sKey)
            {
            return sKey.startsWith(m_sPrefix) ? sKey.substring(m_sPrefix.length()) : null;
            }

        private String m_sPrefix;
        }


    // ----- constants ------------------------------------------------------

    /**
    * The HttpSession the models report in events.
    */
    static final HttpSession SESSION = (HttpSession) Proxy.newProxyInstance(
            SessionStorageTest.class.getClassLoader(), new Class[] {HttpSession.class},
            (p, m, a) -> m.getName().equals("hashCode") ? Integer.valueOf(1) : null);
    }
