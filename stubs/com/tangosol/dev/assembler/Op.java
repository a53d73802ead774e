/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.MethodVisitor;

/**
* An element of a method's code: an instruction, a variable declaration or a
* scope mark.
*/
public abstract class Op
    {
    /**
    * Emit this element.
    *
    * @param mv    the visitor receiving the method's code
    * @param code  the code this element belongs to
    */
    abstract void assemble(MethodVisitor mv, CodeAttribute code);
    }
