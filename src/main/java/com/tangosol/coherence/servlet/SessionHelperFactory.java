package com.tangosol.coherence.servlet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
* A factory of the objects a SessionHelper hands to a web application: the
* helper itself, the servlet context the application sees and the sessions.
* One factory serves one servlet context.
*/
public interface SessionHelperFactory
    {
    /**
    * Create the SessionHelper for the given servlet context; called once.
    *
    * @param ctx  the container's servlet context
    *
    * @return the new SessionHelper (not yet configured)
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx);

    /**
    * Create the servlet context that the web application sees.
    *
    * @return the wrapped servlet context
    */
    public ServletContext instantiateServletContext();

    /**
    * Create a new session in the given collection.
    *
    * @param coll  the session collection
    *
    * @return the new HttpSession
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection coll);

    /**
    * Create the HttpSession for an existing session of the collection.
    *
    * @param coll  the session collection
    * @param sId   the session ID
    *
    * @return the HttpSession for the session
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection coll, String sId);
    }
