package com.tangosol.coherence.servlet;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.util.Base;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

/**
* The data of one session: its ID, times, version and attributes. The model
* travels serialized (ExternalizableLite) with its distributed attributes;
* local attributes stay in the collection's local attribute cache.
*/
public abstract class AbstractHttpSessionModel
        extends Base
        implements HttpSessionModel, ExternalizableLite
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public AbstractHttpSessionModel()
        {
        }

    /**
    * Construct a model for a new session.
    *
    * @param coll     the collection that holds the model
    * @param session  the HttpSession exposed by the model (may be null)
    * @param sId      the session ID
    */
    public AbstractHttpSessionModel(AbstractHttpSessionCollection coll,
            HttpSession session, String sId)
        {
        setCollection(coll);
        long ldtNow = coll.getCurrentTime();
        m_session          = session;
        m_sId              = sId;
        m_ldtCreated       = ldtNow;
        m_ldtLastAccessed  = ldtNow;
        m_cMaxInactiveSecs = coll.getDefaultMaxInactiveInterval();
        m_nVersion         = 1;
        }


    // ----- HttpSessionModel interface -------------------------------------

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
        return m_ldtCreated;
        }

    /**
    * {@inheritDoc}
    */
    public long getLastAccessedTime()
        {
        return m_ldtLastAccessed;
        }

    /**
    * {@inheritDoc}
    */
    public int getMaxInactiveInterval()
        {
        return m_cMaxInactiveSecs;
        }

    /**
    * {@inheritDoc}
    */
    public void setMaxInactiveInterval(int cSecs)
        {
        m_cMaxInactiveSecs = cSecs;
        m_fModified        = true;
        }

    /**
    * {@inheritDoc}
    */
    public synchronized Object getAttribute(String sName)
        {
        AttributeHolder holder = (AttributeHolder)
                getAttributeMap().get(qualifyAttributeName(sName));
        return holder == null ? null : holder.getValue();
        }

    /**
    * {@inheritDoc}
    */
    public synchronized Iterator getAttributeNames()
        {
        List listNames = new ArrayList();
        for (Iterator iter = getAttributeMap().keySet().iterator(); iter.hasNext(); )
            {
            String sName = extractAttributeName((String) iter.next());
            if (sName != null)
                {
                listNames.add(sName);
                }
            }
        return listNames.iterator();
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void setAttribute(String sName, Object oValue)
        {
        if (oValue == null)
            {
            removeAttribute(sName);
            return;
            }

        AbstractHttpSessionCollection coll    = getCollection();
        String                        sKey    = qualifyAttributeName(sName);
        AttributeHolder               holder  = instantiateAttributeHolder(sKey, oValue);
        holder.setLocal(!coll.isAttributeDistributed(this, sName));

        AttributeHolder holderOld = (AttributeHolder) getAttributeMap().put(sKey, holder);
        m_fModified |= !holder.isLocal() || holderOld != null && !holderOld.isLocal();

        holder.onBound(holderOld);
        if (holderOld == null)
            {
            coll.fireAttributeEvent(AbstractHttpSessionCollection.ATTRIBUTE_ADDED, this, holder);
            }
        else
            {
            holderOld.onUnbound(true, false);
            coll.fireAttributeEvent(AbstractHttpSessionCollection.ATTRIBUTE_REPLACED, this, holderOld);
            }
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void removeAttribute(String sName)
        {
        AttributeHolder holder = (AttributeHolder)
                getAttributeMap().remove(qualifyAttributeName(sName));
        if (holder != null)
            {
            m_fModified |= !holder.isLocal();
            holder.onUnbound(false, false);
            getCollection().fireAttributeEvent(
                    AbstractHttpSessionCollection.ATTRIBUTE_REMOVED, this, holder);
            }
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Set the time of the last request that used the session.
    *
    * @param ldt  the time in milliseconds
    */
    public void setLastAccessedTime(long ldt)
        {
        m_ldtLastAccessed = ldt;
        }

    /**
    * Return the time the model was last flushed.
    *
    * @return the time in milliseconds
    */
    public long getLastFlushedTime()
        {
        return m_ldtLastFlushed;
        }

    /**
    * Set the time the model was last flushed.
    *
    * @param ldt  the time in milliseconds
    */
    public void setLastFlushedTime(long ldt)
        {
        m_ldtLastFlushed = ldt;
        }

    /**
    * Return the version of the model; every write raises it.
    *
    * @return the version
    */
    public int getVersion()
        {
        return m_nVersion;
        }

    /**
    * Set the version of the model.
    *
    * @param nVersion  the version
    */
    public void setVersion(int nVersion)
        {
        m_nVersion = nVersion;
        }

    /**
    * Return the number of active requests on this member using the model.
    *
    * @return the reference count
    */
    public int getReferenceCount()
        {
        return m_cRefs;
        }

    /**
    * Set the number of active requests on this member using the model.
    *
    * @param cRefs  the reference count
    */
    protected void setReferenceCount(int cRefs)
        {
        m_cRefs = cRefs;
        }

    /**
    * Determine whether the session has expired at the given time.
    *
    * @param ldtNow  the time in milliseconds
    *
    * @return true if the max inactive interval is not negative and has
    *         passed since the last access
    */
    public boolean isExpiredInternal(long ldtNow)
        {
        int cSecs = m_cMaxInactiveSecs;
        return cSecs >= 0 && m_ldtLastAccessed + cSecs * 1000L < ldtNow;
        }

    /**
    * Return the collection that holds the model.
    *
    * @return the collection
    */
    public AbstractHttpSessionCollection getCollection()
        {
        return m_coll;
        }

    /**
    * Set the collection that holds the model (a model read from a cache is
    * attached to the reading collection).
    *
    * @param coll  the collection
    */
    protected void setCollection(AbstractHttpSessionCollection coll)
        {
        m_coll = coll;
        }

    /**
    * Return the HttpSession exposed by the model.
    *
    * @return the session, or null if none is attached
    */
    public HttpSession getHttpSession()
        {
        return m_session;
        }

    /**
    * Attach the HttpSession exposed by the model.
    *
    * @param session  the session
    */
    protected void setHttpSession(HttpSession session)
        {
        m_session = session;
        }

    /**
    * Determine whether the model is a local session (kept in this member's
    * local cache, not distributed).
    *
    * @return true if the session is local
    */
    public boolean isLocal()
        {
        return m_fLocal;
        }

    /**
    * Set whether the model is a local session.
    *
    * @param fLocal  true if the session is local
    */
    protected void setLocal(boolean fLocal)
        {
        m_fLocal = fLocal;
        }

    /**
    * Return the map of qualified attribute name to AttributeHolder.
    *
    * @return the attribute map
    */
    protected Map getAttributeMap()
        {
        return m_mapAttr;
        }

    /**
    * Return the qualified name of an attribute name, as the collection's
    * AttributeScopeController gives it.
    *
    * @param sName  the attribute name
    *
    * @return the qualified name
    */
    protected String qualifyAttributeName(String sName)
        {
        return getCollection().qualifyAttributeName(sName);
        }

    /**
    * Return the attribute name of a qualified name, as the collection's
    * AttributeScopeController gives it.
    *
    * @param sKey  the qualified name
    *
    * @return the attribute name, or null if the key is not in scope
    */
    protected String extractAttributeName(String sKey)
        {
        AbstractHttpSessionCollection coll = getCollection();
        return coll == null ? sKey : coll.extractAttributeName(sKey);
        }


    // ----- model operations -----------------------------------------------

    /**
    * Create an empty AttributeHolder (to be read from a stream).
    *
    * @return the holder
    */
    protected abstract AttributeHolder instantiateAttributeHolder();

    /**
    * Create an AttributeHolder for an attribute.
    *
    * @param sName   the qualified attribute name
    * @param oValue  the value
    *
    * @return the holder
    */
    protected abstract AttributeHolder instantiateAttributeHolder(String sName,
            Object oValue);

    /**
    * Write the model to its cache if it changed (distributed attributes,
    * max inactive interval, suspect values or locality); otherwise only its
    * times. Local attributes are kept in the local attributes cache.
    */
    protected synchronized void flush()
        {
        AbstractHttpSessionCollection coll      = getCollection();
        CacheDelegator                delegator = coll.getCacheDelegator();
        boolean                       fLocal    = !coll.isSessionDistributed(this);
        boolean                       fMove     = fLocal != isLocal();
        boolean                       fModified = m_fModified || fMove;

        for (Iterator iter = getAttributeMap().values().iterator(); iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            fModified |= !holder.isLocal() && holder.isSuspect();
            }

        m_ldtLastFlushed = coll.getCurrentTime();
        if (!fModified)
            {
            coll.saveLocalAttributes(this);
            delegator.updateModelTimestamp(this);
            return;
            }

        for (Iterator iter = getAttributeMap().values().iterator(); iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            if (!fLocal && !holder.isLocal())
                {
                try
                    {
                    holder.flush();
                    }
                catch (IOException e)
                    {
                    throw ensureRuntimeException(e, "attribute \""
                            + extractAttributeName(holder.getName())
                            + "\" of session \"" + getId() + "\" cannot be serialized");
                    }
                }
            }

        if (fMove)
            {
            // the controller moved the session between local and distributed
            coll.removeModelStorage(this);
            setLocal(fLocal);
            delegator.putModel(this);
            }
        else if (fLocal)
            {
            delegator.putModel(this);
            }
        else
            {
            delegator.optimisticModelUpdate(this);
            }
        m_fModified = false;

        coll.onModelWritten(this);
        coll.saveLocalAttributes(this);
        }

    /**
    * Unbind every attribute (session invalidation): valueUnbound and
    * attributeRemoved for each attribute in this application's scope.
    */
    protected synchronized void unbind()
        {
        AbstractHttpSessionCollection coll = getCollection();
        List listHolders = new ArrayList(getAttributeMap().values());
        getAttributeMap().clear();
        for (Iterator iter = listHolders.iterator(); iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            if (extractAttributeName(holder.getName()) != null)
                {
                holder.onUnbound(false, true);
                coll.fireAttributeEvent(AbstractHttpSessionCollection.ATTRIBUTE_REMOVED,
                        this, holder);
                }
            }
        }

    /**
    * Tell the distributed HttpSessionActivationListener values that the
    * session is about to be passivated (fActivate false) or has just been
    * activated (fActivate true).
    *
    * @param fActivate  true for sessionDidActivate, false for
    *                   sessionWillPassivate
    */
    protected synchronized void notifyActivationListeners(boolean fActivate)
        {
        HttpSession session = getHttpSession();
        if (session == null || isLocal())
            {
            return;
            }
        HttpSessionEvent evt = new HttpSessionEvent(session);
        for (Iterator iter = new ArrayList(getAttributeMap().values()).iterator(); iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            if (holder.isActivationListener() && !holder.isLocal())
                {
                Object oValue = holder.getValue();
                if (oValue instanceof HttpSessionActivationListener)
                    {
                    if (fActivate)
                        {
                        ((HttpSessionActivationListener) oValue).sessionDidActivate(evt);
                        }
                    else
                        {
                        ((HttpSessionActivationListener) oValue).sessionWillPassivate(evt);
                        }
                    }
                }
            }
        }

    /**
    * Determine whether the model was read from a stream and has not yet
    * been activated.
    *
    * @return true if the model was read back and not yet activated
    */
    protected boolean isDeserialized()
        {
        return m_fDeserialized;
        }

    /**
    * Set whether the model was read from a stream and not yet activated.
    *
    * @param fDeserialized  true if read back and not yet activated
    */
    protected void setDeserialized(boolean fDeserialized)
        {
        m_fDeserialized = fDeserialized;
        }

    /**
    * Return a description of the model.
    *
    * @return a description of the model
    */
    protected String getDescription()
        {
        return "Id=" + m_sId
             + "\nCreationTime=" + m_ldtCreated
             + "\nLastAccessedTime=" + m_ldtLastAccessed
             + "\nLastFlushedTime=" + m_ldtLastFlushed
             + "\nMaxInactiveInterval=" + m_cMaxInactiveSecs
             + "\nVersion=" + m_nVersion
             + "\nLocal=" + m_fLocal
             + "\nAttributes=" + m_mapAttr.keySet();
        }


    // ----- ExternalizableLite interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_sId              = in.readUTF();
        m_ldtCreated       = in.readLong();
        m_ldtLastAccessed  = in.readLong();
        m_ldtLastFlushed   = in.readLong();
        m_cMaxInactiveSecs = in.readInt();
        m_nVersion         = in.readInt();

        for (int i = 0, c = in.readInt(); i < c; i++)
            {
            AttributeHolder holder = instantiateAttributeHolder();
            holder.readExternal(in);
            m_mapAttr.put(holder.getName(), holder);
            }
        m_fDeserialized = true;
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeUTF(m_sId);
        out.writeLong(m_ldtCreated);
        out.writeLong(m_ldtLastAccessed);
        out.writeLong(m_ldtLastFlushed);
        out.writeInt(m_cMaxInactiveSecs);
        out.writeInt(m_nVersion);

        // local attributes stay on this member
        List listHolders = new ArrayList();
        for (Iterator iter = m_mapAttr.values().iterator(); iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            if (!holder.isLocal())
                {
                listHolders.add(holder);
                }
            }
        out.writeInt(listHolders.size());
        for (Iterator iter = listHolders.iterator(); iter.hasNext(); )
            {
            ((AttributeHolder) iter.next()).writeExternal(out);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * The session ID.
    */
    private String m_sId;

    /**
    * The creation time.
    */
    private long m_ldtCreated;

    /**
    * The time of the last request that used the session.
    */
    private long m_ldtLastAccessed;

    /**
    * The time of the last flush.
    */
    private long m_ldtLastFlushed;

    /**
    * The max inactive interval in seconds.
    */
    private int m_cMaxInactiveSecs;

    /**
    * The version; every write raises it.
    */
    private int m_nVersion;

    /**
    * Qualified attribute name to AttributeHolder (distributed and local).
    */
    private Map m_mapAttr = new HashMap();

    /**
    * The collection that holds the model.
    */
    private transient AbstractHttpSessionCollection m_coll;

    /**
    * The HttpSession exposed by the model.
    */
    private transient HttpSession m_session;

    /**
    * The number of active requests on this member using the model.
    */
    private transient int m_cRefs;

    /**
    * True if the session is local.
    */
    private transient boolean m_fLocal;

    /**
    * True if the model changed since it was last written.
    */
    private transient boolean m_fModified;

    /**
    * True if the model was read from a stream and not yet activated.
    */
    private transient boolean m_fDeserialized;
    }
