package com.tangosol.coherence.servlet.oracle1012;

import com.tangosol.coherence.servlet.WebPluginInstaller;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

/**
 * The ApplyPatch class provides a command line utility that patches the
 * HttpApplication class in the library of an Oracle OC4J installation.
 *
 */
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    /**
     * Command line entry point.
     *
     * @param asArgs  command line arguments
     */
    public static void main(String[] asArgs)
        {
        // show the instructions if the wrong number of arguments are specified
        if (asArgs.length != 1)
            {
            // Exactly one argument, the install directory, is accepted. Any other count only
            // prints usage.
            showInstructions();
            return;
            }

        // arg[0] is the Oracle installation directory; a valid directory is
        // expected
        String sPath = asArgs[0];
        // An empty path prints usage instead of the not-a-directory message.
        if (sPath == null || sPath.length() == 0)
            {
            showInstructions();
            return;
            }
        File fileDir = new File(sPath);
        if (!fileDir.isDirectory())
            {
            out("The specified path (\"" + sPath
                + "\") is not a directory.");
            return;
            }

        ApplyPatch patch = new ApplyPatch();
        try
            {
            // init throws when oc4j.jar is not found in any location it searches. Any exception
            // here is reported as a missing installation, and nothing is patched.
            patch.init(fileDir);
            }
        catch (Exception e)
            {
            err("Unable to find an installation of " + patch.getContainerName() 
                + " under \"" + fileDir.getAbsolutePath() + "\"");
            return;
            }

        // install the plugin
        patch.install();
        }


    /**
     * Display usage instructions.
     */
    public static void showInstructions()
        {
        out();
        out("Usage instructions:");
        out();
        out("    java " + ApplyPatch.class.getName() + " <install dir>");
        out();
        out("(Where <install dir> is an Oracle OC4J installation directory)");
        out();
        }


    // ----- WebPluginInstaller interface -----------------------------------
    
    /**
     * Configure the installer for an Oracle OC4J installation based in the
     * specified directory.
     *
     * @param fileDir  the Oracle OC4J installation directory
     */
    public void init(File fileDir)
        {
        // determine what necessary files to work with
        String sName = getLibraryName();
        
        // check for this library in the OC4J "j2ee/home" folder
        File fileJar = new File(new File(fileDir, "j2ee/home"), 
                sName);
        // The search order is <dir>/j2ee/home, then <dir>/home, then <dir> itself, and the first
        // regular file wins. For example, /opt/x finds /opt/x/j2ee/home/oc4j.jar first.
        if (!(fileJar.exists() && fileJar.isFile()))
            {
            // try the OC4J "home" folder
            fileJar = new File(new File(fileDir, "home"), sName);
            if (!(fileJar.exists() && fileJar.isFile()))
                {
                // try the passed in folder
                fileJar = new File(fileDir, sName);
                if (!(fileJar.exists() && fileJar.isFile()))
                    {
                    // didn't find the library file so raise an exception
                    throw new IllegalArgumentException();
                    }
                }
            }
        // Set only after a match, so a failed search leaves the library unchanged.
        setLibrary(fileJar);
        }

    /**
     * Return the name of the Servlet container that this plugin installer pertains to.
     *
     * @return the name of the Servlet container that this plugin installer pertains to
     */
    public String getContainerName()
        {
        return "Oracle OC4J";
        }
     
    /**
     * Return the name of the library file that requires patching.
     *
     * @return the name of the library file that requires patching
     */
     public String getLibraryName()
         {
         return "oc4j.jar";
         }   
        

    /**
    * Process an entry in the configured library file.
    *
    * @param entry   the ApplicatonEntry to process
    * @param reader  the ApplicationReader to use
    * @param writer  the ApplicationWriter that may receive modification data
    */
    protected void processEntry(ApplicationEntry entry, ApplicationReader reader,
                                ApplicationWriter writer)
            throws IOException
        {
        String sName = entry.getName();
        
        // Only the HttpApplication class is changed. It is extended and then given a delegate
        // entry, in that order. Every other entry is copied unchanged.
        if (sName.equals(ENTRY_CONTEXT))
            {
            extendEntry(entry, reader, writer);
            createDelegateEntry(entry, reader, writer);
            }
        else
            {
            copyEntry(entry, reader, writer);
            }
        }


    // ----- constants ------------------------------------------------------

    /**
     * The name of the Oracle HttpApplication class.
     */
    public static final String ENTRY_CONTEXT = 
            "com/evermind/server/http/HttpApplication.class";
    }
