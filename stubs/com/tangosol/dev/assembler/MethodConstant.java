/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a method of a class.
*/
public class MethodConstant
        extends MemberConstant
    {
    /**
    * Refer to a method.
    *
    * @param sClass  the class name, with '.' or '/' separators
    * @param sName   the method name
    * @param sType   the method descriptor, e.g. "(I)V"
    */
    public MethodConstant(String sClass, String sName, String sType)
        {
        super(sClass, sName, sType);
        }
    }
