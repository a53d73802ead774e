package com.tangosol.coherence.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * Tests the error paths of the four ApplyPatch commands.
 */
public class ApplyPatchErrorsTest
    {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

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
        StandInInstall.create(dir30, "lib/resin.jar", "3.0.19");
        StandInInstall.create(dir31, "lib/resin.jar", "3.1.0");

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
