package com.tangosol.coherence.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import org.mortbay.jetty.servlet.Context;

import static org.junit.Assert.assertEquals;

/**
* The container factories named by coherence-factory-class run an
* application in Jetty.
*/
public class SessionHelperManagerTest
        extends AbstractJettyTest
    {
    /**
    * Each named factory is used; its helper creates the session and finds
    * it again by its (container specific) cookie; jetty42 hands out its
    * own sessions; oracle1013's, with URL encoding off, adds no ID to URLs.
    */
    @Test
    public void testContainerFactories()
            throws Exception
        {
        String[]  asPkg = {"orion20", "oracle1013", "websphere60", "jetty42"};
        Context[] actx  = new Context[asPkg.length];
        for (int i = 0; i < asPkg.length; i++)
            {
            actx[i] = addCounter("/" + asPkg[i], "coherence-factory-class",
                    "com.tangosol.coherence.servlet." + asPkg[i] + ".DefaultFactory");
            }
        actx[1].getInitParams().put("coherence-session-urlencode-enabled", "false");
        actx[3].setClassLoader(new Jetty5Loader());
        start();

        for (int i = 0; i < asPkg.length; i++)
            {
            String sPkg = asPkg[i];
            m_sCookie = null;
            String[] as  = get("/" + sPkg + "/count");
            String   sId = as[1];
            assertEquals(sPkg, "JSESSIONID=" + (sPkg.equals("websphere60") ? "0000" : "") + sId, m_sCookie);
            assertEquals(sPkg, !sPkg.equals("oracle1013"), as[3].contains(";jsessionid="));
            String[] as2 = get("/" + sPkg + "/count");
            assertEquals(sPkg, "2 " + sId, as2[0] + " " + as2[1]);
            assertEquals("com.tangosol.coherence.servlet." + sPkg + ".DefaultFactory",
                    SessionHelperManager.ensureSessionHelper(actx[i].getServletContext()).getFactory().getClass().getName());
            if (sPkg.equals("jetty42"))
                {
                assertEquals("com.tangosol.coherence.servlet.jetty42.HttpSessionImpl", as[6]);
                }
            }
        }


    // ----- inner class: Jetty5Loader --------------------------------------

    /**
    * The class loader of the jetty42 application: it holds the Jetty 4.2/5
    * session API (whose sealed package Jetty 6 also uses) and the jetty42
    * classes, the rest comes from the test's loader.
    */
    public static class Jetty5Loader
            extends ClassLoader
        {
        public Jetty5Loader()
            {
            super(Jetty5Loader.class.getClassLoader());
            }

        protected synchronized Class loadClass(String sName, boolean fResolve)
                throws ClassNotFoundException
            {
            if (!sName.startsWith("com.tangosol.coherence.servlet.jetty42.")
                    && !sName.startsWith("org.mortbay.jetty.servlet.SessionManager"))
                {
                return super.loadClass(sName, fResolve);
                }

            Class clz = findLoadedClass(sName);
            if (clz == null)
                {
                try
                    {
                    InputStream           in  = getParent().getResourceAsStream(sName.replace('.', '/') + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b = in.read(); b >= 0; b = in.read())
                        {
                        out.write(b);
                        }
                    clz = defineClass(sName, out.toByteArray(), 0, out.size());
                    }
                catch (IOException e)
                    {
                    throw new ClassNotFoundException(sName, e);
                    }
                }
            return clz;
            }
        }
    }
