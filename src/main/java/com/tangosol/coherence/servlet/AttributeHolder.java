package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionBindingEvent;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingListener;

/**
* Holds one attribute of a session model: its (qualified) name, its value
* and its state (local, suspect, activation listener).
*/
public abstract class AttributeHolder
        extends Base
        implements ExternalizableLite
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public AttributeHolder()
        {
        }

    /**
    * Construct an AttributeHolder for the specified model.
    *
    * @param model  the model to which the attribute belongs
    */
    public AttributeHolder(AbstractHttpSessionModel model)
        {
        m_model = model;
        }

    /**
    * Construct an AttributeHolder for the specified name, value and model.
    *
    * @param sName   the (qualified) attribute name
    * @param oValue  the attribute value
    * @param model   the model to which the attribute belongs
    */
    public AttributeHolder(String sName, Object oValue, AbstractHttpSessionModel model)
        {
        m_model                = model;
        m_sName                = sName;
        m_oValue               = oValue;
        m_fActivationListener  = oValue instanceof HttpSessionActivationListener;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the (qualified) attribute name.
    *
    * @return the attribute name
    */
    public String getName()
        {
        return m_sName;
        }

    /**
    * Return the attribute value.
    *
    * @return the attribute value
    */
    public Object getValue()
        {
        Object oValue = getInternalValue();
        setSuspect(isSuspect(oValue));
        return oValue;
        }

    /**
    * Return the model to which the attribute belongs.
    *
    * @return the model
    */
    public AbstractHttpSessionModel getModel()
        {
        return m_model;
        }

    /**
    * Attach the attribute to a model (a model read again takes over the
    * local attributes of this member).
    *
    * @param model  the model
    */
    protected void setModel(AbstractHttpSessionModel model)
        {
        m_model = model;
        }

    /**
    * Return the deserialized value held, if any.
    *
    * @return the value, or null
    */
    protected Object getInternalValue()
        {
        return m_oValue;
        }

    /**
    * Set the deserialized value held.
    *
    * @param oValue  the value
    */
    protected void setInternalValue(Object oValue)
        {
        m_oValue = oValue;
        }

    /**
    * Determine whether the value may have been changed in place since it
    * was last written.
    *
    * @return true if the value is suspect
    */
    public boolean isSuspect()
        {
        return m_fSuspect;
        }

    /**
    * Mark the value as suspect (or clean).
    *
    * @param fSuspect  true if the value may have been changed in place
    */
    public void setSuspect(boolean fSuspect)
        {
        m_fSuspect = fSuspect;
        }

    /**
    * Determine whether a value handed out could be changed in place: any
    * value but null, Strings, boxed primitives and other immutables.
    *
    * @param oValue  the value
    *
    * @return true if the value is suspect once handed out
    */
    public boolean isSuspect(Object oValue)
        {
        return isEnableSuspectAttributes() && oValue != null
                && !IMMUTABLES.contains(oValue.getClass());
        }

    /**
    * Determine whether suspect (mutable) values are tracked; they always are.
    *
    * @return true
    */
    protected boolean isEnableSuspectAttributes()
        {
        return true;
        }

    /**
    * Determine whether the value is an HttpSessionActivationListener.
    *
    * @return true if the value is told of passivation and activation
    */
    public boolean isActivationListener()
        {
        return m_fActivationListener;
        }

    /**
    * Determine whether the attribute stays on this member (is not
    * distributed with the model).
    *
    * @return true if the attribute is local
    */
    public boolean isLocal()
        {
        return m_fLocal;
        }

    /**
    * Set whether the attribute stays on this member.
    *
    * @param fLocal  true if the attribute is local
    */
    public void setLocal(boolean fLocal)
        {
        m_fLocal = fLocal;
        }


    // ----- life cycle -----------------------------------------------------

    /**
    * Called when this holder is bound to the session: an
    * HttpSessionBindingListener value gets valueBound.
    *
    * @param holderOrig  the holder previously bound under the name, or null
    */
    public void onBound(AttributeHolder holderOrig)
        {
        if (getInternalValue() instanceof HttpSessionBindingListener)
            {
            HttpSessionBindingEvent evt = instantiateBindingEvent();
            if (evt != null)
                {
                ((HttpSessionBindingListener) getInternalValue()).valueBound(evt);
                }
            }
        }

    /**
    * Called when this holder is unbound from the session: an
    * HttpSessionBindingListener value gets valueUnbound.
    *
    * @param fReplaced  true if another holder takes the name over
    * @param fAll       true if the whole session is being discarded
    */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        Object oValue = getValue();
        if (oValue instanceof HttpSessionBindingListener)
            {
            HttpSessionBindingEvent evt = instantiateBindingEvent();
            if (evt != null)
                {
                ((HttpSessionBindingListener) oValue).valueUnbound(evt);
                }
            }
        }

    /**
    * Make the attribute ready to be written with its model.
    *
    * @throws IOException  if the value cannot be serialized
    */
    protected void flush()
            throws IOException
        {
        prepareWrite();
        }

    /**
    * Called before the holder is written; the value is written as it is.
    *
    * @throws IOException  if the value cannot be serialized
    */
    protected void prepareWrite()
            throws IOException
        {
        }

    /**
    * Create a binding event for this attribute, or null when the model has
    * no HttpSession.
    *
    * @return the event, or null
    */
    protected HttpSessionBindingEvent instantiateBindingEvent()
        {
        AbstractHttpSessionModel model   = getModel();
        HttpSession              session = model.getHttpSession();
        return session == null ? null : new HttpSessionBindingEvent(session,
                model.extractAttributeName(getName()), this);
        }


    // ----- ExternalizableLite interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_sName               = in.readUTF();
        m_fActivationListener = in.readBoolean();
        m_oValue              = ExternalizableHelper.readObject(in);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeUTF(m_sName);
        out.writeBoolean(m_fActivationListener);
        ExternalizableHelper.writeObject(out, m_oValue);
        }


    // ----- data members ---------------------------------------------------

    /**
    * Classes whose instances cannot be changed in place.
    */
    private static final Set IMMUTABLES = new HashSet(Arrays.asList(new Class[]
        {
        String.class, Boolean.class, Character.class, Byte.class, Short.class,
        Integer.class, Long.class, Float.class, Double.class,
        BigInteger.class, BigDecimal.class
        }));

    /**
    * The model to which the attribute belongs (not written).
    */
    private transient AbstractHttpSessionModel m_model;

    /**
    * The qualified attribute name.
    */
    private String m_sName;

    /**
    * The deserialized value.
    */
    private Object m_oValue;

    /**
    * True if the value is an HttpSessionActivationListener.
    */
    private boolean m_fActivationListener;

    /**
    * True if the value may have been changed in place.
    */
    private transient boolean m_fSuspect;

    /**
    * True if the attribute stays on this member.
    */
    private transient boolean m_fLocal;
    }
