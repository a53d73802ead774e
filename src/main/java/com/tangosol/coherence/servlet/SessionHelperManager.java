package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
* Keeps one SessionHelper per servlet context: the wrappers and listeners
* of a web application all find the same helper through it.
*/
public class SessionHelperManager
        extends Base
    {
    // ----- SessionHelperManager methods -----------------------------------

    /**
    * Return the SessionHelper of the given servlet context, creating and
    * configuring it on first use. The factory is the class named by the
    * "coherence-factory-class" context parameter, else the default factory
    * of the container's servlet version.
    *
    * @param ctx  the container's servlet context
    *
    * @return the configured SessionHelper
    */
    public static SessionHelper ensureSessionHelper(ServletContext ctx)
        {
        synchronized (s_mapHelper)
            {
            SessionHelper helper = (SessionHelper) s_mapHelper.get(ctx);
            if (helper == null)
                {
                helper = instantiateFactory(ctx).instantiateSessionHelper(ctx);
                helper.configure();
                s_mapHelper.put(ctx, helper);
                }
            return helper;
            }
        }

    /**
    * Return the servlet context that the web application of the given
    * servlet context sees (one per context).
    *
    * @param ctx  the container's servlet context
    *
    * @return the wrapped servlet context
    */
    public static ServletContext ensureWrappedServletContext(ServletContext ctx)
        {
        return ensureSessionHelper(ctx).getWrappedServletContext();
        }

    /**
    * Forget the SessionHelper of the given servlet context (it has been
    * destroyed).
    *
    * @param ctx  the container's servlet context
    */
    static void removeSessionHelper(ServletContext ctx)
        {
        synchronized (s_mapHelper)
            {
            s_mapHelper.remove(ctx);
            }
        }


    // ----- helpers --------------------------------------------------------

    /**
    * Create the SessionHelperFactory for the given servlet context.
    *
    * @param ctx  the container's servlet context
    *
    * @return the factory
    */
    protected static SessionHelperFactory instantiateFactory(ServletContext ctx)
        {
        String sClass = SessionHelper.getParameter(ctx, "coherence-factory-class", null);
        if (sClass == null)
            {
            int nMajor = ctx.getMajorVersion();
            int nMinor = ctx.getMinorVersion();
            sClass = "com.tangosol.coherence.servlet."
                    + (nMajor > 2 || nMinor >= 5 ? "api25" : nMinor == 4 ? "api24" : "api23")
                    + ".DefaultFactory";
            }

        return (SessionHelperFactory) SessionHelper.instantiate(sClass);
        }

    /**
    * Load a class by name through the thread's context class loader (the
    * web application's), else through the loader of this class.
    *
    * @param sClass  the class name
    *
    * @return the class
    *
    * @throws ClassNotFoundException  if the class cannot be found
    */
    static Class loadClass(String sClass)
            throws ClassNotFoundException
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(sClass, true,
                loader == null ? SessionHelperManager.class.getClassLoader() : loader);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of each servlet context, keyed by the container's
    * servlet context.
    */
    private static final Map s_mapHelper = new HashMap();
    }
