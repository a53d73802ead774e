/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
* The instruction that pushes the value of an instance field.
*/
public class Getfield
        extends Op
    {
    /**
    * Access the given field.
    *
    * @param field  the field
    */
    public Getfield(FieldConstant field)
        {
        m_field = field;
        }

    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        mv.visitFieldInsn(Opcodes.GETFIELD, m_field.getClassName(), m_field.getName(),
            m_field.getType());
        }

    /**
    * The field accessed.
    */
    private FieldConstant m_field;
    }
