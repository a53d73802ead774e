/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;

/**
* A method of a class: one read from a class file (whose modifiers may be
* changed) or one added (which also has code).
*/
public class Method
    {
    /**
    * Construct a method.
    *
    * @param sName    the method name
    * @param sType    the method descriptor
    * @param nAccess  the access flags
    */
    Method(String sName, String sType, int nAccess)
        {
        m_sName   = sName;
        m_sType   = sType;
        m_nAccess = nAccess;
        }

    /**
    * @return the method name
    */
    public String getName()
        {
        return m_sName;
        }

    /**
    * @return the method descriptor, e.g. "(Ljava/lang/String;)V"
    */
    public String getType()
        {
        return m_sType;
        }

    /**
    * @return true if the method is public
    */
    public boolean isPublic()
        {
        return (m_nAccess & Opcodes.ACC_PUBLIC) != 0;
        }

    /**
    * @return true if the method is protected
    */
    public boolean isProtected()
        {
        return (m_nAccess & Opcodes.ACC_PROTECTED) != 0;
        }

    /**
    * @return true if the method is private
    */
    public boolean isPrivate()
        {
        return (m_nAccess & Opcodes.ACC_PRIVATE) != 0;
        }

    /**
    * @return true if the method is static
    */
    public boolean isStatic()
        {
        return (m_nAccess & Opcodes.ACC_STATIC) != 0;
        }

    /**
    * @return true if the method is final
    */
    public boolean isFinal()
        {
        return (m_nAccess & Opcodes.ACC_FINAL) != 0;
        }

    /**
    * Make the method public.
    */
    public void setPublic()
        {
        setVisibility(Opcodes.ACC_PUBLIC);
        }

    /**
    * Make the method protected.
    */
    public void setProtected()
        {
        setVisibility(Opcodes.ACC_PROTECTED);
        }

    /**
    * Add or remove the final modifier.
    *
    * @param fFinal  true to make the method final
    */
    public void setFinal(boolean fFinal)
        {
        m_nAccess = fFinal ? m_nAccess | Opcodes.ACC_FINAL : m_nAccess & ~Opcodes.ACC_FINAL;
        }

    /**
    * @return the code of an added method, created on first use
    */
    public CodeAttribute getCode()
        {
        if (m_code == null)
            {
            m_code = new CodeAttribute();
            }
        return m_code;
        }

    /**
    * @return the access flags
    */
    int getAccess()
        {
        return m_nAccess;
        }

    /**
    * Replace the visibility flags by the given one.
    *
    * @param nFlag  ACC_PUBLIC or ACC_PROTECTED
    */
    private void setVisibility(int nFlag)
        {
        m_nAccess = (m_nAccess & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_PRIVATE)) | nFlag;
        }

    /**
    * The method name.
    */
    private String m_sName;

    /**
    * The method descriptor.
    */
    private String m_sType;

    /**
    * The access flags.
    */
    private int m_nAccess;

    /**
    * The code of an added method.
    */
    private CodeAttribute m_code;
    }
