/*
* Stand-in for the jar reader/writer's archive entry (com.tangosol.engarde):
* a small working replacement, written from the project's callers.
*/
package com.tangosol.engarde;

/**
* An entry of an application archive, known by its name.
*/
public class ApplicationEntry
    {
    /**
    * Construct an entry of the given name.
    *
    * @param sName  the entry name, e.g. "a/b/C.class"
    */
    public ApplicationEntry(String sName)
        {
        m_sName = sName;
        }

    /**
    * @return the entry name
    */
    public String getName()
        {
        return m_sName;
        }

    /**
    * The entry name.
    */
    private String m_sName;
    }
