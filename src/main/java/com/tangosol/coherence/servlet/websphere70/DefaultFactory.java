package com.tangosol.coherence.servlet.websphere70;

import com.ibm.wsspi.webcontainer.facade.ServletContextFacade;
import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;

/**
 * SessionHelperFactory implementation that, when synchronized with
 * an externally-defined servlet-container-specific instance of
 * {@link SessionHelper}, can produce instances of {@link SessionHelper}.
 * <p>
 * The application that is using this implementation must call
 * {@link #instantiateSessionHelper} and {@link #setSessionHelper}
 * before attempting to use other functionality that is dependant
 * upon the externally-defined {@link SessionHelper} instance.
 * </p>
 * <b>Note</b>: although only a few aspects of this class are
 * thread-safe, this is generally acceptable because any externally-
 * defined {@link SessionHelper} instance that is used in conjunction
 * with this class should be thread-safe.
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    public DefaultFactory()
        {
        super();
        }
    
    
    public ServletContext instantiateServletContext()
        {
        // Standard calls go to the context built by the superclass, and WebSphere-specific calls
        // go to the stored context. That context must already be set by instantiateSessionHelper
        // and must be a ServletContextFacade, or the cast fails.
        return new ServletContextFacadeWrapper(
            super.instantiateServletContext(), (ServletContextFacade)getServletContext());
        }
    
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // Only one helper per factory: a second call fails this assertion because the context and
        // helper are already set.
        azzert(getServletContext() == null && getSessionHelper() == null);
        SessionHelper helper = new CookieHelper(this, ctx);
        setServletContext(ctx);
        setSessionHelper(helper);
        return helper;
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "DefaultFactory (WebSphere 7.0)\n" + indentString(getDescription(), "  ");
        }
    }
