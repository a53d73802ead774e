package com.tangosol.coherence.servlet.weblogic81;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.AbstractMapListener;
import com.tangosol.util.MapEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.rjvm.LocalRJVM;


// Description----------------------------------------------------------------
/**

  CookieHelper is the WebLogic 8.1 SPI implementation that deals with session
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
        // Construction only passes the factory and context up; the cluster-dependent setup happens
        // in configure().
        super(factory, ctx);
        }

    /**
    * Configure the SessionHelper.
    */
    protected void configure()
        {
        super.configure();

        // Each member stores its own JVM ID under its Member key in the configuration cache, which
        // lets other members pick it as their secondary in configureAffinitySuffix.
        NamedCache      cache   = getConfigurationCache();
        CacheService    service = cache.getCacheService();
        
        // The listener is kept in a field so that shutdown() can unregister the same instance from
        // both the cache and the service.
        m_listener = new ConfigListener();
        cache.put(service.getCluster().getLocalMember(), getJVMID());
        // The local entry is written before the listener is attached; the suffix is then computed
        // by the direct call below.
        cache.addMapListener(m_listener);
        service.addMemberListener(m_listener);

        // initialize the affinity suffix
        configureAffinitySuffix();
        }

    /**
    * Unregister the configuration listener, clear the failover cache and
    * shut down the SessionHelper.
    */
    protected void shutdown()
        {
        // Failures while detaching are swallowed so that super.shutdown() always runs.
        try
            {
            NamedCache      cache   = getConfigurationCache();
            CacheService    service = cache.getCacheService();
            
            cache.removeMapListener(m_listener);
            service.removeMemberListener(m_listener);
            
            // Pending failover markers are dropped; they only matter to requests handled by this
            // helper.
            m_listener = null;
            
            m_cacheFailover.clear();
            }
        catch (Throwable t) {}
        
        super.shutdown();
        }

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
            // The affinity suffix starts at the first '!', so "abc!123!456" yields the ID "abc"
            // and the suffix "!123!456".
            int ofJVMID = sSessionId.indexOf('!');
            if (ofJVMID >= 0)
                {
                String sServerSuffix  = getAffinitySuffix();
                String sSessionSuffix = sSessionId.substring(ofJVMID);

                // Callers only ever see the bare session ID; the suffix is never part of the ID
                // that is looked up.
                sSessionId = sSessionId.substring(0, ofJVMID);

                // possible failover
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // A suffix that differs from this server's means the session was last served
                    // elsewhere, so the ID is remembered until its cookie is rewritten.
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
            // that it carries this server's suffix instead of the old one.
            fNew = true;
            }

        // the affinity suffix is always appended
        super.encodeCookie(req, resp, sId + getAffinitySuffix(), fNew);
        }

    /**
     * URL-encoded IDs are stripped of their suffix the same way, but they never record a failover.
     */
    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = super.decodeUrl(request);

        if (sSessionId != null)
            {
            int ofSeparator = sSessionId.indexOf('!');
            if (ofSeparator >= 0)
                {
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }

        return sSessionId;
        }

    protected String encodeUrl(String sUrl, String sId)
        {
        // The suffix is appended to URL-rewritten IDs just as it is to cookies.
        return super.encodeUrl(sUrl, sId + getAffinitySuffix());
        }

    /**
    * Determine the affinity suffix.
    */
    protected synchronized void configureAffinitySuffix()
        {
        // The suffix has the form "!<own id>", plus "!<secondary id>" when other members are
        // registered. Synchronized because the listener and configure() can both call this method.
        String sSuffix = "!" + getJVMID();
        
        // the list contains the JVMIDs of the other members; the one that
        // follows this member (wrapping around to the first) becomes the
        // secondary
        List listJVMID = new ArrayList();
        // Counts the other members' IDs collected before this member's key, so it indexes the
        // member that follows this one in iteration order.
        int  ixBuddy  = 0;

        try
            {
            NamedCache      cache   = getConfigurationCache();
            CacheService    service = cache.getCacheService();

            Member memberThis   = service.getCluster().getLocalMember();
            Member memberSenior = service.getInfo().getOldestMember();

            // validation only by the senior member
            boolean fValidate = memberThis.equals(memberSenior);

            // Keys that are not Members are ignored.
            Iterator iter = cache.keySet().iterator();
            while (iter.hasNext())
                {
                Object oKey = iter.next();
                if (oKey instanceof Member)
                    {
                    Member member = (Member) oKey;

                    // only explicitly validate if this JVM is the oldest
                    // member because it guarantees consistency of the clean up
                    if (fValidate && !service.getInfo().getServiceMembers().contains(member))
                        {
                        // remove the old entries
                        iter.remove();
                        }
                    else if (member.equals(memberThis))
                        {
                        // Example: with other IDs "456" and "789", if this member's key comes
                        // after "456", ixBuddy is 1 and the suffix becomes "!123!789".
                        ixBuddy = listJVMID.size();
                        }
                    else
                        {
                        // existing JVM's JVMID
                        listJVMID.add(cache.get(member));
                        }
                    }
                }
            }
        catch (Throwable t) {}
        
        // With no other members, the suffix holds only this member's ID.
        int cOthers = listJVMID.size();
        if (cOthers > 0)
            {
            // we only have to store one additional
            if (ixBuddy >= cOthers)
                {
                // When this member came last, the secondary wraps to the first other member, for
                // example "!789!456".
                ixBuddy = 0;
                }
                
            sSuffix += "!" + listJVMID.get(ixBuddy);
            }
            
        // The field is only replaced and logged when the computed suffix changes.
        if (!equals(sSuffix, m_sAffinitySuffix))
            {
            if (LOGGER.isLoggable(Level.INFO))
                {
                LOGGER.log(Level.INFO, "Configured affinity suffix: " + sSuffix);
                }
            m_sAffinitySuffix = sSuffix;
            }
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
    * Obtain the hash code of the local WebLogic JVM ID as a string.
    *
    * @return the JVM ID string, or null if it could not be determined
    */
    public static String getJVMID()
        {
        try
            {
            // The suffix uses the decimal hash code of the WebLogic RJVM ID, not the ID itself.
            // Any failure yields null.
            Object oJVMID = LocalRJVM.getLocalRJVM().getID();
            return String.valueOf(oJVMID.hashCode());
            }
        catch (Throwable t)
            {
            return null;
            }
        }

     
	// Explanation------------------------------------------------------------
	// inner classes
	// End Explanation -------------------------------------------------------

    /**
    * Listener that reconfigures the affinity suffix when a JVM ID is
    * registered or another member leaves.
    */
    public class ConfigListener
            extends AbstractMapListener
            implements MemberListener
        {
        public void entryInserted(MapEvent evt)
            {
            // A newly registered JVM ID can change which member is this one's secondary.
            configureAffinitySuffix();
            }
        
        public void memberJoined(MemberEvent evt)
            {
            }
    
        public void memberLeaving(MemberEvent evt)
            {
            }
            
        public void memberLeft(MemberEvent evt)
            {
            // Only the departure of another member triggers recomputation; the local member's own
            // departure is ignored.
            if (!evt.isLocal())
                {
                configureAffinitySuffix();
                }
            }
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
     * Cleared in shutdown() after it has been unregistered.
     */
    private ConfigListener m_listener;
    
    /**
    * The logger used by this class.
    *
    * @field
    */
    private static final Logger LOGGER =
            Logger.getLogger(CookieHelper.class.getName());
    }
