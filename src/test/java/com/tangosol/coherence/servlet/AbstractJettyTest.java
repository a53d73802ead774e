package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.ServletWrapper;

import java.io.IOException;
import java.io.InputStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
* Base of the tests that serve the wrappers from an embedded Jetty on
* localhost, with a GET helper that keeps one cookie like a browser.
*/
public abstract class AbstractJettyTest
    {
    // ----- set up ---------------------------------------------------------

    /**
    * Create the server: one connector on localhost, a free port.
    */
    @Before
    public void createServer()
        {
        m_connector = new SelectChannelConnector();
        m_connector.setHost("localhost");
        m_connector.setPort(0);
        m_server = new Server();
        m_server.addConnector(m_connector);
        m_server.setHandler(m_contexts);
        }

    /**
    * Stop the server (destroying its wrappers and helpers).
    */
    @After
    public void stopServer()
            throws Exception
        {
        m_server.stop();
        }

    /**
    * Add a context with the given context parameters (name, value, ...).
    */
    protected Context addContext(String sPath, String... asParam)
        {
        Context ctx = new Context(m_contexts, sPath, Context.NO_SESSIONS);
        for (int i = 0; i < asParam.length; i += 2)
            {
            ctx.getInitParams().put(asParam[i], asParam[i + 1]);
            }
        return ctx;
        }

    /**
    * Add a context serving the Counter through a ServletWrapper at /count.
    */
    protected Context addCounter(String sPath, String... asParam)
        {
        Context ctx = addContext(sPath, asParam);
        ctx.addServlet(wrap(ServletWrapper.class), "/count");
        return ctx;
        }

    /**
    * Return a holder of the given wrapper class wrapping the Counter.
    */
    protected static ServletHolder wrap(Class clzWrapper)
        {
        ServletHolder holder = new ServletHolder(clzWrapper);
        holder.setInitParameter("coherence-servlet-class", Counter.class.getName());
        return holder;
        }

    /**
    * Start the server with the contexts added.
    */
    protected void start()
            throws Exception
        {
        m_server.start();
        }

    /**
    * GET the path, sending and keeping the session cookie; return the
    * space-separated words of the body.
    */
    protected String[] get(String sPath)
            throws IOException
        {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:"
                + m_connector.getLocalPort() + sPath).openConnection();
        if (m_sCookie != null)
            {
            con.setRequestProperty("Cookie", m_sCookie);
            }
        m_nStatus    = con.getResponseCode();
        m_sSetCookie = con.getHeaderField("Set-Cookie");
        if (m_sSetCookie != null)
            {
            m_sCookie = m_sSetCookie.split(";")[0];
            }
        InputStream in = m_nStatus < 400 ? con.getInputStream() : con.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim().split(" ");
        }

    /**
    * Return an implementation of the interface answering null / 0 / false.
    */
    protected static Object proxy(Class clz)
        {
        return Proxy.newProxyInstance(clz.getClassLoader(), new Class[] {clz},
            new InvocationHandler()
                {
                public Object invoke(Object o, Method method, Object[] ao)
                    {
                    Class clzRet = method.getReturnType();
                    return clzRet == int.class ? (Object) 0 : clzRet == boolean.class ? (Object) false : null;
                    }
                });
        }


    // ----- inner class: Counter -------------------------------------------

    /**
    * The application servlet: counts the visits in its session and prints
    * "count id isNew encodeURL(next?x=1) contextAttribute sessionContextHasIds sessionClass".
    * Parameters: put=X sets the context attribute "shared"; invalidate
    * invalidates the session; sleep holds the request 300ms.
    */
    public static class Counter
            extends HttpServlet
        {
        protected void doGet(HttpServletRequest req, HttpServletResponse res)
                throws IOException
            {
            HttpSession session = req.getSession();
            Integer     n       = (Integer) session.getAttribute("n");
            n = n == null ? 1 : n + 1;
            session.setAttribute("n", n);
            req.setAttribute("seen", n);

            ServletContext ctx = getServletConfig().getServletContext();
            if (req.getParameter("put") != null)
                {
                ctx.setAttribute("shared", req.getParameter("put"));
                }
            if (req.getParameter("sleep") != null)
                {
                int c = ACTIVE.incrementAndGet();
                MAX_ACTIVE.set(Math.max(c, MAX_ACTIVE.get()));
                try
                    {
                    Thread.sleep(300);
                    }
                catch (InterruptedException e) {}
                ACTIVE.decrementAndGet();
                }

            res.getWriter().print(n + " " + session.getId() + " " + session.isNew() + " "
                    + res.encodeURL("next?x=1") + " " + ctx.getAttribute("shared") + " "
                    + session.getSessionContext().getIds().hasMoreElements() + " "
                    + session.getClass().getName());
            if (req.getParameter("invalidate") != null)
                {
                session.invalidate();
                }
            }

        /**
        * The requests with "sleep" running now, and the most that ran at once.
        */
        public static final AtomicInteger ACTIVE     = new AtomicInteger();
        public static final AtomicInteger MAX_ACTIVE = new AtomicInteger();
        }


    // ----- data members ---------------------------------------------------

    protected Server m_server;

    protected SelectChannelConnector m_connector;

    protected ContextHandlerCollection m_contexts = new ContextHandlerCollection();

    /**
    * The cookie sent with each GET ("name=value"), or null.
    */
    protected String m_sCookie;

    /**
    * The last response's Set-Cookie header, or null.
    */
    protected String m_sSetCookie;

    /**
    * The last response's status.
    */
    protected int m_nStatus;
    }
