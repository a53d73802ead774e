/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a member (field or method) of a class.
*/
public abstract class MemberConstant
    {
    /**
    * Refer to a member.
    *
    * @param sClass  the class name, with '.' or '/' separators
    * @param sName   the member name
    * @param sType   the member descriptor, e.g. "I" or "(I)V"
    */
    protected MemberConstant(String sClass, String sName, String sType)
        {
        m_sClass = sClass.replace('.', '/');
        m_sName  = sName;
        m_sType  = sType;
        }

    /**
    * @return the internal class name
    */
    String getClassName()
        {
        return m_sClass;
        }

    /**
    * @return the member name
    */
    String getName()
        {
        return m_sName;
        }

    /**
    * @return the member descriptor
    */
    String getType()
        {
        return m_sType;
        }

    /**
    * The internal class name.
    */
    private String m_sClass;

    /**
    * The member name.
    */
    private String m_sName;

    /**
    * The member descriptor.
    */
    private String m_sType;
    }
