package com.tangosol.coherence.servlet.websphere51;

import com.ibm.ws.runtime.component.ComponentImpl;
import com.ibm.ws.runtime.service.WLM;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.httpsession.SessionContext;
import com.ibm.ws.webcontainer.util.EncodeCloneID;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.cache.LocalCache;

import java.beans.beancontext.BeanContextServices;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


// Description----------------------------------------------------------------
/**

  CookieHelper is the WebSphere 5.1 SPI implementation that deals with session
  cookie manipulations.

  */
// End Description------------------------------------------------------------
public  class CookieHelper
        extends SessionHelper
    {
    
	// Explanation------------------------------------------------------------
	// constructors
	// End Explanation -------------------------------------------------------

    /**
    * Construct a new CookieHelper.
    *
    * @param factory            the SessionHelperFactory that constructs this helper
    * @param ctx                the servlet context that this helper will operate on
    */
    public CookieHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        super(factory, ctx);
        }
    
    /**
    * Configure the SessionHelper.
    */
    protected void configure()
        {
        super.configure();
        
        // The separator and suffix are computed once here; nothing in this class recomputes them
        // later.
        configureAffinitySuffix();
        }
    
	// Explanation------------------------------------------------------------
	// utility functions
	// End Explanation -------------------------------------------------------

    /**
    * Extract a session ID from a cookie.
    *
    * @param req  the HttpServletRequest object
    *
    * @return the session ID extracted from a cookie, or null if the session
    *         cookie wasn't found.
    */
    public String decodeCookie(HttpServletRequest req)
        {
        String sSessionId = super.decodeCookie(req);
        
        if (sSessionId != null)
            {
            // IDs are split at the first occurrence of the configured clone separator. With ':',
            // "abc:xyz" yields "abc" and the suffix ":xyz".
            int ofSeparator = sSessionId.indexOf(getSuffixSeparator());

            if (ofSeparator >= 0)
                {
                String sServerSuffix  = getAffinitySuffix();
                String sSessionSuffix = sSessionId.substring(ofSeparator);

                sSessionId = sSessionId.substring(0, ofSeparator);

                // possible failover
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // A suffix that differs from this server's, including when this server's
                    // suffix is empty, marks the ID as failed over until its cookie is rewritten.
                    m_cacheFailover.put(sSessionId, sSessionSuffix);
                    }
                }
            }

        return sSessionId;
        }

    /**
    * Append a session cookie to the HTTP response.
    *
    * @param req    the HttpServletRequest object
    * @param resp   the HttpServletResponse object
    * @param sId    the session id
    * @param fNew   true if the session id is new
    */
    public void encodeCookie(HttpServletRequest req, HttpServletResponse resp,
            String sId, boolean fNew)
        {
        // possible failover
        if (m_cacheFailover.remove(sId) != null)
            {
            // A remembered failover is consumed here, and the cookie is handled as for a new ID so
            // that it carries this server's suffix.
            fNew = true;
            }

        // the affinity suffix is always appended
        super.encodeCookie(req, resp, sId + getAffinitySuffix(), fNew);
        }

    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = super.decodeUrl(request);

        if (sSessionId != null)
            {
            // URL-encoded IDs are stripped at the same separator, but they never record a
            // failover.
            int ofSeparator = sSessionId.indexOf(getSuffixSeparator());
            if (ofSeparator >= 0)
                {
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }

        return sSessionId;
        }

    protected String encodeUrl(String sUrl, String sId)
        {
        return super.encodeUrl(sUrl, sId + getAffinitySuffix());
        }

    /**
    * Determine the affinity suffix.
    */
    protected void configureAffinitySuffix()
        {
        // ":" is used when the session context cannot supply a separator. An empty clone ID leads
        // to an empty suffix.
        String sSeparator = ":";
        String sCloneId = "";
        
        WebApp           webApp = null;
        SessionContext   ctx    = null;
        
        try
            {
            webApp = (WebApp) getServletContext();
            ctx    = (SessionContext) webApp.getWebAppContext().getSessionContext();
            sSeparator = ctx.getCloneSeparator();
            }
        catch (Throwable t) {}
        
        WebContainer             webContainer = null;
        BeanContextServices      beanCtx = null;
        ComponentImpl            component = null;
        WLM                      wlm = null;
        
        try
            {
            webContainer = WebContainer.getWebContainer();
            component = (ComponentImpl) webContainer.getMetaDataService();
            beanCtx = (BeanContextServices) component.getBeanContext();
            wlm = (WLM) beanCtx.getService(component, component, WLM.class, 
                null, component);
            // The member UID comes from the WLM service and is passed through EncodeCloneID; a
            // null result is turned into "".
            sCloneId = wlm.getMemberUID();
            if (sCloneId != null)
                {
                sCloneId = EncodeCloneID.encodeString(sCloneId);
                }
            if (sCloneId == null)
                sCloneId = "";
            }
        catch (Throwable t) {}
        finally
            {
            // The service is released only when a bean context was obtained, and failures on
            // release are ignored.
            if (beanCtx != null)
                {
                try
                    {
                    beanCtx.releaseService(component, component, wlm);
                    }
                catch (Throwable t) {}
                }
            }
        
        // fall back to parsing the clone id from the session context's HTML dump
        if (sCloneId.length() == 0)
            {
            try
                {
                webApp = (WebApp) getServletContext();
                ctx    = (SessionContext) webApp.getWebAppContext().getSessionContext();
                
                String sCtx = ctx.toHTML();
                // Fallback: the text between the first ':' after "cloneId" and the next '<' is
                // taken and trimmed, so "cloneId: ab12 <br>" gives "ab12".
                int i = sCtx.indexOf("cloneId");
                if (i != -1)
                    {
                    i = sCtx.indexOf(':', i);
                    if (i != -1)
                        {
                        int j = sCtx.indexOf('<', i);
                        if (j != -1)
                            {
                            sCloneId = sCtx.substring(i+1, j).trim();
                            }
                        }
                    }
                }
            catch (Throwable t) {}
            }
       
        String sSuffix;
        // The suffix is logged only when a clone ID was found; otherwise IDs are encoded without a
        // suffix.
        if (sCloneId.length() > 0)
            {
            sSuffix = sSeparator + sCloneId;
            
            if (LOGGER.isLoggable(Level.INFO))
                {
                LOGGER.log(Level.INFO, 
                    "Configured affinity suffix: " + sSuffix);
                }
            }
        else
            {
            sSuffix = "";
            }
        
        // The separator is stored even when the suffix is empty, so decoding still splits at it.
        m_sSuffixSeparator = sSeparator;
        m_sAffinitySuffix = sSuffix;
        }

    /**
    * Obtain the affinity suffix that this server appends to session IDs.
    *
    * @return the affinity suffix, null if not yet configured
    */
    public String getAffinitySuffix()
        {
        return m_sAffinitySuffix;
        }
        
    /**
    * Obtain the separator between the session ID and the affinity suffix.
    *
    * @return the suffix separator
    */
    public String getSuffixSeparator()
        {
        return m_sSuffixSeparator;
        }

     
	// Explanation------------------------------------------------------------
	// fields (including constants)
	// End Explanation -------------------------------------------------------

    /**
    * @field
    *
    * LocalCache of sessionId -> affinity suffix of sessions that arrived
    * with another server's suffix.
    */
    private LocalCache m_cacheFailover =
        new LocalCache(128);
        
    /**
    * The affinity suffix that this server appends to session IDs.
    *
    * @field
    */
    private String m_sAffinitySuffix;
    
    /**
    * The separator between the session ID and the affinity suffix.
    *
    * @field
    */
    private String m_sSuffixSeparator;
        
    /**
    * The logger used by this class.
    *
    * @field
    */
    private static final Logger LOGGER =
            Logger.getLogger(CookieHelper.class.getName());
    }
