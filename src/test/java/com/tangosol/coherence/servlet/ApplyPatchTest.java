package com.tangosol.coherence.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Tests the four ApplyPatch commands on stand-in container installs built
 * from a few tiny stand-in classes.
 */
public class ApplyPatchTest
    {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Each command patches its container's classes in place: they load, are
     * extensible and the generated delegate forwards.
     */
    @Test
    public void testPatch()
            throws Exception
        {
        String sResin = "com.caucho.server.webapp.";
        Object[][] aao =
            {
            {"resin30", "lib/resin.jar", "3.0.19", sResin + "Application", sResin + "ServletContextImpl"},
            {"resin31", "lib/resin.jar", "3.1.9", sResin + "Application", sResin + "WebApp"},
            {"weblogic103", "server/lib/weblogic.jar", null, "weblogic.servlet.internal.WebAppServletContext"},
            {"oracle1012", "j2ee/home/oc4j.jar", null, "com.evermind.server.http.HttpApplication"},
            };
        for (Object[] ao : aao)
            {
            File     dir     = m_tmp.newFolder();
            String[] asClass = Arrays.copyOfRange(ao, 3, ao.length, String[].class);
            File     fileJar = create(dir, (String) ao[1], (String) ao[2], asClass);
            getMain((String) ao[0]).invoke(null, (Object) new String[] {dir.getPath()});
            assertPatched(fileJar, asClass);
            }
        }

    /**
     * No or an empty argument prints the usage naming the command; a
     * file, or a folder without the library (or, for Resin, with the
     * library of the other version), is reported and nothing is patched.
     */
    @Test
    public void testErrors()
            throws Exception
        {
        String sFile  = m_tmp.newFile().getPath();
        String sEmpty = m_tmp.newFolder().getPath();
        File   dir30  = m_tmp.newFolder();
        File   dir31  = m_tmp.newFolder();
        create(dir30, "lib/resin.jar", "3.0.19");
        create(dir31, "lib/resin.jar", "3.1.0");

        for (String sCmd : new String[] {"resin30", "resin31", "weblogic103", "oracle1012"})
            {
            Method main   = getMain(sCmd);
            String sUsage = "java com.tangosol.coherence.servlet." + sCmd + ".ApplyPatch <install dir>";
            assertTrue(run(main).contains(sUsage));
            assertTrue(run(main, "").contains(sUsage));
            assertTrue(run(main, sFile).contains("(\"" + sFile + "\") is not a directory"));
            assertTrue(run(main, sEmpty).contains("Unable to find an installation of "));
            }
        assertTrue(run(getMain("resin30"), dir31.getPath()).contains("Resin 3.0.x under"));
        assertTrue(run(getMain("resin31"), dir30.getPath()).contains("Resin 3.1.x under"));
        }

    /**
     * Create, under a folder, a library jar of stand-in classes: each final,
     * with a private constructor, a factory create(String) and a final
     * call(String, int, long, float, double) joining its state and arguments.
     *
     * @param dir       the install folder
     * @param sJar      the jar path in the folder
     * @param sVersion  the manifest Implementation-Version, or null
     * @param asClass   the class names
     *
     * @return the jar file
     */
    static File create(File dir, String sJar, String sVersion, String... asClass)
            throws Exception
        {
        File         dirClasses = new File(dir, "classes");
        List<String> listArg    = new ArrayList<String>();
        listArg.add("-d");
        listArg.add(dirClasses.getPath());
        for (String sClass : asClass)
            {
            int    of   = sClass.lastIndexOf('.');
            String s    = sClass.substring(of + 1);
            File   file = new File(dir, "src/" + s + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("package " + sClass.substring(0, of)
                + "; public final class " + s + " {private String m_s; private " + s + "() {}"
                + " public static " + s + " create(String s)"
                + " {" + s + " o = new " + s + "(); o.m_s = s; return o;}"
                + " public final String call(String s, int n, long l, float f, double d)"
                + " {return m_s + s + n + l + f + d;}}").getBytes("UTF-8"));
            listArg.add(file.getPath());
            }
        dirClasses.mkdirs();
        if (asClass.length > 0)
            {
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                listArg.toArray(new String[0])));
            }

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (sVersion != null)
            {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, sVersion);
            }
        File fileJar = new File(dir, sJar);
        fileJar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(fileJar), manifest);
        for (String sClass : asClass)
            {
            String sEntry = sClass.replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(sEntry));
            out.write(Files.readAllBytes(new File(dirClasses, sEntry).toPath()));
            }
        out.close();
        return fileJar;
        }

    /**
     * Check that the patched classes load and are not final, and that the
     * delegate of the first one subclasses it and forwards a call to the
     * instance it is built around.
     *
     * @param fileJar  the patched jar
     * @param asClass  the patched class names, the delegated one first
     */
    static void assertPatched(File fileJar, String... asClass)
            throws Exception
        {
        URLClassLoader loader = new URLClassLoader(new URL[] {fileJar.toURI().toURL()}, null);
        try
            {
            for (String sClass : asClass)
                {
                assertFalse(Modifier.isFinal(Class.forName(sClass, true, loader).getModifiers()));
                }
            String   sClass      = asClass[0];
            int      of          = sClass.lastIndexOf('.') + 1;
            Class<?> clz         = loader.loadClass(sClass);
            Class<?> clzDelegate = Class.forName(sClass.substring(0, of) + "Coherence"
                + sClass.substring(of) + "Delegate", true, loader);
            assertSame(clz, clzDelegate.getSuperclass());

            Object oDelegate = clzDelegate.getConstructor(clz).newInstance(
                clz.getMethod("create", String.class).invoke(null, "x"));
            assertEquals("xa123.04.0", clz.getMethod("call", String.class, int.class,
                long.class, float.class, double.class).invoke(oDelegate, "a", 1, 2L, 3f, 4d));
            }
        finally
            {
            loader.close();
            }
        }

    /**
     * Return the main method of a command.
     */
    private static Method getMain(String sCmd)
            throws Exception
        {
        return Class.forName("com.tangosol.coherence.servlet." + sCmd + ".ApplyPatch")
            .getMethod("main", String[].class);
        }

    /**
     * Run a command and return what it printed.
     */
    private static String run(Method main, String... asArg)
            throws Exception
        {
        PrintStream           out = System.out;
        PrintStream           err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setErr(System.out);
        try
            {
            main.invoke(null, (Object) asArg);
            }
        finally
            {
            System.setOut(out);
            System.setErr(err);
            }
        return buf.toString();
        }
    }
