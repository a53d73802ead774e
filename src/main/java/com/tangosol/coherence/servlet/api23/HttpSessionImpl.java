package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollectionConfiguration;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.IteratorEnumerator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

/**
* The HttpSession that the application gets, for 2.3 of the Java Servlet
* specification: a view of one request onto the session's model in the
* collection.
*/
public class HttpSessionImpl
        extends Base
        implements javax.servlet.http.HttpSession
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Create a new session in the collection.
    *
    * @param helper  the SessionHelper that owns this session
    * @param coll    the HttpSessionCollection for the session
    */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection coll)
        {
        m_helper = helper;
        m_coll   = coll;
        m_fNew   = true;

        HttpSessionModel model = coll.create(this);
        m_model = model;
        m_sId   = model.getId();
        }

    /**
    * Construct the HttpSession of an existing session of the collection.
    *
    * @param helper  the SessionHelper that owns this session
    * @param coll    the HttpSessionCollection for the session
    * @param sId     the existing session's ID
    */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection coll, String sId)
        {
        m_helper = helper;
        m_coll   = coll;
        m_sId    = sId;

        // activated first (if this thread entered it), so the model is the
        // one this member holds
        coll.activate(sId, this);
        m_model = coll.get(sId);
        }


    // ----- HttpSession interface ------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getId()
        {
        return m_sId;
        }

    /**
    * {@inheritDoc}
    */
    public long getCreationTime()
        {
        return m_model.getCreationTime();
        }

    /**
    * {@inheritDoc}
    */
    public long getLastAccessedTime()
        {
        return m_model.getLastAccessedTime();
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext getServletContext()
        {
        return m_helper.getWrappedServletContext();
        }

    /**
    * {@inheritDoc}
    */
    public void setMaxInactiveInterval(int cSecs)
        {
        m_model.setMaxInactiveInterval(cSecs);
        }

    /**
    * {@inheritDoc}
    */
    public int getMaxInactiveInterval()
        {
        return m_model.getMaxInactiveInterval();
        }

    /**
    * {@inheritDoc}
    */
    public HttpSessionContext getSessionContext()
        {
        return new HttpSessionContextImpl(m_helper,
                ((HttpSessionCollectionConfiguration) m_coll).isStrict());
        }

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        return m_model.getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Object getValue(String sName)
        {
        return getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        return new IteratorEnumerator(m_model.getAttributeNames());
        }

    /**
    * {@inheritDoc}
    */
    public String[] getValueNames()
        {
        List list = new ArrayList();
        for (Iterator iter = m_model.getAttributeNames(); iter.hasNext(); )
            {
            list.add(iter.next());
            }
        return (String[]) list.toArray(new String[list.size()]);
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        m_model.setAttribute(sName, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public void putValue(String sName, Object oValue)
        {
        setAttribute(sName, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        m_model.removeAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public void removeValue(String sName)
        {
        removeAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public void invalidate()
        {
        m_fInvalidated = true;
        m_coll.destroy(m_sId);
        }

    /**
    * {@inheritDoc}
    */
    public boolean isNew()
        {
        return m_fNew;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Determine whether this session has been invalidated through this
    * object.
    *
    * @return true once invalidate has been called
    */
    protected boolean isInvalidated()
        {
        return m_fInvalidated;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper that owns this session.
    */
    private final SessionHelper m_helper;

    /**
    * The collection holding the session.
    */
    private final HttpSessionCollection m_coll;

    /**
    * The session ID.
    */
    private final String m_sId;

    /**
    * The session's model.
    */
    private final HttpSessionModel m_model;

    /**
    * True if the request of this object created the session.
    */
    private boolean m_fNew;

    /**
    * True once the session has been invalidated through this object.
    */
    private boolean m_fInvalidated;
    }
