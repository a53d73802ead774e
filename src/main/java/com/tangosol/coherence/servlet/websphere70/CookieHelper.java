package com.tangosol.coherence.servlet.websphere70;

import com.ibm.ws.session.SessionManagerConfig;
import com.ibm.ws.session.utils.EncodeCloneID;
import com.tangosol.coherence.servlet.SessionHelperFactory;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * SessionHelper SPI implementation for WebSphere 7.0.
 */
public class CookieHelper
        extends com.tangosol.coherence.servlet.websphere60.CookieHelper
    {
    // ------ constructors --------------------------------------------------
    
    /**
     * Construct a CookieHelper for the given ServletContext.
     *
     * @param factory  the SessionHelperFactory that created this CookieHelper;
     *                 must not be null
     * @param ctx      the ServletContext that will be used to obtain config 
     *                 info from; must not be null
     */
    public CookieHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        super(factory, ctx);
        }
    
    
    // ------ SessionHelper interface ----------------------------------------

    /**
     * {@inheritDoc}
     */
    public String decodeUrl(HttpServletRequest request)
        {
        // This passes the full request URL, including scheme and host, rather than only the path,
        // so decodeUri parses the id from that whole string.
        return decodeUri(request.getRequestURL().toString());
        }

    /**
     * Reads <code>SessionManagerConfig</code> to get the necessary 
     * site and cluster specific data.
     */
    protected void configureAffinitySuffix()
        {
        // The separator must be set first, because the suffix below is built from
        // getSuffixSeparator().
        setSuffixSeparator(String.valueOf(SessionManagerConfig.getCloneSeparator()));
        
        String cloneId = SessionManagerConfig.getCloneId();
        // When no clone id is configured, the encoded server id is used instead. If that is null
        // too, the suffix is empty.
        if (cloneId == null)
            {
            String serverId = SessionManagerConfig.getServerId();
            cloneId = EncodeCloneID.encodeString(serverId);
            }
        
        // This replaces the parsing of the superclass; the inherited configure() still calls it
        // after super.configure().
        setAffinitySuffix(cloneId == null ? "" : getSuffixSeparator() + cloneId);
        }
    }
