package com.tangosol.coherence.servlet.weblogic91;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.weblogic81.CookieHelper;

import javax.servlet.ServletContext;


// Description----------------------------------------------------------------
/**

  The WebLogic 9.1 implementation of SessionHelperFactory.

  */
// End Description------------------------------------------------------------
public  class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    
	// Explanation------------------------------------------------------------
	// constructors
	// End Explanation -------------------------------------------------------

    /**
    * Construct a new DefaultFactory.
    */
    public DefaultFactory()
        {
        super();
        }
   
    /**
    * Factory method to create an implementation specific SessionHelper.
    *
    * This method should also perform additional initialization, which is
    * dependent on the type of the SessionHelper.
    *
    * @param  ctx  ServletContext to create the helper for
    *
    * @return an implementation of the SessionHelper interface
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        // A context is required, and each factory builds exactly one helper, so a second call
        // trips the second assertion.
        azzert(ctx != null);
        azzert(getServletContext() == null && getCookieHelper() == null);
        
        // The WebLogic 8.1 CookieHelper is reused unchanged, while the base factory is the api24
        // one.
        CookieHelper helper = new CookieHelper(this, ctx);
        setServletContext(ctx);
        setCookieHelper(helper);

        return helper;
        }
    
	// Explanation------------------------------------------------------------
	// generated: toString
	// End Explanation -------------------------------------------------------

    public String toString()
        {
        // The description is appended on the next line, indented by two spaces.
        return "DefaultFactory (WebLogic 9.1)"
            + "\n" + indentString(getDescription(), "  ")
            ;
        }
    
	// Explanation------------------------------------------------------------
	// property accessors: SessionHelper
	// End Explanation -------------------------------------------------------

    /**
    * Getter for SessionHelper.CookieHelper property.
    *
    * @return the "CookieHelper" property
    */
    protected CookieHelper getCookieHelper()
        {
        // Throws ClassCastException if the stored session helper is not the WebLogic 8.1
        // CookieHelper.
        return (CookieHelper) getSessionHelper();
        }

    /**
    * Setter for SessionHelper.CookieHelper property.
    *
    * @param oCookieHelper the new "CookieHelper" property
    */
    protected void setCookieHelper(CookieHelper oCookieHelper)
        {
        // The helper is stored as the generic session helper; getCookieHelper casts it back.
        setSessionHelper(oCookieHelper);
        }
    }
