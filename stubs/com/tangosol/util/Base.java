/*
* Stand-in for the cluster library's Base: a small working replacement written
* from this project's callers.
*/
package com.tangosol.util;

import java.util.Arrays;

/**
* Static helpers (assertions, output, text indenting, exceptions, time) that
* many project classes inherit.
*/
public class Base
    {
    // ----- assertions -----------------------------------------------------

    /**
    * Fail with an IllegalStateException if the condition is false.
    *
    * @param f  the condition that must hold
    */
    public static void azzert(boolean f)
        {
        azzert(f, null);
        }

    /**
    * Fail with an IllegalStateException carrying the message if the condition
    * is false.
    *
    * @param f     the condition that must hold
    * @param sMsg  the message, or null
    */
    public static void azzert(boolean f, String sMsg)
        {
        if (!f)
            {
            azzertFailed(sMsg);
            }
        }

    /**
    * Throw an IllegalStateException for a failed assertion.
    *
    * @param sMsg  the message, or null
    */
    public static void azzertFailed(String sMsg)
        {
        throw new IllegalStateException(sMsg == null
                ? "Assertion failed" : "Assertion failed: " + sMsg);
        }


    // ----- output ---------------------------------------------------------

    /**
    * Print an empty line to System.out.
    */
    public static void out()
        {
        System.out.println();
        }

    /**
    * Print a line to System.out.
    *
    * @param s  the text
    */
    public static void out(String s)
        {
        System.out.println(s);
        }

    /**
    * Print a line to System.err.
    *
    * @param s  the text
    */
    public static void err(String s)
        {
        System.err.println(s);
        }


    // ----- text -----------------------------------------------------------

    /**
    * Prefix every line of the text with the indent.
    *
    * @param s        the text
    * @param sIndent  the indent
    *
    * @return the indented text
    */
    public static String indentString(String s, String sIndent)
        {
        return indentString(s, sIndent, true);
        }

    /**
    * Prefix every line of the text with the indent, the first line only if
    * asked.
    *
    * @param s           the text
    * @param sIndent     the indent
    * @param fFirstLine  true to indent the first line too
    *
    * @return the indented text
    */
    public static String indentString(String s, String sIndent, boolean fFirstLine)
        {
        String[]     asLine = s.split("\n", -1);
        StringBuilder sb    = new StringBuilder();
        for (int i = 0; i < asLine.length; i++)
            {
            if (i > 0)
                {
                sb.append('\n');
                }
            if (i > 0 || fFirstLine)
                {
                sb.append(sIndent);
                }
            sb.append(asLine[i]);
            }
        return sb.toString();
        }


    // ----- exceptions -----------------------------------------------------

    /**
    * Return the exception as a RuntimeException: as is if it is one, else
    * wrapped.
    *
    * @param e  the exception
    *
    * @return a RuntimeException
    */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException
                ? (RuntimeException) e : new WrapperException(e);
        }

    /**
    * Return the exception as a RuntimeException: as is if it is one, else
    * wrapped with the message.
    *
    * @param e     the exception
    * @param sMsg  the message for the wrapper
    *
    * @return a RuntimeException
    */
    public static RuntimeException ensureRuntimeException(Throwable e, String sMsg)
        {
        return e instanceof RuntimeException
                ? (RuntimeException) e : new WrapperException(e, sMsg);
        }


    // ----- misc -----------------------------------------------------------

    /**
    * Return the current time in milliseconds, never less than a time
    * returned before.
    *
    * @return the time in milliseconds
    */
    public static synchronized long getSafeTimeMillis()
        {
        long ldtNow = System.currentTimeMillis();
        if (ldtNow > s_ldtLast)
            {
            s_ldtLast = ldtNow;
            }
        return s_ldtLast;
        }

    /**
    * Compare two objects, either of which may be null; arrays are compared
    * by content.
    *
    * @param o1  the first object
    * @param o2  the second object
    *
    * @return true if they are equal
    */
    public static boolean equals(Object o1, Object o2)
        {
        return Arrays.deepEquals(new Object[] {o1}, new Object[] {o2});
        }


    // ----- data members ---------------------------------------------------

    /**
    * The last time returned by getSafeTimeMillis.
    */
    private static long s_ldtLast;
    }
