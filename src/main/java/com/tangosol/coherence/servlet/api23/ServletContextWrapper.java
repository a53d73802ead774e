package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.CompositeKey;
import com.tangosol.util.IteratorEnumerator;

import java.io.InputStream;

import java.net.MalformedURLException;
import java.net.URL;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
* The servlet context that the application sees, for 2.3 of the Java
* Servlet specification. When the context is clustered, its attributes
* live in the helper's context attribute cache, keyed by application name
* and attribute name; everything else goes to the container's context.
*/
public class ServletContextWrapper
        extends Base
        implements ServletContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a ServletContextWrapper.
    *
    * @param helper  the SessionHelper
    * @param ctx     the container's servlet context
    */
    public ServletContextWrapper(SessionHelper helper, ServletContext ctx)
        {
        m_helper = helper;
        m_ctx    = ctx;
        }


    // ----- ServletContext interface: attributes ---------------------------

    /**
    * {@inheritDoc}
    * A clustered context falls back to the container's attributes.
    */
    public Object getAttribute(String sName)
        {
        NamedCache cache  = getAttributeCache();
        Object     oValue = cache == null ? null : cache.get(getKey(sName));
        return oValue == null ? m_ctx.getAttribute(sName) : oValue;
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        NamedCache cache = getAttributeCache();
        if (cache == null)
            {
            return m_ctx.getAttributeNames();
            }

        Set    setName = new LinkedHashSet();
        String sApp    = m_helper.getApplicationName();
        for (Iterator iter = cache.keySet().iterator(); iter.hasNext(); )
            {
            CompositeKey key = (CompositeKey) iter.next();
            if (sApp.equals(key.getPrimaryKey()))
                {
                setName.add(key.getSecondaryKey());
                }
            }
        for (Enumeration enmr = m_ctx.getAttributeNames(); enmr.hasMoreElements(); )
            {
            setName.add(enmr.nextElement());
            }
        return new IteratorEnumerator(setName.iterator());
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        NamedCache cache = getAttributeCache();
        if (cache == null)
            {
            m_ctx.setAttribute(sName, oValue);
            }
        else if (oValue == null)
            {
            cache.remove(getKey(sName));
            }
        else
            {
            cache.put(getKey(sName), oValue);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        NamedCache cache = getAttributeCache();
        if (cache == null)
            {
            m_ctx.removeAttribute(sName);
            }
        else
            {
            cache.remove(getKey(sName));
            }
        }


    // ----- ServletContext interface: forwarded ----------------------------

    /**
    * Forwarded to the container's context (which has it from Servlet 2.5
    * on).
    */
    public String getContextPath()
        {
        return m_ctx.getContextPath();
        }

    /**
    * Forwarded to the container's context.
    */
    public ServletContext getContext(String sUri)
        {
        return m_ctx.getContext(sUri);
        }

    /**
    * Forwarded to the container's context.
    */
    public int getMajorVersion()
        {
        return m_ctx.getMajorVersion();
        }

    /**
    * Forwarded to the container's context.
    */
    public int getMinorVersion()
        {
        return m_ctx.getMinorVersion();
        }

    /**
    * Forwarded to the container's context.
    */
    public String getMimeType(String sFile)
        {
        return m_ctx.getMimeType(sFile);
        }

    /**
    * Forwarded to the container's context.
    */
    public Set getResourcePaths(String sPath)
        {
        return m_ctx.getResourcePaths(sPath);
        }

    /**
    * Forwarded to the container's context.
    */
    public URL getResource(String sPath)
            throws MalformedURLException
        {
        return m_ctx.getResource(sPath);
        }

    /**
    * Forwarded to the container's context.
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return m_ctx.getResourceAsStream(sPath);
        }

    /**
    * Forwarded to the container's context.
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return m_ctx.getRequestDispatcher(sPath);
        }

    /**
    * Forwarded to the container's context.
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return m_ctx.getNamedDispatcher(sName);
        }

    /**
    * Forwarded to the container's context.
    */
    public Servlet getServlet(String sName)
            throws ServletException
        {
        return m_ctx.getServlet(sName);
        }

    /**
    * Forwarded to the container's context.
    */
    public Enumeration getServlets()
        {
        return m_ctx.getServlets();
        }

    /**
    * Forwarded to the container's context.
    */
    public Enumeration getServletNames()
        {
        return m_ctx.getServletNames();
        }

    /**
    * Forwarded to the container's context.
    */
    public void log(String sMsg)
        {
        m_ctx.log(sMsg);
        }

    /**
    * Forwarded to the container's context.
    */
    public void log(Exception e, String sMsg)
        {
        m_ctx.log(sMsg, e);
        }

    /**
    * Forwarded to the container's context.
    */
    public void log(String sMsg, Throwable e)
        {
        m_ctx.log(sMsg, e);
        }

    /**
    * Forwarded to the container's context.
    */
    public String getRealPath(String sPath)
        {
        return m_ctx.getRealPath(sPath);
        }

    /**
    * Forwarded to the container's context.
    */
    public String getServerInfo()
        {
        return m_ctx.getServerInfo();
        }

    /**
    * Forwarded to the container's context.
    */
    public String getInitParameter(String sName)
        {
        return m_ctx.getInitParameter(sName);
        }

    /**
    * Forwarded to the container's context.
    */
    public Enumeration getInitParameterNames()
        {
        return m_ctx.getInitParameterNames();
        }

    /**
    * Forwarded to the container's context.
    */
    public String getServletContextName()
        {
        return m_ctx.getServletContextName();
        }


    // ----- Object methods -------------------------------------------------

    /**
    * Produce a human-readable representation of the ServletContextWrapper.
    *
    * @return a description of the ServletContextWrapper
    */
    public String toString()
        {
        return "ServletContextWrapper (2.3)\n" + indentString(getDescription(), "  ");
        }


    // ----- helpers and accessors ------------------------------------------

    /**
    * Return the details of this instance only, for toString.
    *
    * @return a description of this wrapper's attributes
    */
    protected String getDescription()
        {
        return "Clustered=" + (getAttributeCache() != null)
                + "\nServletContext=" + indentString(String.valueOf(m_ctx), "  ", false);
        }

    /**
    * Return the container's servlet context.
    *
    * @return the wrapped servlet context
    */
    public ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Return the cache of clustered attributes.
    *
    * @return the cache, or null if the context is not clustered
    */
    protected NamedCache getAttributeCache()
        {
        return m_helper.getServletContextAttributeCache();
        }

    /**
    * Return the cache key of an attribute: the application name and the
    * attribute name.
    *
    * @param sName  the attribute name
    *
    * @return the cache key
    */
    protected Object getKey(String sName)
        {
        return new CompositeKey(m_helper.getApplicationName(), sName);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper.
    */
    private final SessionHelper m_helper;

    /**
    * The container's servlet context.
    */
    private final ServletContext m_ctx;
    }
