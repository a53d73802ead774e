package com.tangosol.coherence.servlet.servletexec50;

import com.newatlanta.servletexec.ApplServletContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Default implementation of Coherence*Web Factory.
*
* This class can be used as a base class for custom implementations of the
* Factory class.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    // ----- ServletContext methods -----------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public ServletContext instantiateServletContext()
        {
        // Only the container's own context decides whether a proxy is built.
        ServletContext ctxWrapped = getServletContext();
        ServletContext ctxCoherenceWebApp = super.instantiateServletContext();

        // if the servlet context is from ServletExec, use a proxy
        Object ctxCoherence = ctxCoherenceWebApp;
        // Any other context type gets the plain Coherence context.
        if (ctxWrapped instanceof ApplServletContext)
            {
            try
                {
                ctxCoherence = new ApplServletContextProxy(
                        (ApplServletContext) ctxWrapped, ctxCoherenceWebApp);
                }
            catch (Exception e)
                {
                // The proxy constructor asserts on its session manager setup and on
                // coherence-session-id-length; any such failure lands here, is logged, and the
                // unwrapped context is used instead.
                err("An exception occurred instantiating a "
                        + "ServletExec ApplServletContext proxy:");
                err(e);
                err("(Using the default Coherence ServletContext instead.)");
                }
            }

        return (ServletContext) ctxCoherence;
        }


    // ----- SessionHelper methods ------------------------------------------

    /**
    * Wrap the response in the ServletExec-specific response wrapper.
    */
    public HttpServletResponse instantiateHttpServletResponse(
            HttpServletRequest req, HttpServletResponse res)
        {
        // This is done for every response, even when the context proxy could not be built; the
        // wrapper's addCookie casts its request to ServletExec's Request.
        return new HttpServletResponseWrapper(getSessionHelper(), req, res);
        }
    

    // ----- Object overrides -----------------------------------------------

    /**
    * Return a String description of the Factory instance.
    *
    * @return a String description of the Factory instance
    */
    public String toString()
        {
        return "DefaultFactory (ServletExec 5.0)\n"
                + indentString(getDescription(), "  ");
        }
    }
