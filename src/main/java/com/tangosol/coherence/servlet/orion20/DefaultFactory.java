package com.tangosol.coherence.servlet.orion20;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;

/**
* DefaultFactory provides the stock implementations of the
* SessionHelper factory interface for Orion 2.0
*
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    // ----- SessionHelperFactory interface ---------------------------------

    /**
    * {@inheritDoc}
    * This implementation hands out instances of CookieHelper.
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // Each factory creates at most one helper. A second call fails here, since both the
        // context and the helper are set just below.
        azzert(getServletContext() == null && getSessionHelper() == null);

        CookieHelper helper = new CookieHelper(this, ctx);

        setServletContext(ctx);
        setSessionHelper(helper);

        return helper;
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "DefaultFactory (Orion 2.0)\n" + indentString(getDescription(), "  ");
        }
    }
