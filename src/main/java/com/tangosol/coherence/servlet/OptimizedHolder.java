package com.tangosol.coherence.servlet;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.WrapperException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* The OptimizedHolder is an implementation of AttributeHolder that
* keeps the attribute value in serialized Binary form in addition to the
* deserialized value.
*/
public class OptimizedHolder
        extends AttributeHolder
        implements ExternalizableLite {
    /**
    * Default constructor for ExternalizableLite support.
    */
    public OptimizedHolder() {
    }

    /**
    * Construct an OptimizedHolder for the specified model.
    *
    * @param model  the model
    */
    public OptimizedHolder(TraditionalHttpSessionModel model) {
        super(model);
    }

    /**
    * Construct an OptimizedHolder for the specified name, value and model.
    *
    * @param sName  the attribute name
    * @param oAttr  the attribute value (the object that was passed to setAttribute)
    * @param model  the model to which the attribute belongs (should not be null)
    */
    public OptimizedHolder(String sName, Object oAttr, TraditionalHttpSessionModel model) {
        super(sName, oAttr, model);
    }

    /**
    * Return the attribute value.
    *
    * @return the attribute value
    */
    public Object getValue() {
        Object oValue = getInternalValue();
        // A null internal value is treated as not yet deserialized. The binary must then exist, or
        // ensureInternalBinary's assertion fails.
        if (oValue == null) {
            try {
                oValue = deserializeValue(ensureInternalBinary());
            }
            catch (WrapperException e) {
                Throwable oe = e.getOriginalException();
                // In non-strict mode, IO and class-not-found failures are logged and null is
                // returned. Nothing is cached, so every call retries. Other causes, or strict
                // mode, rethrow.
                if ((oe instanceof IOException || oe instanceof ClassNotFoundException)
                        && !getModel().getCollection().isStrict()) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO,
                                "An exception was encountered while deserializing the \""
                                + getName()
                                + "\" attribute for session \""
                                + getModel().getId() + "\n:",
                                e.getOriginalException());
                    }
                    return null;
                }
                throw e;
            }
            // Caching the value means later reads skip deserialization.
            setInternalValue(oValue);
        }
        // The suspect flag is re-evaluated on each read, so getBinary re-serializes a flagged
        // value.
        setSuspect(isSuspect(oValue));
        return oValue;
    }

    /**
    * Return the attribute value in Binary form.
    *
    * @return the attribute value in Binary form
    */
    public Binary getBinary() {
        Binary  binValue = getInternalBinary();
        boolean fSuspect = isSuspect();
        // The binary is rebuilt from the value when missing or suspect. If there is no value, the
        // existing binary must be present.
        if (binValue == null || fSuspect) {
            Object oValue = getInternalValue();
            if (oValue == null) {
                binValue = ensureInternalBinary();
            } else {
                binValue = serializeValue(oValue);
                setInternalBinary(binValue);
            }
        }
        return binValue;
    }

    /**
    * Restore the contents of a user type instance by reading its state using
    * the specified stream.
    *
    * @param in  the DataInput stream to read data from in order to restore
    *            the state of this object
    *
    * @exception IOException  if an I/O exception occurs
    */
    public void readExternal(DataInput in)
            throws IOException {
        super.readExternal(in);
        // Only the binary is restored; the value is deserialized on the first getValue.
        m_binValue = readBinary(in);
    }

    /**
    * Save the contents of a user type instance by writing its state using
    * the specified stream.
    *
    * @param out  the DataOutput stream to write data to in order to save the
    *             state of this object
    *
    * @exception IOException  if an I/O exception occurs
    */
    public void writeExternal(DataOutput out)
            throws IOException {
        Object oValue = getInternalValue();
        // The value is hidden from the superclass write and restored in finally even if writing
        // fails. The binary follows, in the order readExternal expects.
        setInternalValue(null);
        try {
            super.writeExternal(out);
        }
        finally {
            setInternalValue(oValue);
        }
        writeBinary(out);
    }

    /**
    * Return the internal binary value.
    *
    * @return the internal binary value
    */
    protected Binary getInternalBinary() {
        return m_binValue;
    }

    /**
    * Return the internal binary value or throw an exception if it is null.
    *
    * @return the internal binary value
    */
    protected Binary ensureInternalBinary() {
        Binary binValue = getInternalBinary();
        // Callers reach this only when no deserialized value is held, so a null binary means
        // neither form exists.
        azzert(binValue != null);
        return binValue;
    }

    /**
    * Set the internal binary value.
    *
    * @param binValue the binary value
    */
    protected void setInternalBinary(Binary binValue) {
        m_binValue = binValue;
    }

    /**
    * Serialize the attribute value and return the binary result.
    *
    * @param value the Object value to serialize
    *
    * @return the serialized Object in a Binary
    */
    protected Binary serializeValue(Object value) {
        TraditionalHttpSessionCollection coll = (TraditionalHttpSessionCollection) getModel().getCollection();
        return ExternalizableHelper.toBinary(value, coll.getSerializer());
    }

    /**
    * Deserialize the Binary into the attribute value.
    *
    * @param bin  the Binary object containing the serialized value
    *
    * @return the deserialized Object
    */
    protected Object deserializeValue(Binary bin) {
        TraditionalHttpSessionCollection coll = (TraditionalHttpSessionCollection) getModel().getCollection();
        return ExternalizableHelper.fromBinary(bin, coll.getSerializer());
    }

    /**
    * Called before writing an AttributeHolder based on its internal value.
    * Allow it to prepare by pre-calculating its internal binary value.
    * The default implementation will result in the internal value being
    * re-serialized if necessary.
    *
    * @throws IOException if an I/O exception occurs
    */
    protected void prepareWrite()
            throws IOException {
        // getBinary wraps serialization failures. An IOException cause is unwrapped so callers get
        // the checked exception, and anything else is rethrown as is.
        try {
            getBinary();
        }
        catch (WrapperException e) {
            Throwable eOrig = e.getOriginalException();
            if (eOrig instanceof IOException) {
                throw(IOException) eOrig;
            } else {
                throw e;
            }
        }

        // if it was suspect, the prepareWrite will turn it back into a clean
        // attribute
        setSuspect(false);
    }

    /**
    * Create a new Binary and read a Binary from the supplied DataInput stream.
    *
    * @param in the DataInput
    *
    * @return a Binary
    *
    * @throws IOException if an I/O exception occurs
    */
    protected Binary readBinary(DataInput in)
            throws IOException {
        Binary binValue = new Binary();
        binValue.readExternal(in);
        return binValue;
    }

    /**
    * Write the Binary to the supplied DataOutput stream.
    *
    * @param out the DataOutput
    *
    * @throws IOException if an I/O exception occurs
    */
    protected void writeBinary(DataOutput out)
            throws IOException {
        getBinary().writeExternal(out);
    }

    // ----- data members ---------------------------------------------------

    private Binary m_binValue;

    // ----- statics --------------------------------------------------------

    private final static Logger LOGGER
            = Logger.getLogger(OptimizedHolder.class.getName());
    }
