/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
* The instruction that calls a constructor (or other method) without virtual dispatch.
*/
public class Invokespecial
        extends Op
    {
    /**
    * Call the given method.
    *
    * @param method  the method called
    */
    public Invokespecial(MethodConstant method)
        {
        m_method = method;
        }

    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, m_method.getClassName(), m_method.getName(),
            m_method.getType(), false);
        }

    /**
    * The method called.
    */
    private MethodConstant m_method;
    }
