/*
 * Supplies the Oracle 10.1.3 session helper. instantiateSessionHelper builds a CookieHelper for
 * the given context and records both the context and the helper in the inherited factory state.
 * The CookieHelper accessors are typed views over the inherited session helper slot.
 */
package com.tangosol.coherence.servlet.oracle1013;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;

/**
* A factory for the session helper
*
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    // ----- SessionHelperFactory interface ---------------------------------

    /**
    * {@inheritDoc}
    * This implementation hands out instances of CookieHelper.
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        azzert(ctx != null);
        // Both must still be unset, so a second call on the same factory fails this assertion
        // instead of replacing the helper.
        azzert(getServletContext() == null && getCookieHelper() == null);

        CookieHelper helper = new CookieHelper(this, ctx);

        setServletContext(ctx);
        setCookieHelper(helper);

        return helper;
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "DefaultFactory (Oracle 10.1.3)\n" + indentString(getDescription(), "  ");
        }


    // ----- internal -------------------------------------------------------

    protected CookieHelper getCookieHelper()
        {
        // The cast holds because setCookieHelper is the only setter this class uses, and it stores
        // a CookieHelper.
        return (CookieHelper) getSessionHelper();
        }

    protected void setCookieHelper(CookieHelper helper)
        {
        setSessionHelper(helper);
        }
    }
