package com.tangosol.coherence.servlet.resin31;

import com.caucho.server.webapp.Application;

import javax.servlet.ServletContext;

/**
* A javax.servlet.ServletContext proxy, used to wrap a Resin ServletContext
* implementation.
*/
public class ApplicationProxy
        extends com.tangosol.coherence.servlet.resin30.ApplicationProxy
    {
    // ----- constructor ----------------------------------------------------

    /**
    * Constructor
    */
    public ApplicationProxy(Application ctxResin, ServletContext ctxCoherence)
        {
        super(ctxResin, ctxCoherence);
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * Returns the context path of the web application. The context path
    * is root of the application in the servlet container, and is usually
    * a prefix of all servlet paths of servlets in this context.
    *
    * @return the context path
    */
    public String getContextPath()
        {
        // Answered by the Coherence context, not by the wrapped Resin Application.
        return getCoherenceContext().getContextPath();
        }


    // ----- Object interface ------------------------------------------------

    /**
    * Compare two ApplicationProxy objects for equality.
    *
    * @param obj  another object
    *
    * @return true if the passed object is deemed to be equal to this object
    */
    public boolean equals(Object obj)
        {
        // Only another resin31 ApplicationProxy can be equal here; the superclass then decides the
        // rest of the comparison.
        return obj instanceof ApplicationProxy && super.equals(obj);
        }
    }
