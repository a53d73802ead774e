/*
 * Gives Resin an object built on its generated Application delegate while answering every
 * ServletContext call from a separate Coherence context. The constructor passes the Resin
 * application to the delegate superclass and keeps the Coherence context in a field. Each
 * overridden method then forwards to that context through getCoherenceContext. Checked
 * MalformedURLException and ServletException from the Coherence context are rethrown unchecked,
 * because these overrides declare no checked exceptions. Equality, hash code and string form also
 * follow the Coherence context, so two proxies over the same Coherence context are equal whatever
 * Resin application each wraps.
 */
package com.tangosol.coherence.servlet.resin30;

import com.caucho.server.webapp.Application;
import com.caucho.server.webapp.CoherenceApplicationDelegate;
import com.tangosol.util.Base;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
* A delegating ServletContext Proxy implementation
*
*/
public class ApplicationProxy
        extends CoherenceApplicationDelegate
    {
    // ----- constructors ---------------------------------------------------

    public ApplicationProxy(Application ctxResin, ServletContext ctxCoherence)
        {
        // The Resin application goes only to the superclass constructor; this class keeps no
        // reference to it and routes all overridden calls to the Coherence context instead.
        super(ctxResin);
        m_ctxCoherence = ctxCoherence;
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        // Attributes are read, set and removed only on the Coherence context, so these methods
        // never touch attributes held by the Resin application.
        return getCoherenceContext().getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        return getCoherenceContext().getAttributeNames();
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext getContext(String sUriPath)
        {
        // The result comes straight from the Coherence context and is not wrapped in another
        // proxy.
        return getCoherenceContext().getContext(sUriPath);
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return getCoherenceContext().getInitParameter(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return getCoherenceContext().getInitParameterNames();
        }

    /**
    * {@inheritDoc}
    */
    public int getMajorVersion()
        {
        // Version numbers are those reported by the Coherence context, not by Resin.
        return getCoherenceContext().getMajorVersion();
        }

    /**
    * {@inheritDoc}
    */
    public String getMimeType(String sFile)
        {
        return getCoherenceContext().getMimeType(sFile);
        }

    /**
    * {@inheritDoc}
    */
    public int getMinorVersion()
        {
        return getCoherenceContext().getMinorVersion();
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return getCoherenceContext().getNamedDispatcher(sName);
        }

    /**
    * {@inheritDoc}
    */
    public String getRealPath(String sPath)
        {
        return getCoherenceContext().getRealPath(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return getCoherenceContext().getRequestDispatcher(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public URL getResource(String sPath)
        {
        try
            {
            // A MalformedURLException is converted by Base.ensureRuntimeException and thrown
            // unchecked to the caller.
            return getCoherenceContext().getResource(sPath);
            }
        catch (MalformedURLException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return getCoherenceContext().getResourceAsStream(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public Set getResourcePaths(String sPath)
        {
        return getCoherenceContext().getResourcePaths(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public String getServerInfo()
        {
        return getCoherenceContext().getServerInfo();
        }

    /**
    * {@inheritDoc}
    */
    public Servlet getServlet(String sName)
        {
        try
            {
            // A ServletException is handled the same way as in getResource.
            return getCoherenceContext().getServlet(sName);
            }
        catch (ServletException e)
            {
            // wrap it into a runtime exception and throw it up
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextName()
        {
        return getCoherenceContext().getServletContextName();
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServletNames()
        {
        return getCoherenceContext().getServletNames();
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServlets()
        {
        return getCoherenceContext().getServlets();
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg)
        {
        // Log output goes to the Coherence context; the three log overloads differ only in which
        // of its methods they call.
        getCoherenceContext().log(sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(Exception e, String sMsg)
        {
        getCoherenceContext().log(e, sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg, Throwable e)
        {
        getCoherenceContext().log(sMsg, e);
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        getCoherenceContext().removeAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        getCoherenceContext().setAttribute(sName, oValue);
        }


    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public int hashCode()
        {
        // The hash code is taken from the Coherence context so that it agrees with equals.
        return getCoherenceContext().hashCode();
        }

    /**
    * {@inheritDoc}
    */
    public boolean equals(Object obj)
        {
        // A null argument or any non-proxy fails the instanceof test, so equals returns false
        // without touching the other object.
        return  obj instanceof ApplicationProxy &&
            getCoherenceContext().equals(
                ((ApplicationProxy) obj).getCoherenceContext());
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "ApplicationProxy (Resin) for " +
            getCoherenceContext();
        }

    // ----- internal -------------------------------------------------------

    protected ServletContext getCoherenceContext()
        {
        // Returns the context given to the constructor; it can be null only if null was passed in.
        return m_ctxCoherence;
        }

    // ----- data members ---------------------------------------------------

    private ServletContext m_ctxCoherence;
    }
