package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
* A session collection whose attributes larger than the overflow threshold
* are kept in the overflow cache, apart from their session model.
*/
public class SplitHttpSessionCollection
        extends TraditionalHttpSessionCollection
        implements SplitSessionCollectionConfiguration
    {
    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "SplitHttpSessionCollection\n" + indentString(getDescription(), "  ");
        }


    // ----- AbstractHttpSessionCollection methods --------------------------

    /**
    * Configure the collection; the overflow threshold comes from
    * coherence-session-overflow-threshold (default 1024 bytes).
    *
    * @param ctx       the (original) servlet context
    * @param sAppName  the application name
    */
    public void configure(ServletContext ctx, String sAppName)
        {
        super.configure(ctx, sAppName);
        m_cbThreshold   = SessionHelper.getIntParameter(ctx, "coherence-session-overflow-threshold", 1024);
        m_cacheExternal = CacheFactory.getCache(getOverflowCacheName());
        }

    /**
    * {@inheritDoc}
    */
    public String getDescription()
        {
        return super.getDescription()
             + "\nOverflowThreshold=" + m_cbThreshold
             + "\nOverflowCacheName=" + getOverflowCacheName();
        }

    /**
    * {@inheritDoc}
    */
    public String checkCompatible(ValidatingConfiguration other)
        {
        String sMsg = super.checkCompatible(other);
        if (sMsg == null)
            {
            SplitSessionCollectionConfiguration that = (SplitSessionCollectionConfiguration) other;
            sMsg = checkOption("coherence-session-overflow-threshold",
                    getOverflowThreshold(), that.getOverflowThreshold());
            }
        return sMsg;
        }

    /**
    * Create a SplitHttpSessionModel.
    *
    * @param sess  the HttpSession that is behind the model instance
    * @param sId   the corresponding session identifier
    *
    * @return a new SplitHttpSessionModel
    */
    protected AbstractHttpSessionModel instantiateModel(HttpSession sess, String sId)
        {
        return new SplitHttpSessionModel(this, sess, sId);
        }

    /**
    * {@inheritDoc}
    */
    public synchronized void resetStatistics()
        {
        super.resetStatistics();
        m_cExternalUpdates = 0;
        m_cbExternalTotal  = 0L;
        m_cbExternalMax    = 0;
        }


    // ----- SplitSessionCollectionConfiguration interface ------------------

    /**
    * {@inheritDoc}
    */
    public int getOverflowThreshold()
        {
        return m_cbThreshold;
        }

    /**
    * {@inheritDoc}
    */
    public String getOverflowCacheName()
        {
        return OVERFLOW_CACHE_NAME;
        }


    // ----- external attributes --------------------------------------------

    /**
    * Return the size above which an attribute is kept in the overflow cache.
    *
    * @return the number of bytes
    */
    public int getMinExternalAttributeSize()
        {
        return m_cbThreshold;
        }

    /**
    * Return the overflow cache (keys: CompositeKey of session ID and
    * qualified attribute name; values: the attributes' Binary values).
    *
    * @return the overflow cache
    */
    public NamedCache getExternalAttributeCache()
        {
        return m_cacheExternal;
        }

    /**
    * Record a write of an external attribute.
    *
    * @param cb  the size of the attribute's Binary value
    */
    public synchronized void onExternalAttributeUpdate(int cb)
        {
        m_cExternalUpdates++;
        m_cbExternalTotal += cb;
        m_cbExternalMax    = Math.max(m_cbExternalMax, cb);
        }

    /**
    * Return the average size of the external attribute values written.
    *
    * @return the average size in bytes
    */
    public synchronized int getAverageExternalAttributeSize()
        {
        return m_cExternalUpdates == 0 ? 0 : (int) (m_cbExternalTotal / m_cExternalUpdates);
        }

    /**
    * Return the largest external attribute value written.
    *
    * @return the size in bytes
    */
    public synchronized int getMaxExternalAttributeSize()
        {
        return m_cbExternalMax;
        }

    /**
    * Return the number of external attribute writes.
    *
    * @return the number of writes
    */
    public synchronized int getExternalAttributeUpdates()
        {
        return m_cExternalUpdates;
        }


    // ----- constants ------------------------------------------------------

    /**
    * The name of the overflow cache.
    */
    public static final String OVERFLOW_CACHE_NAME = "session-overflow";


    // ----- data members ---------------------------------------------------

    /**
    * The overflow threshold in bytes.
    */
    private int m_cbThreshold = 1024;

    /**
    * The overflow cache of large attribute values.
    */
    private transient NamedCache m_cacheExternal;

    /**
    * The number of overflow attribute writes.
    */
    private transient int m_cExternalUpdates;

    /**
    * The total size of the overflow attributes written in bytes.
    */
    private transient long m_cbExternalTotal;

    /**
    * The largest overflow attribute written in bytes.
    */
    private transient int m_cbExternalMax;
    }
