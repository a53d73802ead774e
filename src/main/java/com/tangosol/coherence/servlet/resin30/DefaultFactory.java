/*
 * Creates the servlet context for Resin 3.0. The Coherence context comes from the superclass and
 * is wrapped in an ApplicationProxy when the container's own context is a Resin Application.
 * Otherwise the plain Coherence context is returned.
 */
package com.tangosol.coherence.servlet.resin30;

import com.caucho.server.webapp.Application;

import javax.servlet.ServletContext;

/**
* Default factory for ServletContext
*
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    // ----- SessionHelperFactory interface ---------------------------------

    /**
    * {@inheritDoc}
    * This implementation hands out instances of ApplicationProxy.
    */
    public ServletContext instantiateServletContext()
        {
        // The container's context is read before the superclass creates the Coherence one.
        ServletContext ctxWrapped   = getServletContext();
        ServletContext ctxCoherence = super.instantiateServletContext();
        Object         oProxy       = ctxCoherence;

        // A null or non-Application context skips the proxy.
        if (ctxWrapped instanceof Application)
            {
            try
                {
                oProxy = new ApplicationProxy((Application) ctxWrapped, ctxCoherence);
                }
            catch (Exception e)
                {
                // Building the proxy failed, so oProxy still holds the Coherence context. The
                // error is logged and that context is returned.
                err("An exception occurred instantiating a Resin Application proxy:");
                err(e);
                err("(Using the default Coherence ServletContext instead.)");
                }
            }

        return (ServletContext) oProxy;
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "DefaultFactory (Resin 3.0)\n" + indentString(getDescription(), "  ");
        }
    }
