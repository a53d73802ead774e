package com.tangosol.coherence.servlet.resin31;

import com.caucho.server.webapp.Application;

import javax.servlet.ServletContext;

/**
* Default implementation of Coherence*Web Factory.
*
* This class can be used as a base class for custom implementations of the
* Factory class.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    // ----- ServletContext methods -----------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public ServletContext instantiateServletContext()
        {
        // The container's own context decides whether a proxy is built; the Coherence context is
        // the one the proxy delegates to.
        ServletContext ctxWrapped         = getServletContext();
        ServletContext ctxCoherenceWebApp = super.instantiateServletContext();

        // if the servlet context is Resin's Application, use a proxy
        Object ctxCoherence = ctxCoherenceWebApp;
        // Contexts from other containers get the plain Coherence context.
        if (ctxWrapped instanceof Application)
            {
            try
                {
                ctxCoherence = new ApplicationProxy(
                        (Application) ctxWrapped, ctxCoherenceWebApp);
                }
            catch (Exception e)
                {
                // A failed proxy is not fatal: the error is logged and the unwrapped Coherence
                // context is returned.
                err("An exception occurred instantiating a "
                        + "Resin Application proxy:");
                err(e);
                err("(Using the default Coherence ServletContext instead.)");
                }
            }

        return (ServletContext) ctxCoherence;
        }


    // ----- Object overrides -----------------------------------------------

    /**
    * Return a String description of the Factory instance.
    *
    * @return a String description of the Factory instance
    */
    public String toString()
        {
        return "DefaultFactory (Resin 3.1)\n"
                + indentString(getDescription(), "  ");
        }
    }
