/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;

/**
* The start of a variable scope.
*/
public class Begin
        extends Op
    {
    /**
    * {@inheritDoc}
    */
    void assemble(MethodVisitor mv, CodeAttribute code)
        {
        code.enterScope();
        }
    }
