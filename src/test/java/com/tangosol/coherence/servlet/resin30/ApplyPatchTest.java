package com.tangosol.coherence.servlet.resin30;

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
     * The command patches Resin 3.0.x's Application
     * and ServletContextImpl in place: they load, are
     * extensible and the generated delegate forwards.
     */
    @Test
    public void testPatch()
            throws Exception
        {
        File     dir     = m_tmp.getRoot();
        String[] asClass = {"com.caucho.server.webapp.Application",
                            "com.caucho.server.webapp.ServletContextImpl"};
        File     fileJar = StandInInstall.create(dir, "lib/resin.jar", "3.0.19", asClass);
        ApplyPatch.main(new String[] {dir.getPath()});
        StandInInstall.assertPatched(fileJar, asClass);
        }
    }
