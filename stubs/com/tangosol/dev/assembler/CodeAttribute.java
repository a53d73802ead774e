/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;

/**
* The code of a method, as a list of elements added in order.
*/
public class CodeAttribute
    {
    /**
    * Append an element to the code.
    *
    * @param op  the instruction, declaration or scope mark
    */
    public void add(Op op)
        {
        m_listOps.add(op);
        }

    /**
    * Emit the code.
    *
    * @param mv  the visitor receiving the method's code
    */
    void assemble(MethodVisitor mv)
        {
        m_cSlots = 0;
        for (Iterator iter = m_listOps.iterator(); iter.hasNext(); )
            {
            ((Op) iter.next()).assemble(mv, this);
            }
        }

    /**
    * Take the next free slots.
    *
    * @param cWidth  the number of slots
    *
    * @return the first slot taken
    */
    int allocate(int cWidth)
        {
        int iSlot = m_cSlots;
        m_cSlots += cWidth;
        return iSlot;
        }

    /**
    * Open a scope.
    */
    void enterScope()
        {
        m_listScopes.addFirst(Integer.valueOf(m_cSlots));
        }

    /**
    * Close the innermost scope, freeing the slots taken in it.
    */
    void exitScope()
        {
        m_cSlots = ((Integer) m_listScopes.removeFirst()).intValue();
        }

    /**
    * The elements of the code.
    */
    private List m_listOps = new ArrayList();

    /**
    * The slots in use at the start of each open scope, innermost first.
    */
    private LinkedList m_listScopes = new LinkedList();

    /**
    * The number of slots in use.
    */
    private int m_cSlots;
    }
