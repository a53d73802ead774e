/*
* Stand-in for the cluster library's class-file assembler
* (com.tangosol.dev.assembler): a small working replacement over ASM, written
* from the project's callers.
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
