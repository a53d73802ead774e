/*
* Stand-in for the cluster library's class-file assembler
* (com.tangosol.dev.assembler): a small working replacement over ASM, written
* from the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a field of a class.
*/
public class FieldConstant
    {
    /**
    * Refer to a field.
    *
    * @param sClass  the class name, with '.' or '/' separators
    * @param sName   the field name
    * @param sType   the field descriptor, e.g. "I"
    */
    FieldConstant(String sClass, String sName, String sType)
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
    * @return the field name
    */
    String getName()
        {
        return m_sName;
        }

    /**
    * @return the field descriptor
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
    * The field name.
    */
    private String m_sName;

    /**
    * The field descriptor.
    */
    private String m_sType;
    }
