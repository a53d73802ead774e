/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
* The instruction that pushes a reference variable.
*/
public class Aload
        extends Op
    {
    /**
    * Load the given variable.
    *
    * @param var  the variable
    */
    public Aload(Avar var)
        {
        m_var = var;
        }

    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        mv.visitVarInsn(Opcodes.ALOAD, m_var.getSlot());
        }

    /**
    * The variable loaded.
    */
    private Avar m_var;
    }
