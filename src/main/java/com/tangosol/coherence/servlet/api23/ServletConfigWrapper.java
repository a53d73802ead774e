package com.tangosol.coherence.servlet.api23;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
* A servlet's or a filter's configuration that gives the wrapped servlet
* context; the rest comes from the container's configuration.
*/
public class ServletConfigWrapper
        implements ServletConfig, FilterConfig
    {
    /**
    * Construct the wrapper of a servlet's configuration.
    *
    * @param cfg  the container's servlet configuration
    * @param ctx  the servlet context the application sees
    */
    public ServletConfigWrapper(ServletConfig cfg, ServletContext ctx)
        {
        m_cfg = cfg;
        m_ctx = ctx;
        }

    /**
    * Construct the wrapper of a filter's configuration.
    *
    * @param cfg  the container's filter configuration
    * @param ctx  the servlet context the application sees
    */
    public ServletConfigWrapper(FilterConfig cfg, ServletContext ctx)
        {
        m_cfgFilter = cfg;
        m_ctx       = ctx;
        }


    // ----- ServletConfig and FilterConfig interfaces ----------------------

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
    public String getFilterName()
        {
        return m_cfgFilter.getFilterName();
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
        return m_cfg == null ? m_cfgFilter.getInitParameter(sName) : m_cfg.getInitParameter(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return m_cfg == null ? m_cfgFilter.getInitParameterNames() : m_cfg.getInitParameterNames();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The container's servlet configuration, or null for a filter's.
    */
    private ServletConfig m_cfg;

    /**
    * The container's filter configuration, or null for a servlet's.
    */
    private FilterConfig m_cfgFilter;

    /**
    * The servlet context the application sees.
    */
    private final ServletContext m_ctx;
    }
