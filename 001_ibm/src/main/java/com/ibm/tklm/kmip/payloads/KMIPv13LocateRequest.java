/*
 * Builds and parses a Locate request payload that adds an optional offset-items integer (tag
 * 4325588) to the fields of the parent Locate request. The first constructor wraps the given
 * values as KMIP data objects and stores the offset only when it is non-null. The parsing
 * constructor defers to the parent, and this class picks up the offset tag in handleUnrecognized.
 * getKMIPDataTypeObjects emits the fields in a fixed order with the offset directly after the
 * maximum items, and toOnelineString renders the same fields for logging.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The Locate Request, adding the Offset Items field.
 * 
* <pre>
* Request Payload
* {
*            Maximum Items:                   <em>OPTIONAL</em>
*            Offset Items:                    <em>OPTIONAL</em>
*            StorageStatusMask :              <em>OPTIONAL</em>
*            Object Group Member:             <em>OPTIONAL</em>
*            Attribute:                       <em>OPTIONAL</em>
* }
* </pre>
 */
public class KMIPv13LocateRequest extends KMIPv11LocateRequest {

	private static Logger logger = Logger.getLogger(KMIPv13LocateRequest.class.getName());

	protected KMIPDataInteger offsetItems;


    public KMIPv13LocateRequest( Integer aMaximumItems,
    							 Integer aStorageStatusMask,
        						 Integer aObjectGroupMember,
        						 KMIPAttribute[] aAttributes,
        						 Integer aOffsetItems
       						   ) {

       						   super(aMaximumItems, aStorageStatusMask, aObjectGroupMember, aAttributes);
        				
        					// A null offset leaves the field unset, so getOffsetItems returns null
        					// and no offset object is encoded.
        					if (aOffsetItems != null) {
                                offsetItems = new KMIPDataInteger(4325588, aOffsetItems);
                            }
        					
	}

    
    public KMIPv13LocateRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
        throws KMIPException {

        super(context, v, index, size);
    }

    
    /** 
     * The offset items from the request
     */
    public Integer getOffsetItems() {
        if (offsetItems == null) {
            return null;
        }
        return offsetItems.getValue();
    }

    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
        throws KMIPException
    {
        // The list is built here rather than taken from the parent so the offset can sit between
        // maximum items and the storage status mask; for example, maximum 5 and offset 10 encode
        // as maximum, then offset, then any mask, group member and attributes.
        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();

        if (maximumItems != null) {
            o.add(maximumItems);
        }
        if (offsetItems != null) {
            o.add(offsetItems);
        }
        if (storageStatusMask != null) {
            o.add(storageStatusMask);
        }
        if (objectGroupMember != null) {
            o.add(objectGroupMember);
        }
        if (attributes != null) {
            // Each attribute is converted to its structure form in array order; an empty array
            // adds nothing.
            for (int i=0; i<attributes.length; i++) {
                o.add(attributes[i].getAttributeStruct());
            }
        }

        return o;
    }
    
    public String toOnelineString() {
         StringBuilder sb = new StringBuilder();

         sb.append("KMIPLocateRequest");
         sb.append(" { ");

         // Tracks whether any field has been written yet: the first field present uses the
         // overload with an extra empty-string argument, and later fields use the two-argument
         // overload. With maximum items absent and offset 10 present, the offset takes the
         // empty-string form.
         boolean firstItemAdded = false;
         if (maximumItems != null) {
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAXIMUM_ITEMS, maximumItems, ""));
                firstItemAdded = true;
         }
         if (offsetItems != null) {
                if (!firstItemAdded) {
                     sb.append(Utilities.getVariableValueAsString(4325588, offsetItems, ""));
                 } else {
                     sb.append(Utilities.getVariableValueAsString(4325588, offsetItems));
                 }
                firstItemAdded = true;
         }
         if (storageStatusMask != null) {
                if (!firstItemAdded) {
                     sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask, ""));
                 } else {
                     sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask));
                 }
                firstItemAdded = true;
         }
         if (objectGroupMember != null) {
                if (!firstItemAdded) {
                     sb.append(Utilities.getVariableValueAsString(4325548, objectGroupMember, ""));
                 } else {
                     sb.append(Utilities.getVariableValueAsString(4325548, objectGroupMember));
                 }
                firstItemAdded = true;
         }
         // A null attribute array is shown as the text No Attributes instead of any attribute
         // entries.
         if (attributes == null) {
                 sb.append(" ");
                 sb.append("No Attributes");
         } else {
               for (int i=0; i<attributes.length; i++) {
                   try {
                   	   // For attributes, the empty-string form is chosen from maximumItems alone,
                   	   // not from firstItemAdded, so it applies to the first attribute whenever
                   	   // maximum items is absent.
                   	   if (i == 0 && maximumItems == null) {
                          sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[i].getAttributeStruct(), ""));
                       } else {
                           sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[i].getAttributeStruct()));
                       }
                   } catch (Exception e) {
                           // If building an attribute's structure throws, a null value is written
                           // for that attribute and the loop goes on with the next one.
                           sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, null));
                   }
               }
         }
         sb.append(" } ");
         return sb.toString();

    }
   
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o)
       throws KMIPException {
       
       logger.debug("Parsing KMIP v1.3 Locate fields");

       int tag = o.getTag();

       switch (tag) {
        
            case 4325588:
               // The offset is replaced only when writeValue allows it for this tag; other tags go
               // to the parent's handler.
               if (writeValue(offsetItems, tag)) {
                  offsetItems = o.getDataInteger(tag);
               }
	       break;

           default:
              super.handleUnrecognized(context, o);
       }
     }
}
