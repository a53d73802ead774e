package com.tangosol.coherence.servlet;

import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.SimpleEnumerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
* The MonolithicHttpSessionModel is an implementation of
* HttpSessionModel that serializes all session attributes together.
*/
public class MonolithicHttpSessionModel
        extends AbstractHttpSessionModel {
    /**
    * Default constructor (necessary for ExternalizableLite support).
    */
    public MonolithicHttpSessionModel() {
    }

    /**
    * Construct a MonolithicHttpSessionModel for the specified session data.
    *
    * @param collection  the collection to which this model belongs
    * @param session     the session (may be null)
    * @param sId         the ID for the session; may only be null iff
    *                    the MonolithicHttpSessionModel is being instantiated
    *                    by the ExternalizableLite reconstitution
    */
    public MonolithicHttpSessionModel(MonolithicHttpSessionCollection collection, HttpSession session, String sId) {
        super(collection, session, sId);
    }

    /**
    * Read the session's attributes.
    *
    * @param in  the DataInput stream to read from
    *
    * @exception IOException  in the event of any serialization issue
    */
    protected void readAttributes(DataInput in)
            throws IOException {
        // Attribute classes are resolved through this model class's loader.
        ClassLoader loader = getClass().getClassLoader();

        ObjectInput inAttrs = ExternalizableHelper.getNewObjectInput(in, loader);

        super.readAttributes(inAttrs);
        inAttrs.close();
    }

    /**
    * Write the session's attributes.
    *
    * @param out  the DataOutput stream to write to
    *
    * @exception IOException  in the event of any serialization issue
    */
    protected void writeAttributes(DataOutput out)
            throws IOException {
        // enter asserts no write is already in progress on this model, so this method is not
        // reentrant. The matching leave in finally restores any attributes set aside.
        enterWriteAttributes();

        byte[] abAttributes = null;
        int    cbAttributes = 0;

        boolean fSuccess   = false;
        boolean fFirstTime = true;
        try {
            // The loop runs at most twice. The first failure probes every attribute, then
            // localizes or removes the ones that fail, and retries. A second failure is rethrown.
            do {
                try {
                    // buffer with an initial capacity of 1K, growing as needed
                    ByteArrayWriteBuffer buffer      =
                        new ByteArrayWriteBuffer(1024);
                    ObjectOutput         streamObj =
                        ExternalizableHelper.getObjectOutput(buffer.getBufferOutput());

                    super.writeAttributes(streamObj);
                    streamObj.close();

                    // The raw array can be longer than the content, so only cbAttributes bytes are
                    // written.
                    abAttributes = buffer.getRawByteArray();
                    cbAttributes = buffer.length();
                    fSuccess     = true;
                    }
                catch (IOException e) {
                    // serialization failure; on the first failure, find the
                    // attributes that fail to serialize and retry
                    if (fFirstTime) {
                        fFirstTime = false;

                        ObjectOutput streamObj = null;
                        Iterator     iter      =
                            new SimpleEnumerator(getActualAttributeMap().values());

                        while (iter.hasNext()) {
                            if (streamObj == null) {
                                // The probe writes to a null DataOutput, so each holder is only
                                // tested for serializability and nothing is kept.
                                streamObj = ExternalizableHelper.getObjectOutput(
                                    NullImplementation.getDataOutput());
                            }

                            AttributeHolder holder =
                                (AttributeHolder) iter.next();

                            try {
                                holder.writeExternal(streamObj);
                            }
                            catch (IOException eTest) {
                                // record the failure and re-create the stream
                                // just in case
                                logAttributeSerializationFailure(holder, eTest);
                                // After a failure the stream is dropped so the next holder is
                                // probed on a fresh one.
                                streamObj = null;
                            }
                        }
                    } else {
                        // second time; rethrow the original failure
                        throw e;
                    }
                }
            }
            while (!fSuccess);

            // Reached only after a successful attempt; if the retry also fails, out receives
            // nothing.
            out.write(abAttributes, 0, cbAttributes);
        }
        finally {
            leaveWriteAttributes();
        }
    }

    /**
    * Enter the "write attributes" processing.
    */
    protected void enterWriteAttributes() {
        azzert(!m_fWritingAttr);
        m_fWritingAttr = true;
    }

    /**
    * Leave the "write attributes" processing.
    */
    protected void leaveWriteAttributes() {
        azzert(m_fWritingAttr);

        // Failed attributes go back into the map so the application still sees them after the
        // write.
        Map mapFailures = getAttributeSerializationFailureMap();
        if (mapFailures != null) {
            // restore the non-serializable attributes into the attribute Map
            // (since they may be needed inside the app's servlet handling code)
            if (!mapFailures.isEmpty()) {
                getAttributeMap().putAll(mapFailures);
            }

            // Clearing must precede resetting m_fWritingAttr, because the setter asserts that a
            // write is in progress.
            setAttributeSerializationFailureMap(null);
        }

        m_fWritingAttr = false;
    }

    /**
    * Return true if the code is processing a request for writeAttributes()
    *
    * @return true if writeAttributes() is being invoked
    */
    protected boolean isWritingAttributes() {
        return m_fWritingAttr;
    }

    /**
    * Accessor for the failures per the most recent serialization attempt.
    *
    * @return the Map that was used to store the failures
    */
    protected Map getAttributeSerializationFailureMap() {
        return m_mapFailedAttr;
    }

    /**
    * Accessor for the failures per the most recent serialization attempt.
    *
    * @param mapFailures the Map to use to store the failures
    */
    protected void setAttributeSerializationFailureMap(Map mapFailures) {
        azzert(isWritingAttributes());

        m_mapFailedAttr = mapFailures;
    }

    /**
    * Ensure that a failure Map is available while processing attribute
    * serialization.
    *
    * @return the serialization failure Map
    */
    protected Map ensureAttributeSerializationFailureMap() {
        azzert(isWritingAttributes());

        Map mapFailures = getAttributeSerializationFailureMap();
        if (mapFailures == null) {
            mapFailures = new HashMap();
            setAttributeSerializationFailureMap(mapFailures);
        }
        return mapFailures;
    }

    /**
    * While writing attributes, a failed attribute is marked local and kept
    * if it is not local yet and local attributes are allowed; otherwise it
    * is removed from the attribute map and shifted to
    * {@link #getAttributeSerializationFailureMap() the
    * serialization-failure-map}.
    *
    * @param holder  the AttributeHolder that caught the exception
    * @param e       the exception thrown while serializing the specified
    *                AttributeHolder
    */
    protected void logAttributeSerializationFailure(AttributeHolder holder, Throwable e) {
        super.logAttributeSerializationFailure(holder, e);

        // Outside writeAttributes, only the base logging happens and the map is left untouched.
        if (isWritingAttributes()) {
            // if local attributes are allowed, mark this attribute - if it is
            // not local already - as local and put it back into the
            // attribute map
            if (!holder.isLocal() && getCollection().isAllowLocalAttributes()) {
                holder.setLocal(true);
                getAttributeMap().put(holder.getName(), holder);
            } else {
                // don't send it this next time
                getAttributeMap().remove(holder.getName());

                // put it into the attribute failure map, which is subsequently
                // re-added to the AttributeMap
                ensureAttributeSerializationFailureMap().put(holder.getName(), holder);
            }
        }
    }

    /**
    * Return a human-readable description of this model.
    *
    * @return a description of this model
    */
    public String toString() {
        return "MonolithicHttpSessionModel\n" + indentString(getDescription(), "  ");
    }

    // ----- data members ---------------------------------------------------

    /**
    * True if in "write attributes" phase.
    */
    private transient boolean m_fWritingAttr;

    /**
    * A Map of AttributeHolder keyed by attribute name of the attributes that
    * failed to serialize.
    */
    private transient Map m_mapFailedAttr;
    }
