/*
 * Patches a WebLogic library jar from the command line. main accepts exactly one argument, which
 * must be an existing directory. It builds an installer and calls init, which looks for
 * weblogic.jar and records it with setLibrary. If init throws anything, main prints an error
 * naming the container and stops; otherwise it runs the inherited install step. processEntry
 * handles one jar entry at a time: it extends the WebAppServletContext class entry and adds a
 * delegate entry for it, and copies every other entry as it is.
 */
package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.WebPluginInstaller;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

/**
* A simple command line class to install / update a WebLogic installation.
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    // ----- entry point ----------------------------------------------------

    /**
    * Install the patch into the installation directory given as the only
    * argument.
    */
    public static void main(String[] asArgs)
        {
        // Zero arguments, or two or more, print the usage text and leave the installation
        // untouched.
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
        // A missing path or a plain file is reported through out rather than err, and nothing is
        // installed.
        if (!fileDir.isDirectory())
            {
            out("The specified path (\"" + sPath + "\")" +
                    " is not a directory.");
            return;
            }

        ApplyPatch install = new ApplyPatch();
        // init throws IllegalArgumentException when none of its candidate locations holds the jar,
        // so install only runs once a library has been set.
        try
            {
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
        out("(Where <install dir> is an Oracle WebLogic installation directory)");
        out();
        }


    // ----- WebPluginInstaller methods -------------------------------------

    /**
    * Locate the library under "server/lib", "lib" or the installation
    * directory itself.
    */
    public void init(File fileDir)
        {
        String sName = getLibraryName();
        // The first match wins: if both server/lib/weblogic.jar and lib/weblogic.jar exist, the
        // one under server/lib is used.
        File fileJar = new File(new File(fileDir, "server/lib"), sName);
        // The isFile check skips a directory that happens to be named weblogic.jar.
        if (!fileJar.exists() || !fileJar.isFile())
            {
            fileJar = new File(new File(fileDir, "lib"), sName);
            if (!fileJar.exists() || !fileJar.isFile())
                {
                fileJar = new File(fileDir, sName);
                if (!fileJar.exists() || !fileJar.isFile())
                    {
                    throw new IllegalArgumentException();
                    }
                }
            }

        setLibrary(fileJar);
        }

    /**
    * {@inheritDoc}
    */
    public String getContainerName()
        {
        return "Oracle WebLogic";
        }

    /**
    * {@inheritDoc}
    */
    public String getLibraryName()
        {
        return "weblogic.jar";
        }

    /**
    * Extend WebAppServletContext and create its delegate class; copy all
    * other entries.
    */
    protected void processEntry(ApplicationEntry entry, ApplicationReader reader,
            ApplicationWriter writer)
            throws IOException
        {
        // The name comparison is exact and case-sensitive, using the jar's slash-separated entry
        // path.
        if (entry.getName().equals(ENTRY_CONTEXT))
            {
            extendEntry(entry, reader, writer);
            // Both the extended class and the new delegate entry are written from this single
            // matched entry.
            createDelegateEntry(entry, reader, writer);
            }
        else
            {
            copyEntry(entry, reader, writer);
            }
        }


    // ----- constants ------------------------------------------------------

    /**
    * The JarEntry name for WebAppServletContext.
    */
    public static final String ENTRY_CONTEXT =
            "weblogic/servlet/internal/WebAppServletContext.class";
    }
