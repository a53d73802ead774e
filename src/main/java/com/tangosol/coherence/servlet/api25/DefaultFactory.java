package com.tangosol.coherence.servlet.api25;

import javax.servlet.ServletContext;

/**
 * The servlet spec version 2.5 compliant default factory implementation.
 * This implementation instantiates:
 * <ul>
 * <li>version 2.5 compliant ServletContextWrapper implementation
 * </ul>
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    @Override
    public ServletContext instantiateServletContext()
        {
        // Supplies the 2.5 context wrapper, which adds getContextPath. It is built from the helper
        // and context this factory holds.
        return new ServletContextWrapper(getSessionHelper(), getServletContext());
        }

    @Override
    public String toString()
        {
        // The first line names the spec level, and the inherited description follows, indented two
        // spaces.
        return "DefaultFactory (2.5)\n"
               + indentString(getDescription(), "  ");
        }
    }
