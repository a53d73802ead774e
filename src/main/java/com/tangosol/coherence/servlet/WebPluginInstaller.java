package com.tangosol.coherence.servlet;

import com.tangosol.dev.assembler.Aload;
import com.tangosol.dev.assembler.Areturn;
import com.tangosol.dev.assembler.Avar;
import com.tangosol.dev.assembler.Begin;
import com.tangosol.dev.assembler.ClassFile;
import com.tangosol.dev.assembler.CodeAttribute;
import com.tangosol.dev.assembler.Dload;
import com.tangosol.dev.assembler.Dreturn;
import com.tangosol.dev.assembler.Dvar;
import com.tangosol.dev.assembler.End;
import com.tangosol.dev.assembler.Field;
import com.tangosol.dev.assembler.FieldConstant;
import com.tangosol.dev.assembler.Fload;
import com.tangosol.dev.assembler.Freturn;
import com.tangosol.dev.assembler.Fvar;
import com.tangosol.dev.assembler.Getfield;
import com.tangosol.dev.assembler.Iload;
import com.tangosol.dev.assembler.Invokespecial;
import com.tangosol.dev.assembler.Invokevirtual;
import com.tangosol.dev.assembler.Ireturn;
import com.tangosol.dev.assembler.Ivar;
import com.tangosol.dev.assembler.Lload;
import com.tangosol.dev.assembler.Lreturn;
import com.tangosol.dev.assembler.Lvar;
import com.tangosol.dev.assembler.Method;
import com.tangosol.dev.assembler.MethodConstant;
import com.tangosol.dev.assembler.Op;
import com.tangosol.dev.assembler.Putfield;
import com.tangosol.dev.assembler.Return;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
* Installs the web plug-in into Servlet containers that need their own
* library patched.
*/
public abstract class WebPluginInstaller
    {
    /**
    * Base of the command-line patches: rewrites a container's library jar,
    * entry by entry, making classes extensible and generating delegates.
    */
    public abstract static class ApplyPatch
            extends Base
        {
        // ----- ApplyPatch methods -----------------------------------------

        /**
        * Rewrite the library jar through processEntry and replace it in place.
        * Failures are reported and leave the library unchanged.
        */
        public void install()
            {
            File fileLib  = m_fileLibrary;
            File fileTemp = new File(fileLib.getPath() + ".tmp");
            try
                {
                out("Patching " + fileLib.getAbsolutePath());
                ApplicationReader reader = new ApplicationReader(fileLib);
                ApplicationWriter writer = new ApplicationWriter(fileTemp);
                try
                    {
                    for (Enumeration enmr = reader.entries(); enmr.hasMoreElements(); )
                        {
                        processEntry((ApplicationEntry) enmr.nextElement(), reader, writer);
                        }
                    }
                finally
                    {
                    writer.close();
                    reader.close();
                    }
                Files.move(fileTemp.toPath(), fileLib.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                out("Patched " + getContainerName() + " library " + fileLib.getAbsolutePath());
                }
            catch (Exception e)
                {
                fileTemp.delete();
                err("Unable to patch \"" + fileLib.getAbsolutePath() + "\": " + e);
                }
            }

        /**
        * Process one entry of the library.
        *
        * @param entry   the entry to process
        * @param reader  the ApplicationReader to read entries from
        * @param writer  the ApplicationWriter to write entries to
        */
        protected abstract void processEntry(ApplicationEntry entry,
                ApplicationReader reader, ApplicationWriter writer)
                throws IOException;

        /**
        * @return the name of the Servlet container this patch is for
        */
        public abstract String getContainerName();

        /**
        * @return the file name of the container library to patch
        */
        public abstract String getLibraryName();

        /**
        * Set the library jar to patch.
        *
        * @param fileLib  the library jar
        */
        protected void setLibrary(File fileLib)
            {
            m_fileLibrary = fileLib;
            }

        // ----- entry helpers ----------------------------------------------

        /**
        * Read a main attribute of a jar's manifest.
        *
        * @param fileJar  the jar file
        * @param sName    the attribute name
        *
        * @return the attribute value, or null if the jar has no such attribute
        */
        protected String readManifestAttribute(File fileJar, String sName)
            {
            try
                {
                JarFile jar = new JarFile(fileJar);
                try
                    {
                    Manifest manifest = jar.getManifest();
                    return manifest == null ? null : manifest.getMainAttributes().getValue(sName);
                    }
                finally
                    {
                    jar.close();
                    }
                }
            catch (IOException e)
                {
                throw new UncheckedIOException(e);
                }
            }

        /**
        * Read the content of an entry.
        *
        * @param entry   the entry
        * @param reader  the ApplicationReader holding it
        *
        * @return the entry's bytes
        */
        protected byte[] readEntry(ApplicationEntry entry, ApplicationReader reader)
                throws IOException
            {
            InputStream           in       = reader.getInputStream(entry);
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            try
                {
                byte[] ab = new byte[8192];
                for (int cb = in.read(ab); cb >= 0; cb = in.read(ab))
                    {
                    outBytes.write(ab, 0, cb);
                    }
                }
            finally
                {
                in.close();
                }
            return outBytes.toByteArray();
            }

        /**
        * Write an entry.
        *
        * @param entry    the entry, read or created
        * @param writer   the ApplicationWriter to write it to
        * @param abEntry  the entry content
        */
        protected void writeEntry(ApplicationEntry entry, ApplicationWriter writer, byte[] abEntry)
                throws IOException
            {
            writer.writeEntry(entry, abEntry);
            }

        /**
        * Copy an entry unchanged.
        *
        * @param entry   the entry
        * @param reader  the ApplicationReader holding it
        * @param writer  the ApplicationWriter to copy it to
        */
        protected void copyEntry(ApplicationEntry entry, ApplicationReader reader,
                ApplicationWriter writer)
                throws IOException
            {
            writeEntry(entry, writer, readEntry(entry, reader));
            }

        /**
        * Rewrite a class entry so that it can be extended: the class is made
        * not final, its non-public constructors protected and its non-private
        * methods not final.
        *
        * @param entry   the class entry
        * @param reader  the ApplicationReader holding it
        * @param writer  the ApplicationWriter to write the result to
        */
        protected void extendEntry(ApplicationEntry entry, ApplicationReader reader,
                ApplicationWriter writer)
                throws IOException
            {
            ClassFile classfile = new ClassFile(readEntry(entry, reader));

            out("Processing " + entry.getName());

            classfile.setFinal(false);
            for (Enumeration enmr = classfile.getMethods(); enmr.hasMoreElements(); )
                {
                Method method = (Method) enmr.nextElement();
                if (method.getName().equals("<init>"))
                    {
                    if (!method.isPublic())
                        {
                        method.setProtected();
                        }
                    }
                else if (!method.isPrivate())
                    {
                    method.setFinal(false);
                    }
                }

            writeEntry(entry, writer, classfile.getBytes());
            }

        /**
        * Generate, beside a class X, its delegate class, named and made as the
        * resin30 patch makes the one of Resin's Application: it extends X, its
        * public constructor takes the X to delegate to (and runs the no-argument
        * constructor of X), getX() returns that X, and every non-private
        * instance method of X, and every public non-final one of the
        * superclass of X if the library holds it, is forwarded to it. The
        * entry is read as it was before any change by extendEntry.
        *
        * @param entry   the class entry of X
        * @param reader  the ApplicationReader holding it
        * @param writer  the ApplicationWriter to write the delegate to
        */
        protected void createDelegateEntry(ApplicationEntry entry, ApplicationReader reader,
                ApplicationWriter writer)
                throws IOException
            {
            String sClass         = convertEntryToClass(entry.getName());
            String sSimple        = ClassHelper.getSimpleName(sClass);
            String sSig           = 'L' + sClass.replace('.', '/') + ';';
            String sClassDelegate = ClassHelper.getPackageName(sClass)
                                    + "Coherence" + sSimple + "Delegate";

            ApplicationEntry entryDelegate =
                writer.createEntry(convertClassToEntry(sClassDelegate));
            out("Generating " + entryDelegate.getName());

            ClassFile classfileDelegate = new ClassFile(sClassDelegate, sClass, false);
            classfileDelegate.setPublic();

            Field fieldDelegate = classfileDelegate.addField("m_delegate", sSig);
            fieldDelegate.setProtected();
            FieldConstant fieldconst = classfileDelegate.getFieldConstant("m_delegate");

            // public <delegate class>(X delegate) {super(); m_delegate = delegate;}
            Method        methodCtor = classfileDelegate.addMethod("<init>", "(" + sSig + ")V");
            CodeAttribute code       = methodCtor.getCode();
            Avar          avarThis   = new Avar("this");
            Avar          avarArg    = new Avar("delegate");
            methodCtor.setPublic();
            code.add(new Begin());
            code.add(avarThis);
            code.add(avarArg);
            code.add(new Aload(avarThis));
            code.add(new Invokespecial(new MethodConstant(sClass, "<init>", "()V")));
            code.add(new Aload(avarThis));
            code.add(new Aload(avarArg));
            code.add(new Putfield(fieldconst));
            code.add(new Return());
            code.add(new End());

            // protected X getX() {return m_delegate;}
            Method methodGet = classfileDelegate.addMethod("get" + sSimple, "()" + sSig);
            methodGet.setProtected();
            code     = methodGet.getCode();
            avarThis = new Avar("this");
            code.add(new Begin());
            code.add(avarThis);
            code.add(new Aload(avarThis));
            code.add(new Getfield(fieldconst));
            code.add(new Areturn());
            code.add(new End());

            // the methods to forward, by name and descriptor; those of X
            // replace those of its superclass
            Map              mapMethods  = new HashMap();
            ClassFile        classfile   = new ClassFile(readEntry(entry, reader));
            String           sClassSuper = classfile.getSuper().replace('/', '.');
            ApplicationEntry entrySuper  = reader.getEntry(convertClassToEntry(sClassSuper));
            if (entrySuper != null)
                {
                ClassFile classfileSuper = new ClassFile(readEntry(entrySuper, reader));
                for (Enumeration enmr = classfileSuper.getMethods(); enmr.hasMoreElements(); )
                    {
                    Method method = (Method) enmr.nextElement();
                    if (method.isPublic() && !method.isFinal())
                        {
                        mapMethods.put(method.getName() + method.getType(),
                            new Object[] {method, sClassSuper});
                        }
                    }
                }
            for (Enumeration enmr = classfile.getMethods(); enmr.hasMoreElements(); )
                {
                Method method = (Method) enmr.nextElement();
                mapMethods.put(method.getName() + method.getType(), new Object[] {method, sClass});
                }

            for (Iterator iter = mapMethods.values().iterator(); iter.hasNext(); )
                {
                Object[] aoMethod = (Object[]) iter.next();
                Method   method   = (Method) aoMethod[0];
                if (!method.getName().equals("<init>") && !method.isPrivate() && !method.isStatic())
                    {
                    createDelegateMethod(classfileDelegate, method, (String) aoMethod[1],
                        methodGet);
                    }
                }

            writeEntry(entryDelegate, writer, classfileDelegate.getBytes());
            }

        /**
        * Add to a delegate class a method that forwards to the delegate: it
        * calls the given method, with the same arguments, on what the getter
        * returns, and returns its result. The added method has the same name,
        * descriptor and visibility.
        *
        * @param classfile  the delegate class
        * @param method     the method to forward
        * @param sClass     the name of the class declaring the method
        * @param methodGet  the delegate class's getter of the delegate
        */
        protected void createDelegateMethod(ClassFile classfile, Method method, String sClass,
                Method methodGet)
            {
            String sType     = method.getType();
            Method methodNew = classfile.addMethod(method.getName(), sType);
            if (method.isPublic())
                {
                methodNew.setPublic();
                }
            else if (method.isProtected())
                {
                methodNew.setProtected();
                }

            CodeAttribute code     = methodNew.getCode();
            Avar          avarThis = new Avar("this");
            code.add(new Begin());
            code.add(avarThis);

            // declare a variable per parameter, by its type, and keep its load
            List listLoad = new ArrayList();
            int  of       = 1;
            for (int i = 0; sType.charAt(of) != ')'; i++, of++)
                {
                char   ch    = sType.charAt(of);
                String sName = "p" + i;
                switch (ch)
                    {
                    case 'J':
                        Lvar lvar = new Lvar(sName);
                        code.add(lvar);
                        listLoad.add(new Lload(lvar));
                        break;
                    case 'F':
                        Fvar fvar = new Fvar(sName);
                        code.add(fvar);
                        listLoad.add(new Fload(fvar));
                        break;
                    case 'D':
                        Dvar dvar = new Dvar(sName);
                        code.add(dvar);
                        listLoad.add(new Dload(dvar));
                        break;
                    case 'L':
                    case '[':
                        Avar avar = new Avar(sName);
                        code.add(avar);
                        listLoad.add(new Aload(avar));
                        // skip to the end of the reference type
                        while (sType.charAt(of) == '[')
                            {
                            of++;
                            }
                        if (sType.charAt(of) == 'L')
                            {
                            of = sType.indexOf(';', of);
                            }
                        break;
                    default:
                        // boolean, byte, char, short and int
                        Ivar ivar = new Ivar(sName);
                        code.add(ivar);
                        listLoad.add(new Iload(ivar));
                        break;
                    }
                }

            // return getX().method(args);
            code.add(new Aload(avarThis));
            code.add(new Invokevirtual(new MethodConstant(classfile.getName(),
                methodGet.getName(), methodGet.getType())));
            for (Iterator iter = listLoad.iterator(); iter.hasNext(); )
                {
                code.add((Op) iter.next());
                }
            code.add(new Invokevirtual(new MethodConstant(sClass, method.getName(), sType)));
            switch (sType.charAt(of + 1))
                {
                case 'V':
                    code.add(new Return());
                    break;
                case 'J':
                    code.add(new Lreturn());
                    break;
                case 'F':
                    code.add(new Freturn());
                    break;
                case 'D':
                    code.add(new Dreturn());
                    break;
                case 'L':
                case '[':
                    code.add(new Areturn());
                    break;
                default:
                    code.add(new Ireturn());
                    break;
                }
            code.add(new End());
            }

        /**
        * Convert a class entry name to a class name.
        *
        * @param sEntry  the entry name, e.g. "a/b/C.class"
        *
        * @return the class name, e.g. "a.b.C"
        */
        protected String convertEntryToClass(String sEntry)
            {
            return sEntry.substring(0, sEntry.length() - ".class".length()).replace('/', '.');
            }

        /**
        * Convert a class name to its entry name.
        *
        * @param sClass  the class name, e.g. "a.b.C"
        *
        * @return the entry name, e.g. "a/b/C.class"
        */
        protected String convertClassToEntry(String sClass)
            {
            return sClass.replace('.', '/') + ".class";
            }

        // ----- data members -----------------------------------------------

        /**
        * The library jar to patch.
        */
        private File m_fileLibrary;
        }
    }
