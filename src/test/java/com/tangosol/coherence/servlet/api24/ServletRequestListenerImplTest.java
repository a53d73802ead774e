/*
 * Checks that the api24 request listeners, once added to a Jetty context, pass request and request
 * attribute events on to the application listeners named in the coherence-eventlisteners
 * parameter. Recorder writes a line into the static EVENTS list for each event that has a wrapped
 * context. Thrower also adds each exception it throws to THROWN. Each test clears both lists after
 * start() and then compares them with the exact order it expects.
 */
package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.AbstractJettyTest;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper;
import com.tangosol.coherence.servlet.api23.ServletContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import org.mortbay.jetty.servlet.Context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
* The api24 request listeners, registered with Jetty, hand the events to
* the application's listeners named in coherence-eventlisteners.
*/
public class ServletRequestListenerImplTest
        extends AbstractJettyTest
    {
    /**
    * The application's listeners get request and request attribute events
    * with the wrapped context and request, whose session is the clustered
    * one and is held no more after the request.
    */
    @Test
    public void testListenersGetWrappedEvents()
            throws Exception
        {
        // Recorder is given only by class name, so the test can read what it records only through
        // the static EVENTS list.
        Context ctx = addCounter("/r", "coherence-eventlisteners", Recorder.class.getName());
        ctx.addEventListener(new ServletRequestListenerImpl());
        ctx.addEventListener(new ServletRequestAttributeListenerImpl());
        start();
        // Cleared after start so the expected list holds just the events of the two requests
        // below.
        EVENTS.clear();

        String sId = get("/r/count")[1];
        get("/r/count");
        // Each request yields initialized, the attribute named seen being added, then destroyed.
        // The first request shows no session ID at any of these; the second, sent after the first
        // set up the session, shows that ID at all three.
        assertEquals(Arrays.asList("initialized null", "added seen null", "destroyed null",
                "initialized " + sId, "added seen " + sId, "destroyed " + sId), EVENTS);
        // Once the request has ended, the session is not active in the helper's session
        // collection, so it is not held beyond the request.
        assertFalse(SessionHelperManager.ensureSessionHelper(ctx.getServletContext())
                .getHttpSessionCollection().isActive(sId));
        }

    /**
    * A throwing listener does not stop the others; the first exception is
    * rethrown.
    */
    @Test
    public void testThrowingListener()
            throws Exception
        {
        Context ctx = addContext("/t", "coherence-eventlisteners", Thrower.class.getName() + ","
                + Recorder.class.getName() + "," + Thrower.class.getName());
        start();
        EVENTS.clear();
        THROWN.clear();

        ServletRequest req = (ServletRequest) proxy(ServletRequest.class);
        try
            {
            // The event is handed straight to the attribute listener impl with no request running,
            // so the session Recorder sees is null.
            new ServletRequestAttributeListenerImpl().attributeAdded(
                    new ServletRequestAttributeEvent(ctx.getServletContext(), req, "a", "v"));
            fail();
            }
        catch (RuntimeException e)
            {
            // Two entries show the second Thrower still ran after the first one threw; assertSame
            // shows that the exception rethrown is the first one.
            assertEquals(2, THROWN.size());
            assertSame(THROWN.get(0), e);
            }
        // Recorder, placed between the two throwers, still got the event.
        assertEquals(Arrays.asList("added a null"), EVENTS);
        }


    // ----- inner classes --------------------------------------------------

    /**
    * An application listener recording its events (those with the wrapped
    * context and request) and the request's session ID.
    */
    public static class Recorder
            implements ServletRequestListener, ServletRequestAttributeListener
        {
        public void requestInitialized(ServletRequestEvent evt)
            {
            record("initialized", evt);
            }

        public void requestDestroyed(ServletRequestEvent evt)
            {
            record("destroyed", evt);
            }

        public void attributeAdded(ServletRequestAttributeEvent evt)
            {
            record("added " + evt.getName(), evt);
            }

        public void attributeRemoved(ServletRequestAttributeEvent evt)
            {
            }

        public void attributeReplaced(ServletRequestAttributeEvent evt)
            {
            }

        private void record(String sEvent, ServletRequestEvent evt)
            {
            // Only events whose context is the wrapper are recorded, so events that carry Jetty's
            // own context stay out of EVENTS.
            if (evt.getServletContext() instanceof ServletContextWrapper)
                {
                ServletRequest req     = evt.getServletRequest();
                // getSession(false) reads the session without creating one, so recording never
                // changes whether a request has a session; a request that is not the wrapper
                // counts as having none.
                HttpSession    session = req instanceof HttpServletRequestWrapper
                        ? ((HttpServletRequestWrapper) req).getSession(false) : null;
                EVENTS.add(sEvent + " " + (session == null ? null : session.getId()));
                }
            }
        }

    /**
    * An application listener that throws.
    */
    public static class Thrower
            extends Recorder
        {
        /**
         * Only attributeAdded throws; the other callbacks stay Recorder's and record as usual.
         */
        public void attributeAdded(ServletRequestAttributeEvent evt)
            {
            RuntimeException e = new IllegalStateException("thrown");
            THROWN.add(e);
            throw e;
            }
        }

    /**
     * Synchronized because Jetty's request threads add to it while the test thread reads it.
     */
    public static final List EVENTS = Collections.synchronizedList(new ArrayList());

    public static final List THROWN = new ArrayList();
    }
