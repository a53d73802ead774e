/*
* Stand-in for the jar reader/writer's writer (com.tangosol.engarde):
* a small working replacement over java.util.jar, written from the project's
* callers.
*/
package com.tangosol.engarde;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
* Writes entries, in the order given, into a new jar file.
*/
public class ApplicationWriter
    {
    /**
    * Create (or overwrite) the given jar file.
    *
    * @param file  the jar file to write
    */
    public ApplicationWriter(File file)
            throws IOException
        {
        m_out = new JarOutputStream(new FileOutputStream(file));
        }

    /**
    * Create a new entry to be written.
    *
    * @param sName  the entry name
    *
    * @return the new entry
    */
    public ApplicationEntry createEntry(String sName)
        {
        return new ApplicationEntry(sName);
        }

    /**
    * Write an entry with the given content.
    *
    * @param entry    the entry (created here or read from an ApplicationReader)
    * @param abEntry  the entry content
    */
    public void writeEntry(ApplicationEntry entry, byte[] abEntry)
            throws IOException
        {
        m_out.putNextEntry(new ZipEntry(entry.getName()));
        m_out.write(abEntry);
        m_out.closeEntry();
        }

    /**
    * Finish and close the jar file.
    */
    public void close()
            throws IOException
        {
        m_out.close();
        }

    /**
    * The jar being written.
    */
    private JarOutputStream m_out;
    }
