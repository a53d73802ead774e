package com.tangosol.coherence.servlet.api24;

/**
 * The servlet spec version 2.4 compliant default factory implementation.
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    @Override
    public String toString()
        {
        // The first line names the spec level, and the inherited description follows, indented two
        // spaces.
        return "DefaultFactory (2.4)\n"
               + indentString(getDescription(), "  ");
        }
    }
