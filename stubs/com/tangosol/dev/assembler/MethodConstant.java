/*
* Stand-in for the cluster library's class-file assembler
* (com.tangosol.dev.assembler): a small working replacement over ASM, written
* from the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a method of a class.
*/
public class MethodConstant
    {
    /**
    * Refer to a method.
    *
    * @param sClass  the class name, with '.' or '/' separators
    * @param sName   the method name
    * @param sType   the method descriptor, e.g. "(I)V"
    */
    public MethodConstant(String sClass, String sName, String sType)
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
    * @return the method name
    */
    String getName()
        {
        return m_sName;
        }

    /**
    * @return the method descriptor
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
    * The method name.
    */
    private String m_sName;

    /**
    * The method descriptor.
    */
    private String m_sType;
    }
