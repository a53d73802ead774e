package com.tangosol.coherence.servlet;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;

import javax.servlet.http.HttpSession;

/**
* TraditionalHttpSessionCollection represents a collection of HttpSessions
* and provides for their management (creation, replication, destruction).
*/
public class TraditionalHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "TraditionalHttpSessionCollection\n" +
               indentString(getDescription(), "  ");
        }


    // ----- AbstractHttpSessionCollection methods --------------------------

    /**
    * Create a new, instantiated instance of an AbstractHttpSessionModel.
    *
    * @param sess  the HttpSession that is behind the model instance
    * @param sId   the corresponding session identifier
    *
    * @return a new AbstractHttpSessionModel instance
    */
    protected AbstractHttpSessionModel instantiateModel(
            HttpSession sess, String sId)
        {
        // Every model created here is a TraditionalHttpSessionModel, so its attributes are never
        // externalized.
        return new TraditionalHttpSessionModel(this, sess, sId);
        }


    // ----- TraditionalHttpSessionCollection methods -----------------------

    /**
    * Returns the Serializer used by the TraditionalHttpSessionModel class.
    *
    * @return the Serializer for the model data
    */
    public Serializer getSerializer()
        {
        // This defaults to a DefaultSerializer that uses the class loader of the runtime class,
        // until setSerializer is called.
        return m_serializer;
        }

    /**
    * Sets the Serializer to be used by the TraditionalHttpSessionModel
    * class.
    *
    * @param serializer  Serializer to be used for the model data
    */
    public void setSerializer(Serializer serializer)
        {
        // Null is rejected, so getSerializer never returns null.
        if (serializer == null)
            {
            throw new IllegalArgumentException();
            }
        m_serializer = serializer;
        }


    // ----- data members ---------------------------------------------------

    /**
    * Storage for the Serializer to be used by the model (runtime state, not
    * part of the serialized configuration).
    */
    private transient Serializer m_serializer =
            new DefaultSerializer(getClass().getClassLoader());
    }
