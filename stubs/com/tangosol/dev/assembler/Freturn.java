/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
* The instruction that returns a float.
*/
public class Freturn
        extends Op
    {
    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        mv.visitInsn(Opcodes.FRETURN);
        }
    }
