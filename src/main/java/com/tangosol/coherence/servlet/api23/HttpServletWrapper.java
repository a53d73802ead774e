package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
* HttpServlet wrapper that creates a Coherence SessionHelper, which
* enables the extension of the servlet execution with the ability to
* cluster servlet sessions.
*/
public class HttpServletWrapper
        extends HttpServlet
    {
    // ----- Servlet interface ----------------------------------------------

    /**
    * Initialize the Coherence*Web SessionHelper, and then locate the
    * wrapped Servlet by looking for its class name in the
    * "coherence-servlet-class" servlet initialization parameter. This
    * method is called when the servlet is loaded into the container.
    *
    * @param cfg  the servlet config
    *
    * @throws ServletException
    *              if the servlet cannot be initialized
    */
    public void init(ServletConfig cfg)
            throws ServletException
        {
        // A null config fails here, before any parameter is read.
        Base.azzert(cfg != null);

        // fail fast if the wrapped servlet class name is missing

        String sClass = cfg.getInitParameter("coherence-servlet-class");
        // The name is trimmed, so a blank or whitespace-only value counts as missing. The trimmed
        // name is the one loaded below.
        if (sClass == null || (sClass = sClass.trim()).length() == 0)
            {
            throw new ServletException(
                    SessionHelper.PRODUCT_BANNER + ": " +
                    "Servlet initialization could not proceed because " +
                    "the wrapped servlet class name was not available");
            }

        // get the helper before initializing the wrapped servlet, so
        // that the servlet config can be wrapped by it
        SessionHelper helper = SessionHelperManager.ensureSessionHelper(
                cfg.getServletContext());

        // save the helper member field
        m_helper = helper;

        // override the config with a wrapped config to obtain the init
        // params for the wrapped servlet.
        cfg = helper.wrapServletConfig(cfg);

        // initialize the parent with the wrapped config first, so that
        // getServletConfig() returns it
        super.init(cfg);

        // instantiate the wrapped servlet
        // the wrapped servlet is also loaded through the same classloader
        HttpServlet servlet;
        try
            {
            // A class that is not an HttpServlet fails with a ClassCastException, which is wrapped
            // below. An Error is not caught.
            servlet = (HttpServlet) Class.forName(sClass).newInstance();
            }
        catch (Exception e)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER + ": "
                    + "Servlet initialization encountered an exception while "
                    + "initializing the wrapped servlet class: " + sClass, e);
            }

        // save the servlet member field
        m_servlet = servlet;

        // initialize the servlet
        // note that any exceptions generated while initializing the servlet
        // are handled by the container
        servlet.init(cfg);

        // This is reached only if the wrapped servlet's init returned normally.
        helper.servletInitialized();
        }

    /**
    * Delegate servlet execution to the wrapped servlet through the
    * SessionHelper.
    *
    * @param req  the client's request for content
    * @param res  the container's response to the client's request
    *
    * @throws ServletException
    *              if servlet processing cannot proceed for a non-IO related
    *              reason
    * @throws IOException
    *              if servlet processing cannot proceed because of on an
    *              IO-related exception (e.g. dropped connection)
    */
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException
        {
        // Overriding the generic service method routes every request through the helper, bypassing
        // this class's doGet and similar methods. m_helper must already be set by init.
        getSessionHelper().service(getServlet(), req, res);
        }

    /**
    * Provide information about a servlet. This may include author,
    * version, and/or copyright.
    *
    * @return information about the servlet, or a default string if there
    *         is no servlet information.
    */
    public String getServletInfo()
        {
        final HttpServlet servlet = getServlet();

        String sInfo;
        if (servlet == null)
            {
            // The suffix below is appended in both branches. If the wrapped servlet returns null,
            // the result begins with "null".
            sInfo = "Coherence HttpServletWrapper (uninitialized)";
            }
        else
            {
            sInfo = servlet.getServletInfo();
            }

        // append a small indication that this servlet is running in a
        // clustered environment
        sInfo += " (clustered by " + SessionHelper.PRODUCT_BANNER + ")";

        return sInfo;
        }

    /**
    * Notify the SessionHelper that the servlet has been removed from service
    * by the container and that the wrapped servlet shutdown hooks should be
    * executed. This method is called when the servlet is unloaded from the
    * container.
    */
    public void destroy()
        {
        final HttpServlet servlet = getServlet();
        // The wrapped servlet is destroyed first, then this servlet, and finally the helper is
        // notified.
        if (servlet != null)
            {
            // note that this will at the very least be null when the init
            // method fails.
            servlet.destroy();
            }
        super.destroy();

        final SessionHelper helper = getSessionHelper();
        // m_helper is set before the wrapped servlet is created, so this can run after an init
        // that failed partway, without servletInitialized ever having been called.
        if (helper != null)
            {
            helper.servletDestroyed();
            }
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Produce a human-readable representation of the HttpServletWrapper.
    *
    * @return a description of the HttpServletWrapper
    */
    public String toString()
        {
        return "HttpServletWrapper (2.3)\n" +
               Base.indentString(getDescription(), "  ");
        }


    // ----- helpers and accessors ------------------------------------------

    /**
    * Called by the toString method, the following method returns only the
    * details of this particular instance, without delegating to any
    * super.toString(). This method exists to facilitate logging or viewing
    * complex inheritance hierarchies.
    *
    * @return a description of the specific attributes of this instance.
    */
    protected String getDescription()
        {
        final StringBuilder sb = new StringBuilder();

        // null-safe so that this method can be called even if the servlet
        // has not initialized yet
        final SessionHelper helper = getSessionHelper();
        final HttpServlet servlet = getServlet();
        // This is the wrapped config, because super.init was given it.
        final ServletConfig cfg   = getServletConfig();

        sb.append("SessionHelper")
          .append(helper == null ? "==null" : "!=null")
          .append("\nServlet=")
          .append(Base.indentString(String.valueOf(servlet), "  ", false))
          .append("\nServletConfig=")
          .append(Base.indentString(String.valueOf(cfg), "  ", false));

        return sb.toString();
        }

    /**
    * Getter for the servlet being wrapped.
    *
    * @return the servlet being wrapped
    */
    protected HttpServlet getServlet()
        {
        return m_servlet;
        }

    /**
    * Getter for the SessionHelper used by this servlet.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper used by this servlet to delegate API call work.
    */
    private SessionHelper m_helper;

    /**
    * The wrapped servlet.
    */
    private HttpServlet m_servlet;
    }
