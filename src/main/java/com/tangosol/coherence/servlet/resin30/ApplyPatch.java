package com.tangosol.coherence.servlet.resin30;

import com.tangosol.coherence.servlet.WebPluginInstaller;
import com.tangosol.dev.assembler.Aload;
import com.tangosol.dev.assembler.Areturn;
import com.tangosol.dev.assembler.Avar;
import com.tangosol.dev.assembler.Begin;
import com.tangosol.dev.assembler.ClassFile;
import com.tangosol.dev.assembler.CodeAttribute;
import com.tangosol.dev.assembler.End;
import com.tangosol.dev.assembler.Field;
import com.tangosol.dev.assembler.FieldConstant;
import com.tangosol.dev.assembler.Getfield;
import com.tangosol.dev.assembler.Invokespecial;
import com.tangosol.dev.assembler.Method;
import com.tangosol.dev.assembler.MethodConstant;
import com.tangosol.dev.assembler.Putfield;
import com.tangosol.dev.assembler.Return;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;
import com.tangosol.util.ClassHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Simple command-line utility to patch Resin 3.0.x to correctly support
* clustered HttpSessions.
*
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    /**
    * Command-line entry point.
    */
    public static void main(String asArg[])
        {
        // Exactly one argument, the install directory, is accepted; anything else prints the usage
        // text.
        if (asArg.length != 1)
            {
            showInstructions();
            return;
            }

        String sHome = asArg[0];
        if (sHome == null || sHome.length() == 0)
            {
            showInstructions();
            return;
            }

        File fileHome = new File(sHome);
        // A path that does not exist also fails this test.
        if (!fileHome.isDirectory())
            {
            out("The specified path (\"" + sHome + "\") is not a directory.");
            return;
            }

        ApplyPatch patch = new ApplyPatch();

        try
            {
            // init throws when resin.jar cannot be found or its version is not 3.0.x. Any
            // exception here is reported as "no installation found".
            patch.init(fileHome);
            }
        catch (Exception e)
            {
            err("Unable to find an installation of " + patch.getContainerName() +
                " under \"" + fileHome.getAbsolutePath() + '"');
            return;
            }

        // This runs only after init has set the library jar.
        patch.install();
        }

    /**
    * Output usage instructions to the console.
    */
    public static void showInstructions()
        {
        out();
        out("Usage instructions:");
        out();
        out("    java " + ApplyPatch.class.getName() + " <install dir>");
        out();
        out("(Where <install dir> is a Caucho Resin installation directory)");
        out();
        }

    // ----- WebPluginInstaller.ApplyPatch methods --------------------------

    /**
    * Initialize this installer by seeking an installation of the Servlet
    * container at the specified directory.
    *
    * @param fileHome  the installation directory
    */
    public void init(File fileHome)
        {
        String  sLib     = getLibraryName();
        // The jar is looked for first at <home>/lib/resin.jar and then at <home>/resin.jar.
        File    fileJar  = new File(new File(fileHome, "lib"), sLib);

        if (!fileJar.exists() || !fileJar.isFile())
            {
            fileJar = new File(fileHome, sLib);
            if (!fileJar.exists() || !fileJar.isFile())
                {
                // This has no message; main turns any init failure into its "Unable to find"
                // error.
                throw new IllegalArgumentException();
                }
            }

        // A jar of the wrong version is rejected before anything is rewritten.
        if (!checkVersion(fileJar))
            {
            throw new IllegalArgumentException();
            }

        setLibrary(fileJar);
        }

    /**
    * {@inheritDoc}
    */
    public String getContainerName()
        {
        return "Caucho Resin 3.0.x";
        }

    /**
    * {@inheritDoc}
    */
    public String getLibraryName()
        {
        return "resin.jar";
        }

    /**
    * {@inheritDoc}
    */
    protected void processEntry(ApplicationEntry entry, ApplicationReader reader, ApplicationWriter writer)
            throws IOException
        {
        String sName = entry.getName();
        // ServletContextImpl is extended, Application is both rewritten and used to generate a new
        // delegate class, and every other entry is copied unchanged.
        if (sName.equals(ENTRY_CONTEXT))
            {
            extendEntry(entry, reader, writer);
            }
        else if (sName.equals(ENTRY_APPLICATION))
            {
            processApplicationEntry(entry, reader, writer);
            // The delegate is generated from the original Application bytes read again from the
            // reader, not from the rewritten class written just before.
            createApplicationDelegateEntry(entry, reader, writer);
            }
        else
            {
            copyEntry(entry, reader, writer);
            }
        }

    /**
    * Check the version of the specified jar/zip file.
    *
    * @param fileJar  the JAR file to check
    *
    * @return true if the file looks to be what we expect it to be
    */
    protected boolean checkVersion(File fileJar)
        {
        String sVer = readManifestAttribute(fileJar, "Implementation-Version");
        // Only an Implementation-Version starting with "3.0." passes. For example, "3.0.19" is
        // accepted and "3.1.0" is not; a missing attribute fails.
        return sVer != null && sVer.startsWith("3.0.");
        }

    /**
    * Process the Application (Servlet Context Impl) class, making it
    * extensible by the generated delegate.
    *
    * @param entry   the entry to process
    * @param reader  the ApplicationReader to read class file entries from
    * @param writer  the ApplicationWriter to write class file entries to
    */
    protected void processApplicationEntry(ApplicationEntry entry,
            ApplicationReader reader, ApplicationWriter writer)
                throws IOException
        {
        // read the entry
        byte abBytes[] = readEntry(entry, reader);

        // create a ClassFile representation
        ClassFile      classfile = new ClassFile(abBytes);

        out("Processing " + entry.getName());

        // remove the "final" modifier from the class
        if (classfile.isFinal())
            {
            // The generated delegate extends this class, which is impossible while it is final.
            classfile.setFinal(false);
            }

        // add (or update) the copy constructor
        String      sCtorType = "(L" + classfile.getName() + ";)V";
        // The delegate's constructor calls a constructor that takes one argument of the class's
        // own type, so one must exist and be callable from a subclass.
        Method      ctor      = classfile.getMethod("<init>", sCtorType);
        if (ctor == null)
            {
            // there isn't one, so we need to create it
            ctor = classfile.addMethod("<init>", sCtorType);
            ctor.setPublic();

            CodeAttribute code = ctor.getCode();
            code.add(new Begin());

            Avar avarThis = new Avar("this");
            Avar avarThat = new Avar("that");
            code.add(avarThis);
            code.add(avarThat);

            // call super()
            code.add(new Aload(avarThis));
            MethodConstant methconst =
                new MethodConstant(classfile.getSuper(), "<init>", "()V");
            // The added constructor ignores "that" and only runs the superclass no-arg
            // constructor. The new instance copies none of the argument's state.
            code.add(new Invokespecial(methconst));

            code.add(new Return());
            code.add(new End());
            }
        else if (ctor.isPrivate())
            {
            // An existing private copy constructor is made protected so the delegate subclass can
            // invoke it.
            ctor.setProtected();
            }

        // remove the "final" modifier from every non-private method
        Method method;
        for (Enumeration enmrMeth = classfile.getMethods(); enmrMeth.hasMoreElements(); )
            {
            method = (Method) enmrMeth.nextElement();
            // Non-private final methods are unlocked so the delegate can override them. Private
            // methods cannot be overridden and are left alone.
            if (!method.isPrivate() && method.isFinal())
                {
                method.setFinal(false);
                }
            }

        // write the modified class
        writeEntry(entry, writer, classfile.getBytes());
        }

    /**
    * Create the Application (Servlet Context Impl) delegate class.
    *
    * @param entry   the entry to process
    * @param reader  the ApplicationReader to read class file entries from
    * @param writer  the ApplicationWriter to write class file entries to
    */
    protected void createApplicationDelegateEntry(ApplicationEntry entry,
            ApplicationReader reader, ApplicationWriter writer)
                throws IOException
        {
        String sEntry = entry.getName();
        String sClass = convertEntryToClass(sEntry);
        String sSimple = ClassHelper.getSimpleName(sClass);
        String sSig   = 'L' + sClass.replace('.', '/') + ';';

        // For com.caucho.server.webapp.Application this yields
        // com.caucho.server.webapp.CoherenceApplicationDelegate, the class ApplicationProxy
        // extends.
        String sClassDelegate =
            ClassHelper.getPackageName(sClass) + "Coherence" + sSimple + "Delegate";
        String sEntryDelegate = convertClassToEntry(sClassDelegate);
        ApplicationEntry entryDelegate = writer.createEntry(sEntryDelegate);
        out("Generating " + entryDelegate.getName());

        // create the modified class
        ClassFile classfileDelegate = new ClassFile(sClassDelegate, sClass, false);
        classfileDelegate.setPublic();

        // add a protected field (m_delegate)
        Field fieldDelegate = classfileDelegate.addField("m_delegate", sSig);
        fieldDelegate.setProtected();
        FieldConstant fieldconstDelegate = classfileDelegate.getFieldConstant("m_delegate");

        // add the public constructor
        String      sCtorType      = "(" + sSig + ")V";
        MethodConstant methconstCtor;
        Method      methodCtor     = classfileDelegate.addMethod("<init>", sCtorType);
        methodCtor.setPublic();
        CodeAttribute codeCtor = methodCtor.getCode();
        codeCtor.add(new Begin());
        Avar avarThis = new Avar("this");
        Avar avarDelegate    = new Avar("delegate");
        codeCtor.add(avarThis);
        codeCtor.add(avarDelegate);
        codeCtor.add(new Aload(avarThis));
        codeCtor.add(new Aload(avarDelegate));
        String sSuperDelegate = classfileDelegate.getSuper();
        methconstCtor = new MethodConstant(sSuperDelegate, "<init>",
            "(L" + sSuperDelegate + ";)V");
        // The argument goes to the copy constructor ensured by processApplicationEntry and is also
        // kept in m_delegate for the getter.
        codeCtor.add(new Invokespecial(methconstCtor));
        codeCtor.add(new Aload(avarThis));
        codeCtor.add(new Aload(avarDelegate));
        codeCtor.add(new Putfield(fieldconstDelegate));
        codeCtor.add(new Return());
        codeCtor.add(new End());

        // the get method for the delegate, i.e.
        // "protected Xxx getXxx() {return m_delegate;}"
        Method         methodGet     = classfileDelegate.addMethod("get" + sSimple, "()" + sSig);
        methodGet.setProtected();
        CodeAttribute  codeGet       = methodGet.getCode();
        codeGet.add(new Begin());
        Avar  avarThisGet    = new Avar("this");
        codeGet.add(avarThisGet);
        codeGet.add(new Aload(avarThisGet));
        codeGet.add(new Getfield(fieldconstDelegate));
        codeGet.add(new Areturn());
        codeGet.add(new End());

        // add new methods for every non-private method
        Map mapMethods = new HashMap();

        // get the Method definitions that already existed in our super class (if there is one)
        byte[]                 abBytes       = readEntry(entry, reader);
        ClassFile              classfile     = new ClassFile(abBytes);
        String                 sClassSuper   = classfile.getSuper().replace('/', '.');
        // Methods are collected from one superclass level only; those from further ancestors are
        // not gathered.
        if (sClassSuper != null && !sClassSuper.equals(Object.class.getName()))
            {
            String             sEntrySuper   = convertClassToEntry(sClassSuper);
            ApplicationEntry   entrySuper    = reader.getEntry(sEntrySuper);
            byte[]             abSuperBytes  = readEntry(entrySuper, reader);
            ClassFile          classfileSuper = new ClassFile(abSuperBytes);
            for (Enumeration enmrMeth = classfileSuper.getMethods(); enmrMeth.hasMoreElements(); )
                {
                Method method = (Method) enmrMeth.nextElement();
                // The key is name plus descriptor, so overloads stay apart and a method declared
                // in both classes keeps one entry.
                mapMethods.put(method.getName() + method.getType(), new Object[] {method, sClassSuper});
                }
            }

        // get our methods - always override those with locals by ensuring they are processed last
        for (Enumeration enmrMeth = classfile.getMethods(); enmrMeth.hasMoreElements(); )
            {
            Method method = (Method) enmrMeth.nextElement();
            mapMethods.put(method.getName() + method.getType(), new Object[] {method, sClass});
            }

        for (Iterator iterMeth = mapMethods.entrySet().iterator(); iterMeth.hasNext(); )
            {
            Map.Entry            mapEntry = (Map.Entry) iterMeth.next();
            Object               aoMethod[] = (Object[]) mapEntry.getValue();
            Method               method   = (Method) aoMethod[0];
            // Constructors, private methods and static methods cannot be overridden, so none get a
            // delegating method. This applies to superclass entries as well.
            if (!method.getName().equals("<init>") &&
                !method.isPrivate() && !method.isStatic())
                {
                // Each method is passed with its recorded owner class name and the getter
                // generated above.
                createDelegateMethod(classfileDelegate, method, (String) aoMethod[1], methodGet);
                }
            }

        // write the generated delegate
        writeEntry(entryDelegate, writer, classfileDelegate.getBytes());
        }


    // ----- data members and constants -------------------------------------

    /**
    * The JAR file entry for the Resin Application class.
    */
    public static final String ENTRY_APPLICATION = "com/caucho/server/webapp/Application.class";

    /**
    * The JAR file entry for the Resin ServletContextImpl class.
    */
    public static final String ENTRY_CONTEXT = "com/caucho/server/webapp/ServletContextImpl.class";
    }
