package com.tangosol.coherence.servlet.websphere60;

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
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    public DefaultFactory()
        {
        super();
        }
    
    
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // Only one helper per factory: a second call fails this assertion because the context and
        // helper are already set.
        azzert(getServletContext() == null && getCookieHelper() == null);
        CookieHelper helper = new CookieHelper(this, ctx);
        // The context and helper are stored only after the CookieHelper constructor returns, so
        // the constructor runs while the factory still has neither.
        setServletContext(ctx);
        setCookieHelper(helper);
        return helper;
        }

    /**
     * Format the DefaultFactory's state as a String.
     *
     * @return the DefaultFactory (as a String)
     */
    public String toString()
        {
        return "DefaultFactory (WebSphere 6.0)\n" + indentString(getDescription(), "  ");
        }
    
    protected CookieHelper getCookieHelper()
        {
        // The stored helper must be a websphere60 CookieHelper or a subclass of it, or this cast
        // throws ClassCastException.
        return (CookieHelper)getSessionHelper();
        }
    
    protected void setCookieHelper(CookieHelper helper)
        {
        setSessionHelper(helper);
        }
    }
