package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.LiteMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.KeyAssociatedFilter;
import com.tangosol.util.processor.ConditionalRemove;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
* Represents the data of an HTTP session with externalized attributes.
*/
public class SplitHttpSessionModel
        extends TraditionalHttpSessionModel
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    * <p>
    * Note: must have a public constructor with no args if
    * ExternalizableLite interface is specified
    */
    public SplitHttpSessionModel()
        {
        }

    /**
    * Create an instance of the SplitHttpSessionModel class.
    *
    * @param coll       the collection that backs this model object
    * @param session    the HttpSession exposed by the model object
    * @param sId        the ID of the HttpSessionModel having the desired attribute
    */
    public SplitHttpSessionModel(SplitHttpSessionCollection coll,
            HttpSession session, String sId)
        {
        super(coll, session, sId);
        }


    // ----- Object methods --------------------------------------------

    public String toString()
        {
        return "SplitHttpSessionModel\n" + indentString(getDescription(), "  ");
        }


    // ----- AbstractHttpSessionModel methods -------------------------------

    /*
    * Unbind all attributes from the session modelled by this model object.
    */
    protected void unbind()
        {
        // The finally block removes the external attributes even if super.unbind() throws.
        // Otherwise an unbound session could leave its split values in the external cache.
        try
            {
            super.unbind();
            }
        finally
            {
            // This also discards any queued external writes, so a later flush cannot re-create
            // entries for this session.
            removeExternalAttributes();
            }
        }

    /**
    * Flush modifications of attributes that have been made locally to any
    * backing storage.
    */
    protected void flush()
        {
        try
            {
            // This runs first so that values queued by setExternalBinary during it are included in
            // the batch. If it throws, nothing queued is written here.
            super.flush();
            flushExternalAttributes();
            }
        catch (ConcurrentModificationException e)
            {
            // the cache may have been cleared for the session,
            // ensure that the external attributes for the session are also
            // cleared, since the session was entirely destroyed
            if (!getSplitHttpSessionCollection().getClusterCache().containsKey(getId()))
                {
                removeExternalAttributes();
                }
            throw e;
            }
        }

    /**
    * {@inheritDoc}
    */
    protected void setCollection(AbstractHttpSessionCollection coll)
        {
        // A null collection leaves the threshold as it was. Until a collection is supplied, the
        // threshold is zero.
        if (coll != null)
            {
            m_cbSplit = ((SplitHttpSessionCollection) coll).
                    getMinExternalAttributeSize();
            }
        super.setCollection(coll);
        }


    // ----- Split methods --------------------------------------------------

    /**
    * Return the HttpSessionCollection that created this model object.
    *
    * @return the SplitHttpSessionCollection that created this model object
    */
    protected SplitHttpSessionCollection getSplitHttpSessionCollection()
        {
        return (SplitHttpSessionCollection) getCollection();
        }

    /**
    * Removes all external attributes for this session.
    */
    protected void removeExternalAttributes()
        {
        // Pending writes are dropped before the bulk remove, so a later flush cannot put back
        // entries for this session.
        m_ExternalBinaryAttributes.clear();
        String sId = getId();
        // This selects every external entry whose key's primary key equals this session id and
        // removes it unconditionally. Because the filter is key-associated with sId, the query
        // runs only on the member that owns sId.
        getSplitHttpSessionCollection().getExternalAttributeCache().invokeAll(
            new KeyAssociatedFilter(new EqualsFilter(
            SESSION_ID_EXTRACTOR, sId), sId), new ConditionalRemove(AlwaysFilter.INSTANCE));
        }

    /**
    * Persist externalized Binary attribute modifications.
    */
    private void flushExternalAttributes()
        {
        if (!m_ExternalBinaryAttributes.isEmpty())
            {
            try
                {
                // All queued values for the session are written in one batch.
                getSplitHttpSessionCollection().getExternalAttributeCache().putAll(
                        m_ExternalBinaryAttributes);
                }
            finally
                {
                // The queue is cleared even when putAll fails. A failed batch is dropped, not
                // retried on the next flush.
                m_ExternalBinaryAttributes.clear();
                }
            }
        }

    /**
    * Set the binary value of an externalized attribute.
    *
    * @param oKey       the key
    * @param binValue   the new value
    */
    protected void setExternalBinary(Object oKey, Binary binValue)
        {
        // Note: the value is placed in a map and will get flushed out
        // later (when flush is called)
        m_ExternalBinaryAttributes.put(oKey, binValue);
        }

    /**
    * Remove the externalized value associated with an attribute.
    *
    * @param oKey  the attribute holder key
    */
    protected void removeExternalAttribute(Object oKey)
        {
        // Remove any pending external attribute modification
        m_ExternalBinaryAttributes.remove(oKey);
        // Unlike writes, a removal is sent to the cache right away. Clearing the queued value
        // first keeps a later flush from re-creating the entry.
        AbstractHttpSessionCollection.removeBlind(getExternalCache(), oKey);
        }

    /**
    * Returns the minimum attribute size that triggered externalization.
    * <p>
    * Note that this is just the point at which externalization is
    * considered; not necessarily large enough for externalization to
    * occur. This value is usually copied from the
    * SplitHttpSessionCollection into the SplitHttpSessionModel at creation
    * and replacement time to allow for reconfiguration.
    *
    * @return the number of bytes
    */
    public int getMinExternalAttributeSize()
        {
        // The value is copied from the collection in setCollection. It stays zero until a non-null
        // collection is set.
        return m_cbSplit;
        }

    /**
    * Return the cache used for storing externalized attribute values.
    *
    * @return the external cache
    */
    protected NamedCache getExternalCache()
        {
        return getSplitHttpSessionCollection().getExternalAttributeCache();
        }

    /**
    * Update the keys for all external attributes based on the new session id.
    *
    * @param id  the new session identifier
    */
    protected void remapExternalAttributes(String id)
        {
        // Each external value moves from its old key to a key built from the new id. Internal
        // attributes are left alone.
        NamedCache cacheExternal = getSplitHttpSessionCollection().getExternalAttributeCache();
        SplittableHolder holder;
        Iterator iter;
        Object oKey;
        Object oKeyNew;
        Binary binValue;

        iter  = getAttributeMap().values().iterator();
        while (iter.hasNext())
            {
            holder = (SplittableHolder) iter.next();

            if (holder.isExternal())
                {
                oKey = holder.getExternalKey();
                // The value is read through the old key, so this read must come before the remove
                // below and before assignExternalKey replaces the key.
                binValue = holder.getExternalBinary();
                cacheExternal.remove(oKey);
                // The holder's key changes here. Later getExternalKey calls use the new id.
                oKeyNew = holder.assignExternalKey(id);
                cacheExternal.put(oKeyNew, binValue);
                }
            }
        }


    // ----- AbstractHttpSessionModel methods -------------------------------

    /*
    * Create a new AttributeHolder to hold information about an attribute.
    *
    * @return a default AttributeHolder
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        // SplittableHolder is used so that large attribute values can be kept in the external
        // cache.
        return new SplittableHolder(this);
        }

    /*
    * Create a new AttributeHolder to hold information about an attribute.
    *
    * @param sName  the name of the attribute
    * @param oValue the value of the attribute
    *
    * @return a new AttributeHolder
    */
    protected AttributeHolder instantiateAttributeHolder(String sName,
            Object oValue)
        {
        return new SplittableHolder(sName, oValue, this);
        }


    // ----- data members ---------------------------------------------------

    /**
    * A ValueExtractor used by invokeAll() to obtain the values of the
    * getPrimaryKey property of the keys.
    *
    * @see #removeExternalAttributes
    *
    */
    protected  static ValueExtractor SESSION_ID_EXTRACTOR =
            new KeyExtractor("getPrimaryKey");

    /**
    * Storage for the minimum size of an attribute to externalize.
    */
    private transient int m_cbSplit;

    /**
    * Storage for the external binary attribute values for this session
    * keyed by the holder key.
    * <p>
    * Note: This map is used to batch up changes from flush events.
    *
    * @see #getAttributeMap()
    */
    private transient Map m_ExternalBinaryAttributes = new LiteMap();
    }
