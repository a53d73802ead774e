/*
 * Joins two contexts behind one WebSphere ServletContextFacade, so code expecting the container's
 * facade type can still be handed the first context. Standard ServletContext calls (attributes,
 * init parameters, resources, dispatchers, logging, versions and servlet lookups) go to
 * coherenceContext. WebSphere container calls (dynamic servlets, filter and mapping setup, session
 * event firing, web app config, class loader, session timeout), plus equals, hashCode and
 * toString, go to wasContext. The package's DefaultFactory builds it in instantiateServletContext,
 * passing the context from its superclass as the first argument and its stored servlet context,
 * cast to the facade type, as the second. The class keeps no state beyond the two final
 * references.
 */
package com.tangosol.coherence.servlet.websphere70;

import com.ibm.websphere.servlet.error.ServletErrorReport;
import com.ibm.websphere.webcontainer.async.AsyncRequestDispatcher;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.WebContainerConstants;
import com.ibm.wsspi.webcontainer.collaborator.ICollaboratorHelper;
import com.ibm.wsspi.webcontainer.facade.ServletContextFacade;
import com.ibm.wsspi.webcontainer.filter.IFilterConfig;
import com.ibm.wsspi.webcontainer.filter.WebAppFilterManager;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;
import com.ibm.wsspi.webcontainer.webapp.WebAppConfig;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * ServletContextFacade that delegates the standard ServletContext calls to
 * the Coherence context and the WebSphere-specific calls to the WebSphere
 * context.
 */
