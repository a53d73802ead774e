package com.tangosol.coherence.servlet.resin31;

import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

/**
* A simple command line class to install / update a Resin 3.1.x installation.
*/
public class ApplyPatch
        extends com.tangosol.coherence.servlet.resin30.ApplyPatch
    {
    // ----- entry point ----------------------------------------------------

    /**
    * Install the patch into the installation directory given as the only
    * argument.
    */
    public static void main(String[] asArgs)
        {
        // Exactly one argument, the installation directory, is accepted; any other count prints
        // the usage text and changes nothing.
        if (asArgs.length != 1)
            {
            showInstructions();
            return;
            }
        String sPath = asArgs[0];
        if (sPath == null || sPath.length() == 0)
            {
            showInstructions();
            return;
            }
        File fileDir = new File(sPath);
        // A path that exists but is a file is rejected here, before any library lookup.
        if (!fileDir.isDirectory())
            {
            out("The specified path (\"" + sPath + "\")" +
                    " is not a directory.");
            return;
            }

        ApplyPatch install = new ApplyPatch();
        try
            {
            // Any exception from init is reported as a missing installation, and install is never
            // reached.
            install.init(fileDir);
            }
        catch (Exception e)
            {
            err("Unable to find an installation of "
                    + install.getContainerName() + " under \""
                    + fileDir.getAbsolutePath() + "\"");
            return;
            }

        install.install();
        }

    /**
    * Print the usage instructions.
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


    // ----- ApplyPatch methods ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getContainerName()
        {
        return "Caucho Resin 3.1.x";
        }

    /**
    * Extend the WebApp class; all other entries are handled by the
    * superclass.
    */
    protected void processEntry(ApplicationEntry entry, ApplicationReader reader,
                                ApplicationWriter writer)
            throws IOException
        {
        // Only the WebApp class is extended; every other entry keeps the superclass handling.
        if (entry.getName().equals(ENTRY_WEB_APP))
            {
            extendEntry(entry, reader, writer);
            }
        else
            {
            super.processEntry(entry, reader, writer);
            }
        }

    /**
    * Determine that the specified version of Resin is supported by this patch.
    *
    * @param fileJar  the resin.jar file
    *
    * @return false if the version of the library is not supported
    */
    protected boolean checkVersion(File fileJar)
        {
        String sVersion = readManifestAttribute(
                fileJar, "Implementation-Version");

        // A missing Implementation-Version attribute rejects the jar. The prefix includes the
        // trailing dot, so "3.1.9" passes while "3.10.0" and "3.0.24" do not.
        return sVersion != null && sVersion.startsWith("3.1.");
        }


    // ----- constants ------------------------------------------------------

    /**
    * The JarEntry name for WebApp.
    */
    public static final String ENTRY_WEB_APP =
            "com/caucho/server/webapp/WebApp.class";
    }
