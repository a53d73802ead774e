package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.util.Base;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
* The servlet spec version 2.3 default factory: it hands out a plain
* SessionHelper, the 2.3 ServletContextWrapper and HttpSessionImpl.
*/
public class DefaultFactory
        extends Base
        implements SessionHelperFactory
    {
    // ----- SessionHelperFactory interface ---------------------------------

    /**
    * {@inheritDoc}
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // one helper per factory
        azzert(getServletContext() == null && getSessionHelper() == null);

        SessionHelper helper = new SessionHelper(this, ctx);

        setServletContext(ctx);
        setSessionHelper(helper);

        return helper;
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext instantiateServletContext()
        {
        return new ServletContextWrapper(getSessionHelper(), getServletContext());
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection coll)
        {
        return new HttpSessionImpl(getSessionHelper(), coll);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection coll, String sId)
        {
        return new HttpSessionImpl(getSessionHelper(), coll, sId);
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Produce a human-readable representation of the factory.
    *
    * @return a description of the factory
    */
    public String toString()
        {
        return "DefaultFactory (2.3)\n" + indentString(getDescription(), "  ");
        }


    // ----- helpers and accessors ------------------------------------------

    /**
    * Return the details of this instance only, for toString.
    *
    * @return a description of this factory's attributes
    */
    protected String getDescription()
        {
        return "SessionHelper" + (getSessionHelper() == null ? "==null" : "!=null")
                + "\nServletContext=" + getServletContext();
        }

    /**
    * Return the helper this factory created.
    *
    * @return the SessionHelper, or null
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Set the helper this factory created.
    *
    * @param helper  the SessionHelper
    */
    protected void setSessionHelper(SessionHelper helper)
        {
        m_helper = helper;
        }

    /**
    * Return the container's servlet context this factory serves.
    *
    * @return the servlet context, or null
    */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Set the container's servlet context this factory serves.
    *
    * @param ctx  the servlet context
    */
    protected void setServletContext(ServletContext ctx)
        {
        m_ctx = ctx;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The helper this factory created.
    */
    private SessionHelper m_helper;

    /**
    * The container's servlet context.
    */
    private ServletContext m_ctx;
    }
