/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* The declaration of a variable holding a long; parameters are declared
* first, in their order.
*/
public class Lvar
        extends Var
    {
    /**
    * Declare a variable.
    *
    * @param sName  the variable name
    */
    public Lvar(String sName)
        {
        super(sName, 2);
        }
    }