public class ServletContextFacadeWrapper extends ServletContextFacade
    {
    /**
     * Neither argument is checked for null; a null reference fails with a NullPointerException on
     * the first call delegated to it, not here.
     */
    public ServletContextFacadeWrapper(ServletContext coherenceContext, ServletContextFacade wasContext)
        {
        // The superclass gets null because every method overridden in this class reads one of the
        // two fields instead.
        super(null);
        // Holds the target of the standard ServletContext calls; set once and never replaced.
        this.coherenceContext = coherenceContext;
        // Holds the target of the WebSphere-specific calls and of the identity methods; set once
        // and never replaced.
        this.wasContext       = wasContext;
        }
    
    /**
     * Attribute reads, writes, removals and name listing all use coherenceContext, so a value set
     * through this wrapper is read back from that same context.
     */
    public Object getAttribute(String name)
        {
        return coherenceContext.getAttribute(name);
        }

    public Enumeration getAttributeNames()
        {
        return coherenceContext.getAttributeNames();
        }

    public ServletContext getContext(String uriPath)
        {
        return coherenceContext.getContext(uriPath);
        }

    public String getContextPath()
        {
        return coherenceContext.getContextPath();
        }

    /**
     * Init parameters come from coherenceContext, while getSessionTimeout and isSessionTimeoutSet
     * further down come from wasContext, so the two kinds of configuration can come from different
     * sources.
     */
    public String getInitParameter(String name)
        {
        return coherenceContext.getInitParameter(name);
        }

    public Enumeration getInitParameterNames()
        {
        return coherenceContext.getInitParameterNames();
        }

    public int getMajorVersion()
        {
        return coherenceContext.getMajorVersion();
        }

    public String getMimeType(String file)
        {
        return coherenceContext.getMimeType(file);
        }

    public int getMinorVersion()
        {
        return coherenceContext.getMinorVersion();
        }

    /**
     * Both the named and the path-based dispatchers come from coherenceContext; only
     * getAsyncRequestDispatcher is taken from wasContext.
     */
    public RequestDispatcher getNamedDispatcher(String name)
        {
        return coherenceContext.getNamedDispatcher(name);
        }

    public String getRealPath(String path)
        {
        return coherenceContext.getRealPath(path);
        }

    public RequestDispatcher getRequestDispatcher(String path)
        {
        return coherenceContext.getRequestDispatcher(path);
        }

    /**
     * A MalformedURLException thrown by coherenceContext passes straight through to the caller.
     */
    public URL getResource(String path) throws MalformedURLException
        {
        return coherenceContext.getResource(path);
        }

    public InputStream getResourceAsStream(String path)
        {
        return coherenceContext.getResourceAsStream(path);
        }

    public Set getResourcePaths(String path)
        {
        return coherenceContext.getResourcePaths(path);
        }

    public String getServerInfo()
        {
        return coherenceContext.getServerInfo();
        }

    /**
     * Servlet lookup by name and the servlet enumerations use coherenceContext, while loading,
     * adding and removing servlets use wasContext.
     */
    public Servlet getServlet(String name) throws ServletException
        {
        return coherenceContext.getServlet(name);
        }

    public String getServletContextName()
        {
        return coherenceContext.getServletContextName();
        }

    public Enumeration getServletNames()
        {
        return coherenceContext.getServletNames();
        }

    public Enumeration getServlets()
        {
        return coherenceContext.getServlets();
        }

    /**
     * All three log overloads write through coherenceContext, so wasContext never sees messages
     * logged via this wrapper.
     */
    public void log(Exception exception, String msg)
        {
        coherenceContext.log(exception, msg);
        }

    public void log(String msg, Throwable throwable)
        {
        coherenceContext.log(msg, throwable);
        }

    public void log(String msg)
        {
        coherenceContext.log(msg);
        }

    public void removeAttribute(String name)
        {
        coherenceContext.removeAttribute(name);
        }

    public void setAttribute(String name, Object object)
        {
        coherenceContext.setAttribute(name, object);
        }
    
    /**
     * From here on every method forwards to wasContext, including the checked exceptions it
     * declares.
     */
    public void addDynamicServlet(String servletName, String servletClass, String mappingURI, Properties initParameters) throws ServletException, SecurityException
        {
        wasContext.addDynamicServlet(servletName, servletClass, mappingURI, initParameters);
        }

    public void addFeature(WebContainerConstants.Feature feature)
        {
        wasContext.addFeature(feature);
        }

    /**
     * Session listeners are registered on wasContext, and the fireSession methods below also go to
     * wasContext, so listeners and events stay on the same context.
     */
    public void addHttpSessionListener(HttpSessionListener listener) throws SecurityException
        {
        wasContext.addHttpSessionListener(listener);
        }

    public void addLifecycleListener(EventListener eventListener)
        {
        wasContext.addLifecycleListener(eventListener);
        }

    /**
     * The two addMappingFilter overloads are kept separate so each reaches the matching overload
     * on wasContext.
     */
    public void addMappingFilter(IServletConfig sConfig, IFilterConfig config)
        {
        wasContext.addMappingFilter(sConfig, config);
        }

    public void addMappingFilter(String mapping, IFilterConfig config)
        {
        wasContext.addMappingFilter(mapping, config);
        }

    public void addMappingTarget(String mapping, RequestProcessor target) throws Exception
        {
        wasContext.addMappingTarget(mapping, target);
        }

    public IFilterConfig createFilterConfig(String id)
        {
        return wasContext.createFilterConfig(id);
        }

    public IServletWrapper createServletWrapper(IServletConfig sconfig) throws Exception
        {
        return wasContext.createServletWrapper(sconfig);
        }

    /**
     * Only wasContext and the argument decide the result; coherenceContext plays no part in
     * equality.
     */
    public boolean equals(Object obj)
        {
        return wasContext.equals(obj);
        }

    public void finishEnvSetup(boolean transactional) throws Exception
        {
        wasContext.finishEnvSetup(transactional);
        }

    public void fireSessionAttributeAdded(HttpSessionBindingEvent event)
        {
        wasContext.fireSessionAttributeAdded(event);
        }

    public void fireSessionAttributeRemoved(HttpSessionBindingEvent event)
        {
        wasContext.fireSessionAttributeRemoved(event);
        }

    public void fireSessionAttributeReplaced(HttpSessionBindingEvent event)
        {
        wasContext.fireSessionAttributeReplaced(event);
        }

    public void fireSessionCreated(HttpSessionEvent event)
        {
        wasContext.fireSessionCreated(event);
        }

    public void fireSessionDestroyed(HttpSessionEvent event)
        {
        wasContext.fireSessionDestroyed(event);
        }

    public AsyncRequestDispatcher getAsyncRequestDispatcher(String path)
        {
        return wasContext.getAsyncRequestDispatcher(path);
        }

    /**
     * Class loading is taken from the container context, not from coherenceContext.
     */
    public ClassLoader getClassLoader()
        {
        return wasContext.getClassLoader();
        }

    public ICollaboratorHelper getCollaboratorHelper()
        {
        return wasContext.getCollaboratorHelper();
        }

    public String getCommonTempDirectory()
        {
        return wasContext.getCommonTempDirectory();
        }

    public ServletContext getFacade()
        {
        return wasContext.getFacade();
        }

    /**
     * Returns the filter config type from the com.ibm.websphere package, which differs from the
     * wsspi IFilterConfig used by createFilterConfig and addMappingFilter.
     */
    public com.ibm.websphere.servlet.filter.IFilterConfig getFilterConfig(String id)
        {
        return wasContext.getFilterConfig(id);
        }

    public WebAppFilterManager getFilterManager()
        {
        return wasContext.getFilterManager();
        }

    public IServletContext getIServletContext()
        {
        return wasContext.getIServletContext();
        }

    public RequestProcessor getMappingTarget(String mapping)
        {
        return wasContext.getMappingTarget(mapping);
        }

    /**
     * Comes from wasContext, even though init parameters are read from coherenceContext.
     */
    public int getSessionTimeout()
        {
        return wasContext.getSessionTimeout();
        }

    public WebAppConfig getWebAppConfig()
        {
        return wasContext.getWebAppConfig();
        }

    /**
     * Uses the same target as equals, so the hash code stays consistent with equality.
     */
    public int hashCode()
        {
        return wasContext.hashCode();
        }

    public boolean isCachingEnabled()
        {
        return wasContext.isCachingEnabled();
        }

    public boolean isFeatureEnabled(WebContainerConstants.Feature feature)
        {
        return wasContext.isFeatureEnabled(feature);
        }

    public boolean isFiltersDefined()
        {
        return wasContext.isFiltersDefined();
        }

    public boolean isSessionTimeoutSet()
        {
        return wasContext.isSessionTimeoutSet();
        }

    public void loadServlet(String servletName) throws ServletException, SecurityException
        {
        wasContext.loadServlet(servletName);
        }

    public void removeDynamicServlet(String servletName) throws SecurityException
        {
        wasContext.removeDynamicServlet(servletName);
        }

    public void removeLifeCycleListener(EventListener eventListener)
        {
        wasContext.removeLifeCycleListener(eventListener);
        }

    public void replaceMappingTarget(String mapping, RequestProcessor target) throws Exception
        {
        wasContext.replaceMappingTarget(mapping, target);
        }

    public void sendError(HttpServletRequest request, HttpServletResponse response, ServletErrorReport e)
        {
        wasContext.sendError(request, response, e);
        }

    public void startEnvSetup(boolean transactional) throws Exception
        {
        wasContext.startEnvSetup(transactional);
        }

    public Iterator targets()
        {
        return wasContext.targets();
        }

    /**
     * Describes only wasContext; nothing about coherenceContext shows in the text.
     */
    public String toString()
        {
        return wasContext.toString();
        }
    
    
    // ----- data members --------------------------------------------------
    
    private final ServletContext coherenceContext;
    /**
     * Typed as the WebSphere facade, not as a plain ServletContext, because the container-specific
     * methods above exist only on that type.
     */
    private final ServletContextFacade wasContext; 
    }
