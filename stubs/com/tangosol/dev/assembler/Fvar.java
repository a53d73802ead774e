/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* The declaration of a variable holding a float; parameters are declared
* first, in their order.
*/
public class Fvar
        extends Var
    {
    /**
    * Declare a variable.
    *
    * @param sName  the variable name
    */
    public Fvar(String sName)
        {
        super(sName, 1);
        }
    }
