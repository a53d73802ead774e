/*
 * Controller class that the session manager registers through
 * coherence-distributioncontroller-class. When it is set up, it marks SavedRequest and Principal
 * as local classes; the collection argument is not used.
 */
package com.tangosol.coherence.servlet.glassfish31;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;

import java.security.Principal;

import org.apache.catalina.authenticator.SavedRequest;

/**
 * Glassfish-specific requirement, SavedRequest and Principal attributes should remain local only
 *
 */
public class GlassFishHybridController extends AbstractHttpSessionCollection.HybridController {

    @Override
    public void init(HttpSessionCollection collection) {
        // Both classes are registered on this controller itself.
        addLocalClass(SavedRequest.class);
        addLocalClass(Principal.class);
    }
    
    
}
