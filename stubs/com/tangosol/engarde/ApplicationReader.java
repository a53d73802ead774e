/*
* Stand-in for the jar reader/writer's reader (com.tangosol.engarde):
* a small working replacement over java.util.jar, written from the project's
* callers.
*/
package com.tangosol.engarde;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
* Reads the entries of a jar file, in their stored order.
*/
public class ApplicationReader
    {
    /**
    * Open the given jar file.
    *
    * @param file  the jar file
    */
    public ApplicationReader(File file)
            throws IOException
        {
        m_jar = new JarFile(file);
        }

    /**
    * @return an Enumeration of the ApplicationEntry objects of the jar
    */
    public Enumeration entries()
        {
        List list = new ArrayList();
        for (Enumeration enmr = m_jar.entries(); enmr.hasMoreElements(); )
            {
            list.add(new ApplicationEntry(((ZipEntry) enmr.nextElement()).getName()));
            }
        return Collections.enumeration(list);
        }

    /**
    * Find an entry by name.
    *
    * @param sName  the entry name
    *
    * @return the entry, or null if the jar has none of that name
    */
    public ApplicationEntry getEntry(String sName)
        {
        return m_jar.getEntry(sName) == null ? null : new ApplicationEntry(sName);
        }

    /**
    * Open the content of an entry; every call reads it from its start.
    *
    * @param entry  the entry
    *
    * @return a stream of the entry's bytes
    */
    public InputStream getInputStream(ApplicationEntry entry)
            throws IOException
        {
        return m_jar.getInputStream(m_jar.getEntry(entry.getName()));
        }

    /**
    * Close the jar file.
    */
    public void close()
            throws IOException
        {
        m_jar.close();
        }

    /**
    * The jar being read.
    */
    private JarFile m_jar;
    }
