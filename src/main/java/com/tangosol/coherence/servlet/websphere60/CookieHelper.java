package com.tangosol.coherence.servlet.websphere60;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.ClassHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SessionHelper SPI implementation for WebSphere 6.0.
 * <p>
 * WebSphere 6.0 requires a special handling of the session identifiers.
 * </p>
 */
public class CookieHelper
        extends SessionHelper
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
    protected void configure()
        {
        super.configure();
        // The separator and suffix are set only here, after the superclass is configured. Until
        // this runs, both fields are null and the encode and decode methods cannot build or strip
        // the suffix.
        configureAffinitySuffix();
        }
    
    /**
     * {@inheritDoc}
     */
    public String decodeCookie(HttpServletRequest req)
        {
        String sSessionId = super.decodeCookie(req);

        // Ids of four characters or fewer are returned unchanged, with no prefix stripped. For
        // example, "0000abc:c1" becomes "abc:c1" after the four-character prefix is removed, then
        // "abc" with suffix ":c1".
        if (sSessionId != null && sSessionId.length() > SESSION_ID_PREFIX.length())
            {
            sSessionId = sSessionId.substring(SESSION_ID_PREFIX.length());
            // Only the first separator counts, so everything from it to the end is treated as the
            // suffix.
            int ofSeparator = sSessionId.indexOf(getSuffixSeparator());

            if (ofSeparator >= 0)
                {
                // there exists a suffix separator that must
                // be stripped
                String sServerSuffix  = getAffinitySuffix();
                String sSessionSuffix = sSessionId.substring(ofSeparator);
                sSessionId = sSessionId.substring(0, ofSeparator);
                
                // A suffix other than this server's own marks the session as arriving from another
                // clone. When the server suffix is empty, any suffix present counts as a mismatch.
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // we need to force failover
                    m_cacheFailover.put(sSessionId, sSessionSuffix);
                    }
                }
            }

        return sSessionId;
        }
        
    /**
     * {@inheritDoc}
     */
    public void encodeCookie(HttpServletRequest req,
            HttpServletResponse resp, String sId, boolean fNew)
        {
        // The remove consumes the failover mark, so only the first encode after a mismatched
        // decode forces the id to be treated as new.
        if (m_cacheFailover.remove(sId) != null)
            {
            fNew = true;
            }
        
        // This mirrors decodeCookie: id "abc" with suffix ":c1" is written as "0000abc:c1".
        sId = SESSION_ID_PREFIX + sId + getAffinitySuffix();
        super.encodeCookie(req, resp, sId, fNew);
        }

    /**
     * {@inheritDoc}
     */
    public String decodeUri(String uri)
        {
        String sSessionId = super.decodeUri(uri);
        
        // This strips the prefix and suffix like decodeCookie, but a foreign suffix here is not
        // recorded for failover.
        if (sSessionId != null && sSessionId.length() > SESSION_ID_PREFIX.length())
            {
            sSessionId = sSessionId.substring(SESSION_ID_PREFIX.length());
            int ofSeparator = sSessionId.indexOf(getSuffixSeparator());
            
            if (ofSeparator >= 0)
                {
                // there exists a suffix separator that must
                // be stripped
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }
        
        return sSessionId;
        }
        
    /**
     * {@inheritDoc}
     */
    protected String encodeUrl(String sUrl, String sId)
        {
        // URLs carry the same prefixed, suffixed form as cookies, but the failover cache is not
        // consulted.
        return super.encodeUrl(sUrl, SESSION_ID_PREFIX + sId + getAffinitySuffix());
        }
    
    /**
     * Configure the affinity suffix data. The implementation will use non-public
     * Java reflection to read the data from server.
     */
    protected void configureAffinitySuffix()
        {
        // These are the fallbacks if any reflective step throws. The separator stays ":" unless
        // the server returned its own before the failure, and an empty clone id yields an empty
        // suffix.
        String sSeparator = ":";
        String sCloneId   = "";
        
        ServletContext ctx = getServletContext();
        try
            {
            Object oCfg    = ClassHelper.invoke(ctx, "getWebAppConfig", ClassHelper.VOID);
            Object oApp    = ClassHelper.invoke(oCfg, "getWebApp", ClassHelper.VOID);
            Object oCtx    = ClassHelper.invoke(oApp, "getSessionContext", ClassHelper.VOID);
            String sCtx    = (String) ClassHelper.invoke(oCtx, "toHTML", ClassHelper.VOID);
            sSeparator     = (String) ClassHelper.invoke(oCtx, "getCloneSeparator", ClassHelper.VOID);

            // The clone id is the trimmed text after the first ':' that follows "cloneId", up to
            // the next '<'. For example, "cloneId : ab12<br>" gives "ab12". If any marker is
            // missing, the clone id stays empty.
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
        catch (Throwable e) {}
        
        String sSuffix;
        // With no clone id, ids are written with no suffix at all, not even a separator.
        if (sCloneId.length() > 0)
            {
            sSuffix = sSeparator + sCloneId;
            if (LOGGER.isLoggable(Level.INFO))
                {
                LOGGER.log(Level.INFO, "Configured affinity suffix: " + sSuffix);
                }
            }
        else
            {
            sSuffix = "";
            }
                
        // Both fields are assigned together at the end, so a failed lookup still leaves a
        // consistent pair.
        m_sSuffixSeparator = sSeparator;
        m_sAffinitySuffix  = sSuffix;
        }
        
    /**
     * Return the site and cluster specific suffix for the session identifier.
     * 
     * @return the site/cluster affinity suffix
     */
    public String getAffinitySuffix()
        {
        return m_sAffinitySuffix;
        }

    /**
     * Return the suffix separator as used by the WebSphere server.
     * 
     * @return the suffix separator
     */
    public String getSuffixSeparator()
        {
        return m_sSuffixSeparator;
        }

    /**
     * Set the site/cluster affinity suffix.
     *
     * @param affinitySuffix  the site/cluster affinity suffix
     */
    protected void setAffinitySuffix(String affinitySuffix)
        {
        m_sAffinitySuffix = affinitySuffix;
        }

    /**
     * Set the suffix separator.
     *
     * @param suffixSeparator  the suffix separator
     */
    protected void setSuffixSeparator(String suffixSeparator)
        {
        m_sSuffixSeparator = suffixSeparator;
        }

    
    // ------ data members ---------------------------------------------------

    /**
     * Cache used for keeping track of failed over session identifiers.
     */
    private LocalCache m_cacheFailover = new LocalCache(128);

    /**
     * The site/cluster affinity suffix.
     */
    private String m_sAffinitySuffix;
    
    /**
     * The suffix separator - read from server.
     */
    private String m_sSuffixSeparator;

    /**
     * Constant used to prefix a session identifier.
     */
    private static final String SESSION_ID_PREFIX = "0000";
    
    /**
     * Standard logger.
     */
    private static final Logger LOGGER = Logger.getLogger(CookieHelper.class.getName());
    }
