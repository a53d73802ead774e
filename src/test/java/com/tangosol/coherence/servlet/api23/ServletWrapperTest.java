package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AbstractJettyTest;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
* The api23 wrappers serving an application in Jetty: sessions by cookie
* and URL, filters, shared sessions and context attributes, locking.
*/
public class ServletWrapperTest
        extends AbstractJettyTest
    {
    /**
    * ServletWrapper and HttpServletWrapper: the session is created in the
    * cluster cache with its cookie, found again by the cookie, and removed
    * by invalidate; the default factory is the container's (2.5).
    */
    @Test
    public void testSessionByCookie()
            throws Exception
        {
        Context ctx = addCounter("/a");
        ctx.addServlet(wrap(HttpServletWrapper.class), "/http");
        start();
        NamedCache cache = CacheFactory.getCache("session-storage");

        String[] as  = get("/a/count");
        String   sId = as[1];
        assertEquals("1", as[0]);
        assertEquals("true", as[2]);
        assertEquals("JSESSIONID=" + sId, m_sCookie);
        assertTrue(m_sSetCookie, m_sSetCookie.contains("Path=/a"));
        assertEquals("false", as[5]);
        assertTrue(cache.containsKey(sId));
        assertEquals(com.tangosol.coherence.servlet.api25.DefaultFactory.class,
                SessionHelperManager.ensureSessionHelper(ctx.getServletContext()).getFactory().getClass());

        as = get("/a/http?invalidate");
        assertEquals("2 " + sId + " false", as[0] + " " + as[1] + " " + as[2]);
        assertFalse(cache.containsKey(sId));

        as = get("/a/count");
        assertEquals("1", as[0]);
        assertFalse(sId.equals(as[1]));
        }

    /**
    * FilterWrapper: the application's filter and the servlet after it
    * see the same clustered session.
    */
    @Test
    public void testFilterWrapper()
            throws Exception
        {
        Context      ctx    = addContext("/f");
        FilterHolder holder = new FilterHolder(FilterWrapper.class);
        holder.setInitParameter("coherence-filter-class", StartAtTen.class.getName());
        ctx.addFilter(holder, "/*", Handler.DEFAULT);
        ctx.addServlet(Counter.class, "/count");
        start();

        String[] as = get("/f/count");
        assertEquals("11", as[0]);
        assertTrue(CacheFactory.getCache("session-storage").containsKey(as[1]));
        assertEquals("12", get("/f/count")[0]);
        }

    /**
    * A wrapper without the wrapped class name fails its init.
    */
    @Test
    public void testMissingClassName()
        {
        try
            {
            new ServletWrapper().init((ServletConfig) proxy(ServletConfig.class));
            fail();
            }
        catch (ServletException e) {}
        try
            {
            new FilterWrapper().init((FilterConfig) proxy(FilterConfig.class));
            fail();
            }
        catch (ServletException e) {}
        }

    /**
    * Two contexts with the same application name share a session by its
    * cookie and, clustered, their context attributes.
    */
    @Test
    public void testTwoContextsShare()
            throws Exception
        {
        addCounter("/a", "coherence-application-name", "shop", "coherence-servletcontext-clustered", "true");
        addCounter("/b", "coherence-application-name", "shop", "coherence-servletcontext-clustered", "true");
        start();

        String[] as = get("/a/count?put=red");
        assertEquals("red", as[4]);
        String[] asB = get("/b/count");
        assertEquals("2 " + as[1] + " red", asB[0] + " " + asB[1] + " " + asB[4]);
        }

    /**
    * With coherence-session-locking, requests on one session run one at a
    * time and each one's change is kept.
    */
    @Test
    public void testLocking()
            throws Exception
        {
        addCounter("/l", "coherence-session-locking", "true");
        start();
        get("/l/count");

        Counter.MAX_ACTIVE.set(0);
        Thread[] athread = new Thread[2];
        for (int i = 0; i < athread.length; i++)
            {
            athread[i] = new Thread()
                {
                public void run()
                    {
                    try
                        {
                        get("/l/count?sleep");
                        }
                    catch (IOException e)
                        {
                        throw new RuntimeException(e);
                        }
                    }
                };
            athread[i].start();
            }
        for (Thread thread : athread)
            {
            thread.join();
            }

        assertEquals(1, Counter.MAX_ACTIVE.get());
        assertEquals("4", get("/l/count")[0]);
        }

    /**
    * Session IDs: without cookies they go in URLs (";jsessionid=") and are
    * read from there; cookie name, path and max age are configurable;
    * encodeURL adds the ID only while the cookie is not known to work.
    * A non-strict session context enumerates IDs.
    */
    @Test
    public void testIdsInUrlsAndCookies()
            throws Exception
        {
        addCounter("/u", "coherence-session-cookies-enabled", "false", "coherence-session-strict", "false");
        addCounter("/k", "coherence-session-cookie-name", "SID", "coherence-session-cookie-path", "/",
                "coherence-session-cookie-max-age", "60");
        start();

        String[] as  = get("/u/count");
        String   sId = as[1];
        assertNull(m_sSetCookie);
        assertEquals("next;jsessionid=" + sId + "?x=1", as[3]);
        assertEquals("true", as[5]);
        as = get("/u/count;jsessionid=" + sId);
        assertEquals("2 " + sId + " next;jsessionid=" + sId + "?x=1", as[0] + " " + as[1] + " " + as[3]);

        as  = get("/k/count");
        sId = as[1];
        assertTrue(m_sSetCookie, m_sSetCookie.startsWith("SID=" + sId + ";")
                && m_sSetCookie.contains("Path=/;") && m_sSetCookie.contains("Expires="));
        assertEquals("next;jsessionid=" + sId + "?x=1", as[3]);
        as = get("/k/count");
        assertEquals("2 " + sId + " next?x=1", as[0] + " " + as[1] + " " + as[3]);
        }


    // ----- inner class: StartAtTen ----------------------------------------

    /**
    * The application's filter: starts the session's count at 10.
    */
    public static class StartAtTen
            implements Filter
        {
        public void init(FilterConfig cfg)
            {
            }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException
            {
            HttpSession session = ((HttpServletRequest) req).getSession();
            if (session.getAttribute("n") == null)
                {
                session.setAttribute("n", 10);
                }
            chain.doFilter(req, res);
            }

        public void destroy()
            {
            }
        }
    }
