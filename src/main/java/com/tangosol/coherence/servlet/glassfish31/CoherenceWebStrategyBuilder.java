package com.tangosol.coherence.servlet.glassfish31;

import com.sun.enterprise.deployment.runtime.web.SessionManager;
import com.sun.enterprise.web.BasePersistenceStrategyBuilder;
import com.sun.enterprise.web.ServerConfigLookup;

import java.util.logging.Level;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;

/**
 * Installs a CoherenceWebSessionManager as the Catalina manager for a web module.
 */
public class CoherenceWebStrategyBuilder extends BasePersistenceStrategyBuilder
    {

    /**
     * Configure the Catalina Manager to use the persistence strategy.
     *
     * @param context the Catalina Context.
     * @param sessionManager the session manager configuration.
     * @param serverConfigLookup the server configuration lookup.
     */
    @Override
    public void initializePersistenceStrategy(Context context, SessionManager sessionManager, ServerConfigLookup serverConfigLookup)
        {
        // The base builder runs first. The reapInterval and sessionMaxInactiveInterval fields read
        // below are inherited from it.
        super.initializePersistenceStrategy(context, sessionManager, serverConfigLookup);

        CoherenceWebSessionManager manager = new CoherenceWebSessionManager();

        // A zero or negative interval leaves the manager at -1, which its init raises to 5
        // seconds.
        if (reapInterval > 0)
            {
            manager.setReapInterval(reapInterval);
            }

        if (!((StandardContext) context).isSessionTimeoutOveridden())
            {
            // set the default web app configuration value if there is no override
            // in the Glassfish specific deployment descriptor.
            manager.setMaxInactiveInterval(sessionMaxInactiveInterval);
            }

        // the manager is set only after the above property set operations
        context.setManager(manager);
        }

    /**
     * Coherence*Web ignores this setting, so it is only logged.
     */
    @Override
    public void setPersistenceFrequency(String value)
        {
        _logger.log(Level.WARNING, "persistence frequency value is ignored when using Coherence*Web");
        }

    @Override
    public void setPersistenceScope(String value)
        {
        _logger.log(Level.WARNING, "persistence scope value is ignored when using Coherence*Web");
        }
    }
