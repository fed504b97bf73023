package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Base class for attribute values. Subclasses supply the encoding, equality, required-field checks
 * and the one-line text form.
 */
public abstract class KMIPAttributeValue implements KMIPProtocolObject {
	
	private static Logger logger = Logger.getLogger(KMIPAttributeValue.class.getName());

	/**
	 * Default Constructor
	 */
	protected KMIPAttributeValue()
	{
		// Nothing to do here this object only supplies a body
	}

	public abstract void checkAllFields() throws KMIPException;
    
	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 */
	@Override
	public void checkParsed() throws KMIPException
	{
		// Fields can be null, so no parse-time check is done here; required fields are checked
		// through checkAllFields.
		return; // fields can be null
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
	}
	
	/**
	 * Hands a field that is not recognized during parsing to the configured
	 * handling for unknown fields.
	 * 
	 * @param context	Parsing context
	 * @param unknown	The unrecognized field
	 * @param object	Name of the enclosing object
	 * @throws KMIPException
	 */
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException
    {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
    }
	
	/**
	 * Handle the case where you don't know the attribute name
	 * 
	 * @param context		Parsing context
	 * @param attributeTag	The tag value of the enclosing attribute
	 * @param unknown		The unknown object being parsed
	 * @throws KMIPException
	 */
	protected void handleUnrecognized(ParsingContext context, int attributeTag, KMIPDataTypeObject unknown) throws KMIPException
	{
    	// The enclosing attribute's tag is turned into a name, so unknown-field handling can
    	// report where the field appeared.
    	String attributeName = Utilities.getTagAsString(attributeTag);
	    handleUnrecognized(context, unknown, attributeName);   
	}
	
    /**
     * Converts the object into the KMIPDataStruct of this class
     * 
     * @return A structure 
     */
    public abstract KMIPDataTypeObject getKMIPData();
    
    /**
     * Compares this object against another
     */
    abstract public boolean equals(Object o);


    /**
     * Return a string representation
     */
    @Override
    public String toString()
    {
    	return toString(0);
    }
    
    public String toString( int level)
    {
    	try {
    		// If formatting fails, the error is logged and the one-line form is returned, so
    		// toString does not throw.
    		return Utilities.formatKMIPDataTypeObjectOutput(getKMIPData(), level);
    	} catch (Exception e) {
    		logger.error(Messages.getString("KMIPAttributeValue.0"), e); //$NON-NLS-1$
    		return toOnelineString();
    	}
    }
    
    /**
     * This object will have output with widths of 1, 2, and 3 columns.
     * The 1 column output is equivalent to the default version of the toString()
     * method. The 2 and 3 column widths use this method for the output.
     * 
     * @return	A string representation suitable for a two or three 
     *          column output.
     */
    abstract public String toOnelineString();

}
