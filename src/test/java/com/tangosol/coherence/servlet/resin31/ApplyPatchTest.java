package com.tangosol.coherence.servlet.resin31;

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
     * The command patches Resin 3.1.x's Application
     * and WebApp in place: they load, are
     * extensible and the generated delegate forwards.
     */
    @Test
    public void testPatch()
            throws Exception
        {
        File     dir     = m_tmp.getRoot();
        String[] asClass = {"com.caucho.server.webapp.Application",
                            "com.caucho.server.webapp.WebApp"};
        File     fileJar = StandInInstall.create(dir, "lib/resin.jar", "3.1.9", asClass);
        ApplyPatch.main(new String[] {dir.getPath()});
        StandInInstall.assertPatched(fileJar, asClass);
        }
    }
