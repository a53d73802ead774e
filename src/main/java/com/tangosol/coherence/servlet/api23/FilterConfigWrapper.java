package com.tangosol.coherence.servlet.api23;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
* A filter configuration that gives the wrapped servlet context; the
* rest comes from the container's configuration.
*/
public class FilterConfigWrapper
        implements FilterConfig
    {
    /**
    * Construct a FilterConfigWrapper.
    *
    * @param cfg  the container's filter configuration
    * @param ctx  the servlet context the application sees
    */
    public FilterConfigWrapper(FilterConfig cfg, ServletContext ctx)
        {
        m_cfg = cfg;
        m_ctx = ctx;
        }


    // ----- FilterConfig interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getFilterName()
        {
        return m_cfg.getFilterName();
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
    * The container's filter configuration.
    */
    private final FilterConfig m_cfg;

    /**
    * The servlet context the application sees.
    */
    private final ServletContext m_ctx;
    }
