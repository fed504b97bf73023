/*
 * Carries a lease request that names at most one object by its identifier string and holds nothing
 * else. Both constructors only set that optional field. getKMIPDataTypeObjects emits the field
 * alone, or an empty list when it is absent.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPObtainLeaseRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPObtainLeaseRequest.class.getName());
    private KMIPDataTextString uniqueIdentifier;

    /**
     * A null identifier leaves the field null.
     */
    public KMIPObtainLeaseRequest(String aUniqueIdentifier) 
    {
        if(aUniqueIdentifier != null) 
        {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
    }

    /**
     * Reads v from index to size, logging and skipping null items. The identifier is stored only
     * when writeValue allows it, and any other tag goes to handleUnrecognized. No checkParsed is
     * defined in this class, so nothing here demands the identifier after parsing.
     */
    public KMIPObtainLeaseRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException 
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        
        while (index < size) 
        {
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) 
            {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) 
            {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                if (writeValue(this.uniqueIdentifier, tag)) 
                {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            default:
                handleUnrecognized(context, o);
            }
        }
    }
    
    public String getUniqueIdentifier() 
    {
        // Null when no identifier was supplied or parsed.
        if(this.uniqueIdentifier == null) 
        {
            return null;
        }
        
        return this.uniqueIdentifier.getValue();
    }

    @Override
    public int getOperation() 
    {
        return KMIP.OPERATION_OBTAIN_LEASE;
    }
    
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() 
    {
        // A capacity of one matches the single field this payload can hold.
        ArrayList<KMIPDataTypeObject>a = new ArrayList<KMIPDataTypeObject>(1);
        
        if (this.uniqueIdentifier != null) 
        {
            a.add(this.uniqueIdentifier);
        }
        
        return a;
    }

    @Override
    public String toOnelineString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPObtainLeaseRequest");
        sb.append(" { ");
        // The identifier is handed to getVariableValueAsString even when null, with an empty
        // string as the third argument.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        sb.append(" } ");
        
        return sb.toString();
    }

}
