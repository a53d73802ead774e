/*
* Stand-in for the cluster library's class helper (com.tangosol.util): a small
* working replacement, written from the project's callers.
*/
package com.tangosol.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* Helpers for class names and reflective calls.
*/
public class ClassHelper
    {
    // ----- class names ----------------------------------------------------

    /**
    * Return the class name without its package.
    *
    * @param sClass  a class name, e.g. "a.b.C"
    *
    * @return the simple name, e.g. "C"
    */
    public static String getSimpleName(String sClass)
        {
        return sClass.substring(sClass.lastIndexOf('.') + 1);
        }

    /**
    * Return the package of a class name, with its trailing dot.
    *
    * @param sClass  a class name, e.g. "a.b.C"
    *
    * @return the package prefix, e.g. "a.b.", or "" for the default package
    */
    public static String getPackageName(String sClass)
        {
        return sClass.substring(0, sClass.lastIndexOf('.') + 1);
        }

    // ----- reflection -----------------------------------------------------

    /**
    * Call a method of an object by name, whatever the method's access; the
    * first method of the class (then its superclasses) with that name whose
    * parameters take the arguments is called.
    *
    * @param obj      the object
    * @param sName    the method name
    * @param aoParam  the arguments (VOID for none)
    *
    * @return the method's result
    */
    public static Object invoke(Object obj, String sName, Object[] aoParam)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
        for (Class clz = obj.getClass(); clz != null; clz = clz.getSuperclass())
            {
            Method[] aMethod = clz.getDeclaredMethods();
            for (int i = 0; i < aMethod.length; i++)
                {
                Method method = aMethod[i];
                if (method.getName().equals(sName)
                    && isApplicable(method.getParameterTypes(), aoParam))
                    {
                    method.setAccessible(true);
                    return method.invoke(obj, aoParam);
                    }
                }
            }
        throw new NoSuchMethodException(obj.getClass().getName() + '.' + sName);
        }

    /**
    * Check that arguments fit parameter types: the same count, and each
    * non-null argument of a reference parameter an instance of its type.
    *
    * @param aclzParam  the parameter types
    * @param aoParam    the arguments
    *
    * @return true if the arguments fit
    */
    private static boolean isApplicable(Class[] aclzParam, Object[] aoParam)
        {
        if (aclzParam.length != aoParam.length)
            {
            return false;
            }
        for (int i = 0; i < aclzParam.length; i++)
            {
            Class clz = aclzParam[i];
            if (!clz.isPrimitive() && aoParam[i] != null && !clz.isInstance(aoParam[i]))
                {
                return false;
                }
            }
        return true;
        }

    // ----- constants ------------------------------------------------------

    /**
    * An empty argument array, for calls with no arguments.
    */
    public static final Object[] VOID = new Object[0];
    }
