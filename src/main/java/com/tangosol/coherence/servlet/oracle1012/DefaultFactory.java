/*
 * Builds the servlet context for an Oracle web application: when the container's context is an
 * HttpApplication, it is wrapped in an HttpApplicationProxy that sends context calls to the
 * Coherence context, and otherwise the Coherence context is returned as is.
 */
package com.tangosol.coherence.servlet.oracle1012;

import com.evermind.server.http.HttpApplication;

import javax.servlet.ServletContext;

/**
 * DefaultFactory extends the DefaultFactory class for javax.servlet.2.3 and
 * overrides the instantiateServletContext() method.
 *
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    public ServletContext instantiateServletContext()
        {
        ServletContext ctxWrapped = getServletContext();
        ServletContext ctxCoherence = super.instantiateServletContext();
        // Starts as the Coherence context, so a non-Oracle context or a failed proxy construction
        // falls back to it.
        Object ctx = ctxCoherence;
        if (ctxWrapped instanceof HttpApplication)
            {
            try
                {
                ctx = new HttpApplicationProxy((HttpApplication) ctxWrapped,
                        ctxCoherence);
                }
            catch (Exception e)
                {
                // The error is logged and not rethrown, so startup continues with the fallback
                // context.
                err("An exception occurred instantiating an Oracle HttpApplication proxy:");
                err(e);
                err("(Using the default Coherence ServletContext instead.)");            	
                }
            }
        return (ServletContext) ctx;
        }

    public String toString()
        {
        return "DefaultFactory (Oracle 10.1.2)\n" + indentString(getDescription(), "  ");
        }
    }
