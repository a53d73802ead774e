package com.tangosol.coherence.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * Builds stand-in container installs for the ApplyPatch tests and checks a
 * patched library.
 */
public class StandInInstall
    {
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
    public static File create(File dir, String sJar, String sVersion, String... asClass)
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
    public static void assertPatched(File fileJar, String... asClass)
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
    }
