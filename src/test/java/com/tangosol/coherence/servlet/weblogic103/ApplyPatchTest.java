package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.StandInInstall;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the ApplyPatch command on a stand-in install.
 */
public class ApplyPatchTest
    {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The command patches WebLogic's
     * WebAppServletContext in place: they load, are
     * extensible and the generated delegate forwards.
     */
    @Test
    public void testPatch()
            throws Exception
        {
        File     dir     = m_tmp.getRoot();
        String[] asClass = {"weblogic.servlet.internal.WebAppServletContext"};
        File     fileJar = StandInInstall.create(dir, "server/lib/weblogic.jar", null, asClass);
        ApplyPatch.main(new String[] {dir.getPath()});
        StandInInstall.assertPatched(fileJar, asClass);
        }
    }
