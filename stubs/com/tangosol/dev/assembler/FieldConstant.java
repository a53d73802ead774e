/*
* Stand-in for the cluster library's class-file assembler
* (com.tangosol.dev.assembler): a small working replacement over ASM, written
* from the project's callers.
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
