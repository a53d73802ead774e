package com.tangosol.coherence.servlet.api25;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;

import javax.servlet.ServletContext;

/**
 * The adapter for implementing the ServletContext functionality.
 */
public class ServletContextWrapper
        extends com.tangosol.coherence.servlet.api23.ServletContextWrapper
    {
    // ----- constructors ---------------------------------------------------
    /**
     * Create an instance of servlet context implementation.
     *
     * @param helper  the SessionHelper
     * @param ctx     the associated ServletContext
     */
    public ServletContextWrapper(SessionHelper helper, ServletContext ctx)
        {
        super(helper, ctx);
        }


    // ----- ServletContext interface ----------------------------
    @Override
    public String getContextPath()
        {
        // getContextPath belongs to the 2.5 ServletContext. It is forwarded unchanged to the
        // wrapped context.
        return getServletContext().getContextPath();
        }

    @Override
    public String toString()
        {
        // The first line names the spec level, and the inherited description follows, indented two
        // spaces.
        return "ServletContextWrapper (2.5)\n" + Base.indentString(getDescription(), "  ");
        }
    }
