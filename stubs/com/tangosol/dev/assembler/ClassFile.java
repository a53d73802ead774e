/*
* Stand-in for the class-file editor (com.tangosol.dev.assembler) that the
* ApplyPatch commands use: a small working replacement over ASM, written from
* the project's callers.
*/
package com.tangosol.dev.assembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
* An editable class: read from class-file bytes or created empty. Modifiers of
* the class and its methods may be changed and fields and methods added;
* everything else of a read class is written back as it was.
*/
public class ClassFile
    {
    /**
    * Read a class file.
    *
    * @param abClass  the class-file bytes
    */
    public ClassFile(byte[] abClass)
        {
        m_abClass = abClass;
        new ClassReader(abClass).accept(new ClassVisitor(Opcodes.ASM9)
            {
            public void visit(int nVersion, int nAccess, String sName, String sSig,
                    String sSuper, String[] asInterface)
                {
                m_nAccess = nAccess;
                m_sName   = sName;
                m_sSuper  = sSuper;
                }

            public MethodVisitor visitMethod(int nAccess, String sName, String sType,
                    String sSig, String[] asException)
                {
                m_listMethods.add(new Method(sName, sType, nAccess));
                return null;
                }
            }, ClassReader.SKIP_CODE);
        }

    /**
    * Create an empty package-private class.
    *
    * @param sName       the class name, with '.' or '/' separators
    * @param sSuper      the superclass name, with '.' or '/' separators
    * @param fInterface  true to create an interface
    */
    public ClassFile(String sName, String sSuper, boolean fInterface)
        {
        m_sName   = sName.replace('.', '/');
        m_sSuper  = sSuper.replace('.', '/');
        m_nAccess = fInterface ? Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT : Opcodes.ACC_SUPER;
        }

    // ----- class ----------------------------------------------------------

    /**
    * @return the internal class name, e.g. "a/b/C"
    */
    public String getName()
        {
        return m_sName;
        }

    /**
    * @return the internal superclass name
    */
    public String getSuper()
        {
        return m_sSuper;
        }

    /**
    * @return true if the class is final
    */
    public boolean isFinal()
        {
        return (m_nAccess & Opcodes.ACC_FINAL) != 0;
        }

    /**
    * Add or remove the final modifier.
    *
    * @param fFinal  true to make the class final
    */
    public void setFinal(boolean fFinal)
        {
        m_nAccess = fFinal ? m_nAccess | Opcodes.ACC_FINAL : m_nAccess & ~Opcodes.ACC_FINAL;
        }

    /**
    * Make the class public.
    */
    public void setPublic()
        {
        m_nAccess |= Opcodes.ACC_PUBLIC;
        }

    // ----- members --------------------------------------------------------

    /**
    * Find a method.
    *
    * @param sName  the method name
    * @param sType  the method descriptor
    *
    * @return the method, or null if the class has none such
    */
    public Method getMethod(String sName, String sType)
        {
        for (Iterator iter = m_listMethods.iterator(); iter.hasNext(); )
            {
            Method method = (Method) iter.next();
            if (method.getName().equals(sName) && method.getType().equals(sType))
                {
                return method;
                }
            }
        return null;
        }

    /**
    * @return an Enumeration of the class's Method objects
    */
    public Enumeration getMethods()
        {
        return Collections.enumeration(m_listMethods);
        }

    /**
    * Add a package-private method; its code is to be filled in.
    *
    * @param sName  the method name
    * @param sType  the method descriptor
    *
    * @return the new method
    */
    public Method addMethod(String sName, String sType)
        {
        Method method = new Method(sName, sType, 0);
        m_listMethods.add(method);
        m_listAddedMethods.add(method);
        return method;
        }

    /**
    * Add a package-private field.
    *
    * @param sName  the field name
    * @param sType  the field descriptor
    *
    * @return the new field
    */
    public Field addField(String sName, String sType)
        {
        Field field = new Field(sName, sType);
        m_listAddedFields.add(field);
        return field;
        }

    /**
    * Refer to a field added to this class.
    *
    * @param sName  the field name
    *
    * @return the reference to the field, or null if none was added
    */
    public FieldConstant getFieldConstant(String sName)
        {
        for (Iterator iter = m_listAddedFields.iterator(); iter.hasNext(); )
            {
            Field field = (Field) iter.next();
            if (field.getName().equals(sName))
                {
                return new FieldConstant(m_sName, sName, field.getType());
                }
            }
        return null;
        }

    // ----- class file -----------------------------------------------------

    /**
    * @return the class-file bytes of the class as changed
    */
    public byte[] getBytes()
        {
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        if (m_abClass == null)
            {
            writer.visit(Opcodes.V1_6, m_nAccess, m_sName, null, m_sSuper, null);
            addMembers(writer);
            writer.visitEnd();
            }
        else
            {
            // copy the read class, with the current modifiers, then add the new members
            new ClassReader(m_abClass).accept(new ClassVisitor(Opcodes.ASM9, writer)
                {
                public void visit(int nVersion, int nAccess, String sName, String sSig,
                        String sSuper, String[] asInterface)
                    {
                    super.visit(nVersion, m_nAccess, sName, sSig, sSuper, asInterface);
                    }

                public MethodVisitor visitMethod(int nAccess, String sName, String sType,
                        String sSig, String[] asException)
                    {
                    return super.visitMethod(getMethod(sName, sType).getAccess(),
                        sName, sType, sSig, asException);
                    }

                public void visitEnd()
                    {
                    addMembers(writer);
                    super.visitEnd();
                    }
                }, 0);
            }
        return writer.toByteArray();
        }

    /**
    * Write the added fields and methods.
    *
    * @param writer  the writer of the class
    */
    private void addMembers(ClassWriter writer)
        {
        for (Iterator iter = m_listAddedFields.iterator(); iter.hasNext(); )
            {
            Field field = (Field) iter.next();
            writer.visitField(field.getAccess(), field.getName(), field.getType(), null, null)
                .visitEnd();
            }

        for (Iterator iter = m_listAddedMethods.iterator(); iter.hasNext(); )
            {
            Method        method = (Method) iter.next();
            MethodVisitor mv     = writer.visitMethod(method.getAccess(), method.getName(),
                method.getType(), null, null);
            mv.visitCode();
            method.getCode().assemble(mv);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            }
        }

    // ----- data members ---------------------------------------------------

    /**
    * The class-file bytes read, or null for a created class.
    */
    private byte[] m_abClass;

    /**
    * The class access flags.
    */
    private int m_nAccess;

    /**
    * The internal class name.
    */
    private String m_sName;

    /**
    * The internal superclass name.
    */
    private String m_sSuper;

    /**
    * Every method, read or added.
    */
    private List m_listMethods = new ArrayList();

    /**
    * The added methods.
    */
    private List m_listAddedMethods = new ArrayList();

    /**
    * The added fields.
    */
    private List m_listAddedFields = new ArrayList();
    }
