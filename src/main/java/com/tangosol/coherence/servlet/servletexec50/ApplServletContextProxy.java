package com.tangosol.coherence.servlet.servletexec50;

import com.newatlanta.servletexec.ApplClassLoader;
import com.newatlanta.servletexec.ApplServletContext;
import com.newatlanta.servletexec.ApplicationInfo;
import com.newatlanta.servletexec.session.SessionManager;
import com.newatlanta.servletexec.session.SessionManagerConfiguration;
import com.newatlanta.servletexec.session.SessionManagerWrapper;
import com.tangosol.coherence.servlet.SessionHelper;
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
import javax.servlet.ServletRequest;

/**
* A javax.servlet.ServletContext proxy, used to wrap a ServletExec
* ServletContext implementation.
*
* @see HttpServletResponseWrapper
*/
public class ApplServletContextProxy
        extends ApplServletContext
    {
    // ----- constructor ----------------------------------------------------

    /**
    * Constructor
    *
    * @param ctxServletExec  ApplServletContext
    * @param ctxCoherence    Coherence ServletContext
    */
    public ApplServletContextProxy(ApplServletContext ctxServletExec, ServletContext ctxCoherence)
        {
        // Both contexts are assigned only here; every delegating method reads them through the
        // accessors below.
        m_ctxServletExec = ctxServletExec;
        m_ctxCoherence = ctxCoherence;

        // apply the configured Coherence session id length to the
        // ServletExec session manager
        ApplicationInfo appInfo = ctxServletExec.getApplicationInfo();
        // Each missing piece of the session manager setup fails an assertion; an exception thrown
        // here is caught by the servletexec50 DefaultFactory, which then falls back to the plain
        // Coherence context.
        Base.azzert(appInfo != null);
        SessionManagerWrapper sessionManagerWrapper = appInfo.getSessionManagerWrapper();
        Base.azzert(sessionManagerWrapper != null);
        // The cast through Object compiles whatever the declared types are; at run time a wrapper
        // that is not a SessionManager throws ClassCastException.
        SessionManagerConfiguration sessionMgrCfg = ((SessionManager) (Object) sessionManagerWrapper).getConfiguration();
        Base.azzert(sessionMgrCfg != null);
        // -1 is the default handed to parseInt, so an absent parameter, or one configured as -1,
        // fails the assertion below; no fallback length is used.
        int iSessionIdLength = SessionHelper.parseInt(ctxCoherence, "coherence-session-id-length", -1);
        Base.azzert(iSessionIdLength != -1, "coherence-session-id-length is not set to a valid value.");
        // This changes the ServletExec session manager configuration as a side effect of building
        // the proxy; nothing here restores the previous length.
        sessionMgrCfg.setSessionIdLength(iSessionIdLength);
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * Returns the value of the named attribute as an Object, or null
    * if no attribute of the given name exists.
    *
    * @param sName  a String specifying the name of the attribute
    *
    * @return       an Object containing the value of the attribute,
    *               or null if no attribute exists matching the given name
    */
    public Object getAttribute(String sName)
        {
        // Attributes are stored in and read from the Coherence context; attributes held by the
        // wrapped ServletExec context are not visible through this proxy.
        return getCoherenceContext().getAttribute(sName);
        }

    /**
    * Returns an Enumeration containing the attribute names available
    * within this servlet context. Use the {@link #getAttribute}
    * method with an attribute name to get the value of an attribute.
    *
    * @return an Enumeration of attribute names
    *
    * @see #getAttribute
    */
    public Enumeration getAttributeNames()
        {
        // Names come from the same context as getAttribute, so names and values stay consistent.
        return getCoherenceContext().getAttributeNames();
        }

    /**
    * Returns a ServletContext object that corresponds to a specified URL
    * on the server.
    * <br>
    * <br>This method allows servlets to gain access to the context for various
    * parts of the server, and as needed obtain RequestDispatcher objects
    * from the context. The given path must be absolute (beginning with a "/"),
    * and is interpreted based on the server's document root.
    * <br>
    * <br>In a security conscious environment, the servlet container may return
    * null for a given URL.
    *
    * @param sUriPath the URL for which RequestDispatchers need to be returned.
    *                 This url is of the form /contextPath/someOtherPath.
    *
    * @return         the ServletContext object that corresponds to the
    *                 specified URL, null if either none exists or the
    *                 container wishes to restrict this access.
    */
    public ServletContext getContext(String sUriPath)
        {
        // Cross-context lookup is answered by the Coherence context; a null result is passed
        // through unchanged.
        return getCoherenceContext().getContext(sUriPath);
        }

    /**
    * Returns a String containing the value of the named context-wide
    * initialization parameter, or null if the parameter does not exist.
    * <br>
    * <br>This method can make available configuration information useful
    * to an entire "web application". For example, it can provide a webmaster's
    * email address, or an Admin's name and phone number.
    *
    * @param sName  a String containing the name of the parameter whose value
    *               is requested. The name must be absolute.
    *
    * @return       a String containing the value of the initialization
    *               parameter.
    */
    public String getInitParameter(String sName)
        {
        // Init parameters are read from the Coherence context, not from ServletExec.
        return getCoherenceContext().getInitParameter(sName);
        }

    /**
    * Returns the names of the context's initialization parameters as an
    * Enumeration of String elements, or an empty Enumeration if the
    * context has no initialization parameters.
    *
    * @return an Enumeration of String elements
    *         containing the names of the context's initialization parameters.
    *
    * @see #getInitParameter
    */
    public Enumeration getInitParameterNames()
        {
        return getCoherenceContext().getInitParameterNames();
        }

    /**
    * Returns the major version number for this context.
    *
    * @return the major version number for this container
    *
    * @see    #getMinorVersion
    */
    public int getMajorVersion()
        {
        // The version numbers reported are those of the Coherence context.
        return getCoherenceContext().getMajorVersion();
        }

    /**
    * Returns the MIME type of the specified file, or null if the MIME type
    * is not known. The MIME type is determined by the configuration of the
    * servlet container, and may be specified in a web application
    * deployment descriptor. Common MIME types are
    * <code>"text/html"</code> and <code>"image/gif"</code>.
    *
    * @param sFile  a String specifying the name of a file
    *
    * @return a String specifying the MIME type of the specified file,
    *         null if unknown
    */
    public String getMimeType(String sFile)
        {
        return getCoherenceContext().getMimeType(sFile);
        }

    /**
    * Returns the minor version number for this context.
    *
    * @return the minor version number for this container
    *
    * @see    #getMajorVersion
    */
    public int getMinorVersion()
        {
        return getCoherenceContext().getMinorVersion();
        }

    /**
    * Returns a RequestDispatcher object that acts as a wrapper
    * for the named servlet.
    * <br>
    * <br>Servlets (and JSP pages also) may be given names via server
    * administration or via a web application deployment descriptor.
    * A servlet instance can determine its name using
    * {@link ServletConfig#getServletName}.
    * <br>
    * <br>This method returns null if the ServletContext
    * cannot return a RequestDispatcher for any reason.
    *
    * @param sName  a String specifying the name of a servlet to wrap
    *
    * @return       a RequestDispatcher object that acts as a wrapper
    *               for the named servlet
    *
    * @see #getContext
    * @see ServletConfig#getServletName
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        // Named dispatchers come from the Coherence context.
        return getCoherenceContext().getNamedDispatcher(sName);
        }

    /**
    * Returns a String containing the real path for a given
    * virtual path. For example, the path "/index.html"
    * returns the absolute file path on the server's filesystem
    * would be served by a request for
    * "<tt>http://host/contextPath/index.html</tt>",
    * where contextPath is the context path of this ServletContext..
    * <br>
    * <br>The real path returned will be in a form appropriate to the computer
    * and operating system on which the servlet container is running, including
    * the proper path separators. This method returns null if the
    * servlet container cannot translate the virtual path to a real path
    * for any reason (such as when the content is being made available
    * from a.WAR archive).
    *
    * @param sPath  the virtual path to be translated to a real path
    *
    * @return       a String specifying the real path, or null if the
    *               translation cannot be performed
    */
    public String getRealPath(String sPath)
        {
        // Real paths are translated by the Coherence context.
        return getCoherenceContext().getRealPath(sPath);
        }

    /**
    * Returns a RequestDispatcher object that acts as a wrapper
    * for the resource located at the given path.
    * <br>
    * <br>A RequestDispatcher object can be used to forward a request to
    * the resource or to include the resource in a response. The
    * resource can be dynamic or static.
    * <br>
    * <br>The pathname must begin with a "/" and is interpreted as relative to
    * the current context root. Use <code>getContext</code> to
    * obtain a RequestDispatcher for resources in foreign contexts.
    * This method returns null if the ServletContext
    * cannot return a RequestDispatcher.
    *
    * @param sPath  a String specifying the pathname to the resource
    *
    * @return       a RequestDispatcher object that acts as a wrapper
    *               for the resource at the specified path
    *
    * @see RequestDispatcher
    * @see #getContext
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        // This one-argument form goes to the Coherence context; the two-argument overload further
        // down goes to ServletExec.
        return getCoherenceContext().getRequestDispatcher(sPath);
        }

    /**
    * Returns a URL to the resource that is mapped to a specified path.
    * The path must begin with a "/" and is interpreted as relative to
    * the current context root.
    * <br>
    * <br>This is useful when you want to obtain a resource that might be
    * stored at another location within the web application.
    * <br>
    * <br>This method returns null if no resource is mapped to the pathname.
    * <br>
    * <br>Some containers may allow writing to the URL returned by this method
    * using the methods of the URL class.
    * <br>
    * <br>The resource content is returned directly, so be aware that
    * requesting a.jsp page returns the JSP source code. Use a
    * RequestDispatcher instead to include results of an execution.
    * <br>
    * <br>This method has a different purpose than
    * <code>java.lang.Class.getResource</code>,
    * which looks up resources based on a class loader. This
    * method does not use class loaders.
    * <br>
    * <br>A MalformedURLException is rethrown as a RuntimeException.
    *
    * @param sPath  a String specifying the path to the resource
    *
    * @return       the resource located at the named path, or null if there
    *               is no resource at that path
    */
    public URL getResource(String sPath)
        {
        try
            {
            // This override declares no checked exception, so a MalformedURLException from the
            // Coherence context is rethrown unchecked.
            return getCoherenceContext().getResource(sPath);
            }
        catch (MalformedURLException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
    * Returns the resource located at the named path as an InputStream
    * object.
    * <br>
    * <br>The data in the InputStream can be of any type or length.
    * The path must be specified according to the rules given in
    * {@link #getResource}.
    * This method returns null if no resource exists at
    * the specified path.
    * <br>
    * <br>Meta-information such as content length and content type that is
    * available via getResource method is lost when using this method.
    * <br>
    * <br>The servlet container must implement the URL handlers and
    * <code>URLConnection</code> objects necessary to access the
    * resource.
    * <br>
    * <br>This method is different from
    * <code>java.lang.Class.getResourceAsStream</code>,
    * which looks up resources based on a class loader. This method
    * does not use class loaders.
    * <br>
    * <br>Some containers may allow writing to the URL returned by this method
    * using the methods of the URL class.
    * <br>
    * <br>The resource content is returned directly, so be aware that
    * requesting a.jsp page returns the JSP source code. Use a
    * RequestDispatcher instead to include results of an execution.
    *
    * @param sPath  a String specifying the path to the resource
    *
    * @return       the InputStream returned to the servlet, or null
    *               if no resource exists at the specified path
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return getCoherenceContext().getResourceAsStream(sPath);
        }

    /**
    * Returns a directory-like listing of all the paths to resources
    * within the web application whose longest sub-path matches the
    * supplied path argument.
    * <br>
    * <br>Paths indicating subdirectory paths end with a '/'.
    * <br>The returned paths are all relative to the root of the web
    * application and have a leading '/'. For example, for a
    * web application containing:
    * <br>
    * <br>/welcome.html
    * <br>/catalog/index.html
    * <br>/catalog/products.html
    * <br>/catalog/offers/books.html
    * <br>/catalog/offers/music.html
    * <br>/customer/login.jsp
    * <br>/WEB-INF/web.xml
    * <br>/WEB-INF/classes/com.acme.OrderServlet.class,
    * <br>
    * <br>the directory listing for a path of '/' is
    * <br>["/welcome.html", "catalog/", "customer/", "WEB-INF/].
    * <br>
    * <br>For a path of "/catalog/", the directory listing is
    * <br>["/catalog/index.html", "/catalog/products.html", "/catalog/offers/"].
    *
    * @param sPath the partial path used to match the resources,
    *              which must start with a /
    *
    * @return Set containing the directory listing, or null if there
    *              are no resources in the web application whose path
    *              begins with the supplied path.
    */
    public Set getResourcePaths(String sPath)
        {
        // Resource listings come from the Coherence context; a null for no match is passed
        // through.
        return getCoherenceContext().getResourcePaths(sPath);
        }

    /**
    * Returns the name and version of the servlet container on which
    * the servlet is running.
    * <br>
    * <br>The form of the returned string is
    * <i>servername</i>/<i>versionnumber</i>.
    * For example, the JavaServer Web Development Kit may return the string
    * <code>JavaServer Web Dev Kit/1.0</code>.
    * <br>
    * <br>The servlet container may return other optional information
    * after the primary string in parentheses, for example,
    * <code>JavaServer Web Dev Kit/1.0 (JDK 1.1.6; Windows NT 4.0 x86)</code>.
    *
    * @return a String containing at least the servlet container name
    *         and version number
    */
    public String getServerInfo()
        {
        // The server info reported is that of the Coherence context.
        return getCoherenceContext().getServerInfo();
        }

    /**
    * Returns the servlet of the specified name.
    *
    * @param sName name of the servlet being looked for.
    *
    * @return                       the Servlet object of the specified name,
    *                               or null if not found.
    * @exception ServletException   if the underlying context fails
    * @deprecated                   As of Java Servlet API 2.1, with no direct
    *                               replacement. This method was originally
    *                               defined to retrieve a servlet from a
    *                               ServletContext. In this version, this method
    *                               always returns null and remains only to
    *                               preserve binary compatibility. This method
    *                               will be permanently removed in a future
    *                               version of the Java Servlet API.
    */
    public Servlet getServlet(String sName)
            throws ServletException
        {
        // Unlike getResource, a ServletException propagates as is, since this override declares
        // it.
        return getCoherenceContext().getServlet(sName);
        }

    /**
    * Returns the name of this web application corresponding to this
    * ServletContext as specified in the deployment descriptor for
    * this web application by the display-name element.
    *
    * @return The name of the web application or null if no name has been
    *         declared in the deployment descriptor.
    */
    public String getServletContextName()
        {
        return getCoherenceContext().getServletContextName();
        }

    /**
    * Returns an Enumeration containing the
    * names of the servlets known to this servlet context.
    *
    * @return an Enumeration of null
    *              event if there are no servlets in this context.
    * @deprecated                  As of Java Servlet API 2.1, with no
    *                              replacement. This method was originally
    *                              defined to return an Enumeration of all
    *                              the servlet names known to this context.
    *                              In this version, this method always returns
    *                              an empty enumeration and remains only to
    *                              preserve binary compatibility. This
    *                              method will be permanently removed in a
    *                              future version of the Java Servlet API.
    */
    public Enumeration getServletNames()
        {
        // Deprecated calls are forwarded too, returning whatever the Coherence context returns.
        return getCoherenceContext().getServletNames();
        }

    /**
    * Returns an Enumeration containing the servlets known to this
    * ServletContext
    *
    * @return an Enumeration of null
    *         event if there are no servlets in this context.
    *
    * @deprecated                  As of Java Servlet API 2.0, with no direct
    *                              replacement. This method was originally
    *                              defined to return an Enumeration of all the
    *                              servlets known to this context. In this
    *                              version, this method always returns an
    *                              empty Enumeration and remains only to
    *                              preserve binary compatibility. This method
    *                              will be permanently removed in a future
    *                              version of the Java Servlet API.
    */
    public Enumeration getServlets()
        {
        return getCoherenceContext().getServlets();
        }

    /**
    * Writes the specified exception's stack trace together with the
    * specified message to the servlet container log file.
    * <br>
    * @deprecated As of Java Servlet API 2.1, use <code>log(String message,
    * Throwable throwable)</code> instead. This method was originally
    * defined to write an exception's stack trace and an explanatory error
    * message to the servlet log file.
    *
    * @param e       an Exception
    * @param sMsg    a String that describes the error or exception
    *
    */
    public void log(Exception e, String sMsg)
        {
        // All three log overloads write through the Coherence context.
        getCoherenceContext().log(e, sMsg);
        }

    /**
    * Writes the specified message to a servlet log file, prepended by the
    * name of the servlet.
    *
    * @see Servlet#getServletName
    *
    * @param sMsg  a String specifying the message to be written to a log file
    */

    public void log(String sMsg)
        {
        getCoherenceContext().log(sMsg);
        }

    /**
    * Writes an explanatory message and a stack trace for a given
    * <code>Throwable</code> exception to the servlet log file, prepended by
    * the name of the servlet.
    *
    * @see Servlet#getServletName
    * @see Throwable
    *
    * @param sMsg  a <code>String</code> that describes the error or
    *              exception
    * @param e     the <code>Throwable</code> error or exception
    */
    public void log(String sMsg, Throwable e)
        {
        getCoherenceContext().log(sMsg, e);
        }

    /**
    * Removes the attribute with the given name from
    * the servlet context. After removal, subsequent calls to
    * {@link #getAttribute} to retrieve the attribute's value
    * will return null.
    * <br>
    * <br>If listeners are configured on the ServletContext the container
    * notifies them accordingly.
    *
    * @param sName  a String specifying the name of the attribute
    *               to be removed
    */
    public void removeAttribute(String sName)
        {
        getCoherenceContext().removeAttribute(sName);
        }

    /**
    * Binds an object to a given attribute name in this servlet context. If
    * the name specified is already used for an attribute, this
    * method will replace the old attribute with the new to the new attribute.
    * <br>
    * <br>If listeners are configured on the ServletContext the container
    * notifies them accordingly.
    * <br>
    * <br>If a null value is passed, the effect is the same as calling
    * {@link #removeAttribute}.
    * <br>
    * <br>Attribute names should follow the same convention as package
    * names. The Java Servlet API specification reserves names
    * matching <code>java.*</code>,
    * <code>javax.*</code>, and <code>sun.*</code>.
    *
    * @param sName   a String specifying the name of the attribute
    * @param oValue  the Object to be stored
    *
    * @see ServletContextAttributeListener
    */
    public void setAttribute(String sName, Object oValue)
        {
        // Set and remove act on the Coherence context, so any attribute listeners notified are
        // those that context notifies.
        getCoherenceContext().setAttribute(sName, oValue);
        }


    // ----- context path ---------------------------------------------------
    
    /**
    * Returns the context path of the web application; this proxy does not
    * provide one.
    *
    * @return always null
    */
    public String getContextPath()
        {
        // Never delegated: callers always get null from this proxy, whatever either context would
        // report.
        return null;
        }

    // ----- ServletExec specific ----------------------------------

    public ApplClassLoader getApplClassLoader()
        {
        // The ServletExec-specific methods bypass the Coherence context and go straight to the
        // wrapped ServletExec context.
        return getServletExecContext().getApplClassLoader();
        }
    public ApplicationInfo getApplicationInfo()
        {
        // Read from the wrapped context, the same source the constructor used to reach the session
        // manager.
        return getServletExecContext().getApplicationInfo();
        }
    public Servlet loadUnconfiguredServlet(String sName)
            throws ServletException
        {
        return getServletExecContext().loadUnconfiguredServlet(sName);
        }
    public Servlet loadConfiguredServlet(String sName)
            throws ServletException
        {
        return getServletExecContext().loadConfiguredServlet(sName);
        }
    public RequestDispatcher getRequestDispatcher(String sName, ServletRequest req)
        {
        // Unlike the one-argument getRequestDispatcher, this overload is answered by ServletExec.
        return getServletExecContext().getRequestDispatcher(sName, req);
        }
    public void contextInitializedEvent()
        {
        // Lifecycle events reach only the ServletExec context; the Coherence context is not told
        // of them here.
        getServletExecContext().contextInitializedEvent();
        }
    public void contextDestroyedEvent()
        {
        getServletExecContext().contextDestroyedEvent();
        }

    // ----- Object interface -----------------------------------------------

    /**
    * Returns a hash code for this instance.
    *
    * @return the hash code
    */
    public int hashCode()
        {
        // Based only on the Coherence context, matching equals: proxies over the same Coherence
        // context hash alike, whatever ServletExec context they wrap.
        return getCoherenceContext().hashCode();
        }

    /**
    * Compare two ApplServletContextProxy objects for equality.
    *
    * @param obj  another object
    *
    * @return true if the passed object is deemed to be equal to this object
    */
    public boolean equals(Object obj)
        {
        // A proxy never equals the bare Coherence context it wraps, since the other object must
        // itself be an ApplServletContextProxy.
        return obj instanceof ApplServletContextProxy
                && getCoherenceContext().equals(((ApplServletContextProxy) obj).getCoherenceContext());
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        // The explicit toString call throws NullPointerException if the Coherence context is null.
        return "ApplServletContextProxy (ServletExec) for "
                + getCoherenceContext().toString();
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Obtain the Coherence ServletContext implementation.
    *
    * @return the Coherence ServletContext implementation
    */
    protected ServletContext getCoherenceContext()
        {
        // Every ServletContext delegation goes through this accessor, so a subclass overriding it
        // redirects all of them.
        return m_ctxCoherence;
        }      

    /**
    * Obtain the wrapped ServletExec ServletContext implementation.
    *
    * @return the ServletExec ServletContext implementation
    */
    protected ApplServletContext getServletExecContext()
        {
        // Every ServletExec-specific call goes through this accessor in the same way.
        return m_ctxServletExec;
        }

    // ----- data members -----------------------------------------------
    
    private ServletContext m_ctxCoherence;
    private ApplServletContext m_ctxServletExec;
    }
