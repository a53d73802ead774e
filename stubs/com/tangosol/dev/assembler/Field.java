/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;

/**
* A field added to a class.
*/
public class Field
    {
    /**
    * Construct a package-private field.
    *
    * @param sName  the field name
    * @param sType  the field descriptor
    */
    Field(String sName, String sType)
        {
        m_sName = sName;
        m_sType = sType;
        }

    /**
    * Make the field protected.
    */
    public void setProtected()
        {
        m_nAccess = (m_nAccess & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE))
                    | Opcodes.ACC_PROTECTED;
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
    * @return the access flags
    */
    int getAccess()
        {
        return m_nAccess;
        }

    /**
    * The field name.
    */
    private String m_sName;

    /**
    * The field descriptor.
    */
    private String m_sType;

    /**
    * The access flags.
    */
    private int m_nAccess;
    }
