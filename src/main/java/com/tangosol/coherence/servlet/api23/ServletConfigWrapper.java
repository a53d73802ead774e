package com.tangosol.coherence.servlet.api23;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
* A servlet configuration that gives the wrapped servlet context; the
* rest comes from the container's configuration.
*/
public class ServletConfigWrapper
        implements ServletConfig
    {
    /**
    * Construct a ServletConfigWrapper.
    *
    * @param cfg  the container's servlet configuration
    * @param ctx  the servlet context the application sees
    */
    public ServletConfigWrapper(ServletConfig cfg, ServletContext ctx)
        {
        m_cfg = cfg;
        m_ctx = ctx;
        }


    // ----- ServletConfig interface ----------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getServletName()
        {
        return m_cfg.getServletName();
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return m_cfg.getInitParameter(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return m_cfg.getInitParameterNames();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The container's servlet configuration.
    */
    private final ServletConfig m_cfg;

    /**
    * The servlet context the application sees.
    */
    private final ServletContext m_ctx;
    }
