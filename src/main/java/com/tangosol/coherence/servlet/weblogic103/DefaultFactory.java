package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.weblogic81.CookieHelper;

import javax.servlet.ServletContext;

import weblogic.servlet.internal.WebAppServletContext;

/**
* Factory implementation specific to the Weblogic platform.
*
* This class can be used as a base class for custom implementations of the
* Factory class.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    // ----- SessionHelper methods ------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        // Precondition: the context must not be null.
        azzert(ctx != null);
        // Callable once per factory: a second call finds the context and helper already set and
        // fails this assertion.
        azzert(getServletContext() == null
               && getCookieHelper()     == null);

        // Built before any state is set, so if the CookieHelper constructor throws, the factory
        // stays unset and the call can be retried.
        CookieHelper helper = new CookieHelper(this, ctx);
        setServletContext(ctx);
        // Stored as the session helper; getCookieHelper casts it back.
        setCookieHelper(helper);

        return helper;
        }


    // ----- ServletContext methods -----------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public ServletContext instantiateServletContext()
        {
        ServletContext ctxWrapped         = getServletContext();
        ServletContext ctxCoherenceWebApp = super.instantiateServletContext();

        // if the servlet context is Weblogic's WebAppServletContext, use
        // a Weblogic-aware proxy
        Object ctxCoherence = ctxCoherenceWebApp;
        // Any other context type gets the plain Coherence context.
        if (ctxWrapped instanceof WebAppServletContext)
            {
            try
                {
                ctxCoherence = new WebAppServletContextProxy(
                        (WebAppServletContext) ctxWrapped, ctxCoherenceWebApp);
                }
            catch (Exception e)
                {
                // A failed proxy is logged and the unwrapped Coherence context is returned
                // instead.
                err("An exception occurred instantiating a "
                        + "Weblogic WebAppServletContext proxy:");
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
        return "DefaultFactory (WebLogic 10.0)\n"
                + indentString(getDescription(), "  ");
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Obtain the CookieHelper if it has been previously set via a call to
    * setCookieHelper.
    *
    * @return the CookieHelper instance (or null)
    */
    protected CookieHelper getCookieHelper()
        {
        // Null while unset; a session helper set by other means that is not a CookieHelper throws
        // ClassCastException here.
        return (CookieHelper) getSessionHelper();
        }

    /**
    * Set the CookieHelper instance.
    *
    * @param helper  the CookieHelper instance to use
    */
    protected void setCookieHelper(CookieHelper helper)
        {
        setSessionHelper(helper);
        }
    }
