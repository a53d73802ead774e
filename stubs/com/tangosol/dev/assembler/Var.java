/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;

/**
* The declaration of a local variable; it takes the next free slot where it
* stands in the code.
*/
public abstract class Var
        extends Op
    {
    /**
    * Declare a variable.
    *
    * @param sName   the variable name
    * @param cWidth  the number of slots it takes
    */
    protected Var(String sName, int cWidth)
        {
        m_sName  = sName;
        m_cWidth = cWidth;
        }

    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        m_iSlot = code.allocate(m_cWidth);
        }

    /**
    * @return the slot assigned to this variable
    */
    int getSlot()
        {
        return m_iSlot;
        }

    /**
    * The variable name.
    */
    private String m_sName;

    /**
    * The number of slots taken.
    */
    private int m_cWidth;

    /**
    * The assigned slot.
    */
    private int m_iSlot;
    }
