package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* TraditionalHttpSessionModel represents the data of an HTTP session in a
* serialized format.
* <p>
* The model does not allow any external storage. It always places
* all of the attribute values of the model into the serialized value.
*/
public class TraditionalHttpSessionModel
        extends AbstractHttpSessionModel
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface)
    * <p>
    * Note: must have a public constructor with no args if
    * ExternalizableLite interface is specified
    */
    public TraditionalHttpSessionModel()
        {
        }

    /**
    * Create an instance of the TraditionalHttpSessionModel class.
    *
    * @param coll  the collection that backs this model object
    * @param sess  the HttpSession exposed by the model object
    * @param sId   the ID of the HttpSessionModel having the desired attribute
    */
    public TraditionalHttpSessionModel(TraditionalHttpSessionCollection coll,
            HttpSession sess, String sId)
        {
        super(coll, sess, sId);
        }


    // ----- AbstractHttpSessionModel methods -------------------------------

    /*
    * Create a new AttributeHolder to hold information about an attribute.
    *
    * @return a default AttributeHolder
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        // Every attribute uses an OptimizedHolder, which has no external storage.
        // SplitHttpSessionModel overrides this to return SplittableHolder.
        return new OptimizedHolder(this);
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
        // The named form also uses OptimizedHolder, so the whole session value is held in the
        // serialized model.
        return new OptimizedHolder(sName, oValue, this);
        }


    // ----- Object methods -------------------------------------------------

    public String toString()
        {
        // The class name comes first, followed by the indented description.
        return "TraditionalHttpSessionModel\n" +
               indentString(getDescription(), "  ");
        }
    }
