package com.tangosol.coherence.servlet;

import com.tangosol.util.Binary;
import com.tangosol.util.CompositeKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* A class used to hold data about an attribute of a session that has
* support for splitting attributes between an internal and an external
* cache.
*/
public class SplittableHolder extends OptimizedHolder
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface)
    */
    public SplittableHolder()
        {
        }

    /**
    * Create an SplittableHolder with model reference.
    *
    * @param model  the HttpSessionModel that contains this attribute
    */
    public SplittableHolder(SplitHttpSessionModel model)
        {
        super(model);
        }

    /**
    * Create an SplittableHolder with model reference and initial
    * name/value pair.
    *
    * @param sName    the attribute name
    * @param oValue   the attribute value
    * @param model    the HttpSessionModel that contains this attribute
    */
    public SplittableHolder(String sName, Object oValue, SplitHttpSessionModel model)
        {
        super(sName, oValue, model);
        }


    // ----- AttributeHolder methods ----------------------------------------

    /**
    * Obtain the value of the attribute represented by this holder.
    *
    * @return the current value of the attribute
    */
    public Object getValue()
        {
        // The value is obtained before the internal binary may be dropped below.
        Object oValue = super.getValue();

        // to save memory we will drop an external attribute that we've
        // already serialized
        maybeSaveSpace();

        return oValue;
        }

    /**
    * This method is called when an AttributeHolder instance is bound to
    * an HttpSession, and thereby becomes owned by that HttpSession.
    *
    * @param holderOrig  the AttributeHolder that was attached to the
    *                    HttpSession before this call, or null if there
    *                    was no previously bound attribute
    */
    public void onBound(AttributeHolder holderOrig)
        {
        super.onBound(holderOrig);

        // A replacement holder for the same name inherits the external flag. Its flush then sees
        // the attribute as already external, and rewrites or removes the shared external entry
        // instead of leaving it orphaned.
        if (holderOrig instanceof SplittableHolder)
            {
            setExternal(((SplittableHolder) holderOrig).isExternal());
            }
        }

    /**
    * This method is called when an AttributeHolder instance is unbound from
    * an HttpSession, and thereby ceases to be owned by that HttpSession.
    *
    * @param fReplaced  if true, then the returned AttributeHolder is
    *                   immediately going to be owned by an HttpSession;
    *                   this allows resources to be transferred between
    *                   AttributeHolder instances
    * @param fAll       if true, then all of the AttributeHolder resources
    *                   should be released, since session itself is being
    *                   discarded
    */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        super.onUnbound(fReplaced, fAll);

        // A replaced holder keeps the external entry, because the new holder takes it over under
        // the same session id and name.
        if (!fReplaced && isExternal())
            {
            if (fAll)
                {
                // When the whole session is discarded, only the flag is cleared. The model's
                // unbind removes all of the session's external entries in one call.
                setExternal(false);
                }
            else
                {
                // A single removed attribute has its external entry deleted immediately.
                removeExternalBinary();
                }
            }
        }

    /**
    * Flush the attribute, and then keep the external copy in step with it:
    * an attribute that is now external is written out if it just became
    * external or its binary value changed, and an attribute that stopped
    * being external has its external value removed.
    *
    * @throws IOException
    *         in case of a error while serializing
    */
    protected void flush()
            throws IOException
        {
        // The state is captured before super.flush(), which can change both the external flag and
        // the internal binary.
        boolean fExternalOld  = isExternal();
        Binary  binValueOld   = getInternalBinary();

        super.flush();

        boolean fExternalNew = isExternal();
        Binary  binValueNew  = getInternalBinary();

        if (fExternalNew)
            {
            // A write is queued when the attribute has just become external or its binary differs.
            // If the old binary was dropped by maybeSaveSpace, it is null, so the value is queued
            // again.
            if (!fExternalOld || !equals(binValueOld, binValueNew))
                {
                setExternalBinary(binValueNew);
                }
            }
        else if (fExternalOld)
            {
            // An attribute that is no longer external has its external entry deleted and its flag
            // cleared.
            removeExternalBinary();
            }
        }


    // ----- ExternalizableLite methods -------------------------------------

    /**
    * Write the contents of this SplittableHolder to a DataOutput
    * stream in a ExternalizableLite format.
    *
    * @param out  a DataOutput stream to write to
    *
    * @exception IOException  if an I/O exception occurs
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);

        // When external, writeBinary wrote only the flag, so the internal binary may be released
        // after writing.
        maybeSaveSpace();
        }


    // ----- AbstractHttpSessionModel methods -------------------------------

    /*
    * Force a conversion of an attribute held as a deserialized value to a
    * serialized layer.
    *
    * @return a Binary representation of the attribute
    */
    protected Binary ensureInternalBinary()
        {
        Binary binValue = getInternalBinary();
        if (binValue == null)
            {
            // With no internal binary and no external flag, there is nothing to fall back to.
            if (!isExternal())
                {
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException("missing binary value for "
                        + "attribute \"" + sName + "\" of session id \""
                        + getModel().getId() + "\"");
                }
            // This reads from the external cache. The result is kept as the internal binary so
            // later calls skip the cache.
            binValue = getExternalBinary();
            if (binValue == null)
                {
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException("missing external value for "
                        + "attribute \"" + sName + "\" of session id \""
                        + getModel().getId() + "\"");
                }

            setInternalBinary(binValue);
            }

        return binValue;
        }


    // ----- Splittable methods ---------------------------------------------

    /**
    * Return an indication of whether the attribute's value is stored in an
    * external cache.
    * <p>
    * Design Note: This should <b>not</b> be delegated to the parent
    *     since the goal is to find out if THIS
    *     value is external, and the attribute may be in the process of
    *     switching from external to internal (or internal to external).
    *
    * @return true if the value is external
    */
    protected boolean isExternal()
        {
        return m_fExternal;
        }

    /**
    * Set an indication of whether the attribute's value is stored in an
    * external cache.
    *
    * @param fExternal  if true, value is external
    */
    protected void setExternal(boolean fExternal)
        {
        m_fExternal = fExternal;
        }

    /**
    * Return true if this attribute should be externalized.
    *
    * @param  binValue  the attribute values as a binary
    *
    * @return <tt>true</tt> if the attribute should be split
    */
    protected boolean isExternalDesirable(Binary binValue)
        {
        // Activation listeners are always kept internal, whatever their size.
        if (isActivationListener())
            {
            return false;
            }

        // The size must be strictly greater than the threshold. With a threshold of 1024, a
        // 1024-byte binary stays internal and a 1025-byte one is externalized.
        return binValue.length() >
                ((SplitHttpSessionModel) getModel()).getMinExternalAttributeSize();
        }

    /**
    * Return the key to use when placing a value into an external cache.
    *
    * @return the external attribute holder key
    */
    protected Object getExternalKey()
        {
        Object oKey = m_oKey;
        if (oKey == null)
            {
            // The key is assigned lazily from the current session id and then reused until
            // remapExternalAttributes assigns a new one.
            oKey = assignExternalKey(getModel().getId());
            }
        return oKey;
        }

    /**
    * Set the key to use when placing a value into an external cache.
    *
    * @param sId the session id
    *
    * @return the external attribute holder key
    */
    protected Object assignExternalKey(String sId)
        {
        // The session id is the primary part of the key. SESSION_ID_EXTRACTOR relies on this in
        // removeExternalAttributes.
        m_oKey = new CompositeKey(sId, getName());
        return m_oKey;
        }

    /**
    * Obtain the binary value of an externalized attribute.
    *
    * @return the extended attribute binary value
    */
    protected Binary getExternalBinary()
        {
        Binary binValue = null;

        // This returns null without touching the cache when the value is not external.
        if (isExternal())
            {
            binValue = (Binary) ((SplitHttpSessionModel) getModel()).
                    getExternalCache().get(getExternalKey());
            }

        return binValue;
        }

    /**
    * Set the binary value of an externalized attribute.
    *
    * @param binValue  the new value
    */
    protected void setExternalBinary(Binary binValue)
        {
        // Note: the value is placed into a map and will get flushed out
        // later
        ((SplitHttpSessionModel) getModel()).
            setExternalBinary(getExternalKey(), binValue);

        // The flag is set only after the write is queued under the key.
        setExternal(true);

        ((SplitHttpSessionCollection) getModel().getCollection()).
                onExternalAttributeUpdate(binValue.length());
        }

    /**
    * Remove the external attribute for this holder.
    */
    protected void removeExternalBinary()
        {
        ((SplitHttpSessionModel) getModel()).removeExternalAttribute(
                getExternalKey());
        // Removal is immediate, not batched like setExternalBinary.
        setExternal(false);
        }

    /**
    * Depending on the configuration, either leave the internal binary in place,
    * or set it to null in order not to use memory that will not be used after
    * the external cache has been updated by the model.
    */
    private void maybeSaveSpace()
        {
        // The internal binary is kept when suspect attributes are enabled. Otherwise an external
        // attribute keeps no local binary copy.
        if (!isEnableSuspectAttributes() && isExternal())
            {
            setInternalBinary(null);
            }
        }


    // ----- OptimizedHolder, SuspectAwareHolder methods --------------------

    /**
    * Serialize the attribute value if it has no binary form yet (or is
    * suspect), and then determine whether the value should be external.
    *
    * @throws IOException
    *         in case of an error while serializing
    */
    protected void prepareWrite()
            throws IOException
        {
        // With no deserialized value there is nothing to serialize, and the external flag is left
        // unchanged.
        if (getInternalValue() == null)
            {
            return;
            }
        // Serialization is skipped when a binary already exists and the value is not suspect. The
        // external decision is then kept as it was.
        if (getInternalBinary() == null || isSuspect())
            {
            try
                {
                super.prepareWrite();
                }
            catch (Exception e)
                {
                // A failed serialization never leaves the attribute marked external. An
                // IOException is rethrown as is, and other exceptions are wrapped as runtime
                // exceptions.
                setExternal(false);
                if (e instanceof IOException)
                    {
                    throw (IOException) e;
                    }
                throw ensureRuntimeException(e);
                }
            // Externalization is decided afresh from the newly produced binary.
            setExternal(isExternalDesirable(getInternalBinary()));
            }
        }


    // ----- OptimizedHolder methods ----------------------------------------

    /**
    * Read a Binary value from a DataInput stream.
    *
    * @param in the input stream to read from
    *
    * @return a Binary value held by this Holder
    */
    protected Binary readBinary(DataInput in)
            throws IOException
        {
        Binary  binValue  = null;

        // The stream format is a boolean "internal" flag, followed by the binary only when it is
        // true. This must match writeBinary.
        boolean fInternal = in.readBoolean();

        // An external attribute reads back with no internal binary. ensureInternalBinary later
        // fetches it from the external cache.
        setExternal(!fInternal);
        if (fInternal)
            {
            binValue  = super.readBinary(in);
            }

        return binValue;
        }

    /**
    * Write a Binary value to a DataOutput stream.
    *
    * @param out the output stream to write to
    */
    protected void writeBinary(DataOutput out)
            throws IOException
        {
        boolean fInternal = !isExternal();

        // Only the flag is written for an external attribute. Its bytes live in the external
        // cache.
        out.writeBoolean(fInternal);

        if (fInternal)
            {
            super.writeBinary(out);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * True iff the attribute is currently externalized; false otherwise.
    */
    private transient boolean m_fExternal;

    /**
    * The external key for this attribute (if it has already been
    * determined).
    */
    private transient Object m_oKey;
    }
