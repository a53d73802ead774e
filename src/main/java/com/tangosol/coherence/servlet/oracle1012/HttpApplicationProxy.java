package com.tangosol.coherence.servlet.oracle1012;

import com.evermind.server.http.CoherenceHttpApplicationDelegate;
import com.evermind.server.http.HttpApplication;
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
 * An HttpApplicationProxy is an HttpApplication-like class that references
 * an HttpApplication instance, but delegates the ServletContext methods to
 * the Coherence ServletContext.
 * 
 */
public class HttpApplicationProxy
        extends CoherenceHttpApplicationDelegate
    {
    // ----- constructor ----------------------------------------------------

    /**
     * Create a new instance of HttpApplicationProxy for the given
     * Oracle HttpApplication and Coherence ServletContext.
     * 
     * @param ctxOracle     the wrapped Oracle ServletContext
     * @param ctxCoherence  the Coherence ServletContext
     */
    public HttpApplicationProxy(HttpApplication ctxOracle, 
                                ServletContext ctxCoherence)
        {
        // The superclass keeps the Oracle application. The ServletContext methods below bypass it
        // and use m_ctxCoherence instead.
        super(ctxOracle);
        // Stored as given; every ServletContext method, hashCode, equals and toString dereferences
        // it.
        m_ctxCoherence = ctxCoherence;
        }


    // ----- ServletContext interface ---------------------------------------

    /**
     * Return the specified context attribute or null if the attribute does
     * not exist.
     * 
     * @param sName  name of the attribute to retrieve
     * 
     * @return the specified context attribute or null
     */
    public Object getAttribute(String sName)
        {
        // Attribute reads, names, writes and removals all go to the Coherence context, so they
        // agree with each other.
        return getCoherenceContext().getAttribute(sName);
        }

    /**
     * Return an Enumeration of strings that contain all of the attribute names
     * available through the getAttribute() method.
     * 
     * @return an Enumeration of strings that contain all of the attribute names
     */
    public Enumeration getAttributeNames()
        {
        return getCoherenceContext().getAttributeNames();
        }

    /**
     * Return a ServletContext object that corresponds to the specified URI on
     * the server.
     * 
     * @param sUriPath  specified context path
     * 
     * @return ServletContext object corresponding to a URI
     */
    public ServletContext getContext(String sUriPath)
        {
        // The result comes from the Coherence context and is not wrapped in another proxy.
        return getCoherenceContext().getContext(sUriPath);
        }

    /**
     * Return the value of the named context initialization parameter.
     * 
     * @param sName  a String specifying the name of the configuration parameter
     * 
     * @return a String containing the value of the named parameter or null
     */
    public String getInitParameter(String sName)
        {
        // Init parameters are also read from the Coherence context.
        return getCoherenceContext().getInitParameter(sName);
        }

    /**
     * Return the names of the context's initialization parameters as an
     * Enumeration of strings, or an empty Enumeration if there are no context
     * initialization parameters.
     * 
     * @return an Enumeration of strings containing the names of the context's 
     *         initialization parameters
     */
    public Enumeration getInitParameterNames()
        {
        return getCoherenceContext().getInitParameterNames();
        }


    /**
     * Return the major version of the Java Servlet API that this servlet
     * container supports.
     * 
     * @return the major version of the Java Servlet API that this servlet
     *         container supports
     */
    public int getMajorVersion()
        {
        // Version numbers and server info are reported by the Coherence context, not by the
        // wrapped Oracle application.
        return getCoherenceContext().getMajorVersion();
        }

    /**
     * Return the MIME type of the specified file, or null if the MIME type is
     * not known.
     * 
     * @param sFile  name of the file whose MIME type is to be determined
     * 
     * @return the MIME type of the specified file, or null if the MIME type is
     * not known
     */
    public String getMimeType(String sFile)
        {
        return getCoherenceContext().getMimeType(sFile);
        }

    /**
     * Return the minor version of the Servlet API that this servlet container
     * supports.
     * 
     * @return the minor version of the Servlet API that this servlet container
     *         supports
     */
    public int getMinorVersion()
        {
        return getCoherenceContext().getMinorVersion();
        }

    /**
     * Return a RequestDispatcher object that acts as a wrapper for the named
     * servlet.
     * 
     * @param sName  the name of the servlet to wrap
     * 
     * @return a RequestDispatcher object that acts as a wrapper for the named
     *         servlet
     */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        // Dispatchers come from the Coherence context, for both named and path lookups.
        return getCoherenceContext().getNamedDispatcher(sName);
        }

    /**
     * Return a String containing the real path for a given virtual path.
     * 
     * @param sPath  a String specifying a virtual path
     * 
     * @return a String specifying the real path, or null if the translation
     *         cannot be performed
     */
    public String getRealPath(String sPath)
        {
        return getCoherenceContext().getRealPath(sPath);
        }

    /**
     * Return a RequestDispatcher object that acts as a wrapper for the resource
     * located at the given path.
     * 
     * @param sPath  a String specifying the pathname to the resource
     * 
     * @return a RequestDispatcher object that acts as a wrapper for the
     *         resource at the specified path
     */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return getCoherenceContext().getRequestDispatcher(sPath);
        }

    /**
     * Return a URL to the resource that is mapped to a specified path.
     * 
     * @param sPath  a String specifying the path to a resource
     * 
     * @return a URL to the resource that is mapped to the specified path
     */
    public URL getResource(String sPath)
        {
        try
            {
            // ServletContext.getResource declares MalformedURLException, but this method declares
            // no checked exception.
            return getCoherenceContext().getResource(sPath);
            }
        catch (MalformedURLException e)
            {
            // The checked exception is therefore rethrown as a RuntimeException.
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the resource located at the named path as an InputStream object.
     * 
     * @param sPath  a String specifying the path to the resource
     * 
     * @return the InputStream returned to the servlet, or null if no resource
     *         exists at the specified path
     */
    public InputStream getResourceAsStream(String sPath)
        {
        return getCoherenceContext().getResourceAsStream(sPath);
        }

    /**
     * Return a directory-like listing of all the paths to resources within the
     * web application whose longest sub-path matches the supplied path
     * argument.
     * 
     * @param sPath  the partial path used to match the resources
     * 
     * @return a Set containing the directory listing, or null if there are no
     *         resources in the web application whose path begins with the
     *         supplied path.
     */
    public Set getResourcePaths(String sPath)
        {
        return getCoherenceContext().getResourcePaths(sPath);
        }

    /**
     * Return the name and version of the servlet container on which the servlet
     * is running.
     * 
     * @return the name and version of the servlet container on which the servlet
     *         is running
     */
    public String getServerInfo()
        {
        return getCoherenceContext().getServerInfo();
        }

    /**
     * Return the servlet specified by the name parameter.
     * 
     * @param sName  the name of a servlet
     * 
     * @return the servlet specified by the name parameter
     */
    public Servlet getServlet(String sName)
        {
        try
            {
            // ServletContext.getServlet declares ServletException, which is rethrown unchecked,
            // the same way as in getResource.
            return getCoherenceContext().getServlet(sName);
            }
        catch (ServletException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the name of the Web application.
     * 
     * @return the name of the Web application
     */
    public String getServletContextName()
        {
        return getCoherenceContext().getServletContextName();
        }

    /**
     * Return an Enumeration of String objects containing the names of the
     * servlets known to this context.
     * 
     * @return an Enumeration of String objects containing the names of the
     * servlets known to this context
     */
    public Enumeration getServletNames()
        {
        return getCoherenceContext().getServletNames();
        }

    /**
     * Return an Enumeration of all the servlets known to this servlet context.
     * 
     * @return an Enumeration of all the servlets known to this servlet context
     */
    public Enumeration getServlets()
        {
        return getCoherenceContext().getServlets();
        }

    /**
     * Write the given message to the servlet container log file. The name and
     * type of the servlet log file is specific to the servlet container.
     * 
     * @param sMsg  a String specifying the message to be written to the log 
     *              file
     */
    public void log(String sMsg)
        {
        // All three log forms write through the Coherence context.
        getCoherenceContext().log(sMsg);
        }

    /**
     * Write the stack trace of the given exception and the given message to the
     * servlet container log file.
     * 
     * @param e     the Exception to log
     * @param sMsg  a String that describes the error or exception
     */
    public void log(Exception e, String sMsg)
        {
        getCoherenceContext().log(e, sMsg);
        }

    /**
     * Write the given message and a stack trace for the given throwable to the
     * servlet container log file.
     * 
     * @param sMsg  a String that describes the error or exception
     * @param e     the Throwable to log
     */
    public void log(String sMsg, Throwable e)
        {
        getCoherenceContext().log(sMsg, e);
        }

    /**
     * Remove the specified context attribute.
     * 
     * @param sName  the name of the attribute to remove
     */
    public void removeAttribute(String sName)
        {
        getCoherenceContext().removeAttribute(sName);
        }

    /**
     * Set the specified context attribute to the given object.
     * 
     * @param sName   the name of the attribute to set
     * @param oValue  the object to store
     */
    public void setAttribute(String sName, Object oValue)
        {
        getCoherenceContext().setAttribute(sName, oValue);
        }

    // ----- Object methods -------------------------------------------------

    /**
     * Return the hash code for this object. The hash code for a HttpApplicationProxy
     * is the wrapped Coherence ServletContext's hash code.
     * 
     * @return a hash code value for this object
     */
    public int hashCode()
        {
        // Uses only the Coherence context, to match equals. Two proxies around different Oracle
        // applications but equal Coherence contexts hash and compare alike.
        return getCoherenceContext().hashCode();
        }

    /**
     * Indicate whether some other object is "equal to" this one. An
     * HttpApplicationProxy is considered equal to another one if their
     * Coherence ServletContexts are equal.
     * 
     * @param obj  the object with which to compare
     * 
     * @return true if this object is the same as the obj argument; false
     *         otherwise
     */
    public boolean equals(Object obj)
        {
        // A bare ServletContext is never equal to a proxy, even the proxy's own Coherence context,
        // because of the instanceof test.
        return obj instanceof HttpApplicationProxy
                && getCoherenceContext().equals(((HttpApplicationProxy)obj).getCoherenceContext());
        }

    /**
     * Returns a String description of this HttpApplicationProxy.
     * 
     * @return a String description of this HttpApplicationProxy
     */
    public String toString()
        {
        // Shows the Coherence context only; the Oracle application does not appear.
        return "HttpApplicationProxy (10.1.2) for " + getCoherenceContext();
        }


    // ----- Uncategorized Accessors ----------------------------------------

    /**
     * Return the Coherence ServletContext.
     * 
     * @return the Coherence ServletContext
     */
    protected ServletContext getCoherenceContext()
        {
        // Returns the reference as stored, with no copy and no null check.
        return m_ctxCoherence;
        }


    // ----- data members ---------------------------------------------------

    /**
     * The Coherence ServletContext.
     */ 
    private ServletContext m_ctxCoherence;
    }
