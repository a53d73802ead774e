/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a field of a class.
*/
public class FieldConstant
        extends MemberConstant
    {
    /**
    * Refer to a field.
    *
    * @param sClass  the class name, with '.' or '/' separators
    * @param sName   the field name
    * @param sType   the field descriptor, e.g. "I"
    */
    FieldConstant(String sClass, String sName, String sType)
        {
        super(sClass, sName, sType);
        }
    }
