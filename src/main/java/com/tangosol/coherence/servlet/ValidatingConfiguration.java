package com.tangosol.coherence.servlet;

/**
* Generic validator that allows detection of cluster member configuration
* mismatches.
*/
interface ValidatingConfiguration
    {
    /**
    * Determine if the specified configuration is compatible with the
    * local configuration.
    *
    * @param other  the configuration of a remote member
    *
    * @return a null value if compatible, or a message indicating the
    *         mismatched configuration option
    */
    String checkCompatible(ValidatingConfiguration other);
    }
