package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* Javax.servlet.Filter wrapper that creates a Coherence SessionHelper,
* which enables the extension of the servlet execution with the ability
* to cluster servlet sessions.
* <p>
* The class name of the wrapped application filter is taken from the
* "coherence-filter-class" filter initialization parameter.
*/
public class FilterWrapper
        extends Base
        implements Filter
    {
    // ----- Filter interface -----------------------------------------------

    /**
    * Initialize the Coherence*Web SessionHelper, and then locate the actual
    * filter to wrap by looking for its class name in the
    * "coherence-filter-class" filter initialization parameter. This
    * method is called when the filter is loaded into the container.
    *
    * @param cfg  the filter configuration
    *
    * @throws ServletException
    *              if the filter cannot be initialized
    */
    public void init(FilterConfig cfg)
            throws ServletException
        {
        // A null config fails here, before any parameter is read.
        azzert(cfg != null);

        String sClass = cfg.getInitParameter("coherence-filter-class");
        // The name is trimmed, so a blank or whitespace-only value counts as missing. The trimmed
        // name is the one loaded below.
        if (sClass == null || (sClass = sClass.trim()).length() == 0)
            {
            throw new ServletException(
                    SessionHelper.PRODUCT_BANNER + ": " +
                    "Filter initialization could not proceed because " +
                    "the wrapped filter class name was not available");
            }

        // The helper is obtained per servlet context. The config is wrapped before the wrapped
        // filter sees it, so that filter's init parameters come through the helper.
        SessionHelper helper = SessionHelperManager.ensureSessionHelper(
                cfg.getServletContext());
        cfg = helper.wrapFilterConfig(cfg);

        // instantiate / initialize the wrapped filter
        Filter filter;
        try
            {
            // The class must be a Filter with an accessible no-arg constructor. Any Exception,
            // including a ClassCastException, becomes a ServletException, while an Error
            // propagates unwrapped.
            filter = (Filter) Class.forName(sClass).newInstance();
            }
        catch (Exception e)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER + ": "
                    + "Filter initialization encountered an exception while "
                    + "initializing the wrapped filter class: " + sClass, e);
            }

        // If this throws, none of the fields are set, so destroy skips both the filter and the
        // helper.
        filter.init(cfg);

        // the fields are only set once the wrapped filter has been
        // initialized successfully
        m_helper = helper;
        m_cfg    = cfg;
        m_filter = filter;

        // The helper is notified only after the wrapped filter has initialized.
        helper.filterInitialized();
        }

    /**
    * Filter the request through the wrapped filter, delegating the work
    * to the SessionHelper.
    *
    * @param req    the client's request for content
    * @param res    the container's response to the client's request
    * @param chain  the web application's filter chain
    *
    * @throws ServletException
    *              if filtering cannot proceed for a non-IO related reason
    * @throws IOException
    *              if filtering cannot proceed because of on an IO-related
    *              exception (e.g. dropped connection)
    */
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain)
            throws ServletException, IOException
        {
        // This requires a completed init, because m_helper is set only there.
        getSessionHelper().filter(getFilter(), req, res, chain);
        }

    /**
    * Notify the SessionHelper that the filter has been removed from service
    * by the container and that the wrapped filter shutdown hooks should be
    * executed. This method is called when the filter is unloaded from the
    * container.
    */
    public void destroy()
        {
        final Filter filter = getFilter();
        // The null checks let destroy run after a failed or missing init.
        if (filter != null)
            {
            // note that this will at the very least be null when the init
            // method fails.
            filter.destroy();
            }

        final SessionHelper helper = getSessionHelper();
        if (helper != null)
            {
            helper.filterDestroyed();
            }
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Produce a human-readable representation of the FilterWrapper.
    *
    * @return a description of the FilterWrapper
    */
    public String toString()
        {
        return "FilterWrapper (2.3)\n" +
               indentString(getDescription(), "  ");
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

        // null-safe so that this method can be called even
        // if this wrapper has not initialized yet
        final SessionHelper helper = getSessionHelper();
        final Filter filter = getFilter();
        final FilterConfig cfg = getFilterConfig();

        sb.append("SessionHelper")
          .append(helper == null ? "==null" : "!=null")
          .append("\nFilter=")
          .append(indentString(String.valueOf(filter), "  ", false))
          .append("\nFilterConfig=")
          .append(indentString(String.valueOf(cfg), "  ", false));

        return sb.toString();
        }

    /**
    * Getter for the FilterConfig for this filter.
    *
    * @return the filter's config
    */
    protected FilterConfig getFilterConfig()
        {
        return m_cfg;
        }

    /**
    * Getter for the filter being wrapped.
    *
    * @return the filter being wrapped
    */
    protected Filter getFilter()
        {
        return m_filter;
        }

    /**
    * Getter for the SessionHelper used by this filter.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper used by this filter to delegate API call work.
    */
    private SessionHelper m_helper;

    /**
    * The wrapped filter configuration.
    */
    private FilterConfig m_cfg;

    /**
    * The wrapped filter
    */
    private Filter m_filter;
    }
