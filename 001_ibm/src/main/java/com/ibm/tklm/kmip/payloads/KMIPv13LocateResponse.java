/*
 * Builds and parses a Locate response that carries a located-items count (tag 4325589) together
 * with the unique identifiers kept by the parent response. The first constructor stores the count
 * only when it is positive, while parsing stores whatever value arrives under that tag through
 * handleUnrecognized. getKMIPDataTypeObjects puts the count ahead of the identifiers, and
 * toOnelineString renders them in the same order for logging.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The Locate Response
 * @see KMIPLocateResponse
 */
public class KMIPv13LocateResponse extends KMIPLocateResponse {

    private static Logger logger = Logger.getLogger(KMIPv13LocateResponse.class.getName());

	protected KMIPDataInteger locatedItems;


    public KMIPv13LocateResponse(String[] aUuids, Integer aLocatedItems)  {
   	           	       		   super(aUuids); 
                    
                               // only a positive count is kept
                               if (aLocatedItems != null) {
                                   // Zero or a negative count is dropped: with 0 the field stays
                                   // null, getLocatedItems returns null and nothing is encoded;
                                   // with 3, a count object holding 3 is kept.
                                   if (aLocatedItems.intValue() > 0) {
                                       locatedItems = new KMIPDataInteger(4325589, aLocatedItems);
                                   } else {
                                   	   locatedItems = null;
                                   }
                               } else {
                               	   locatedItems = null;
                               }
    }

    public KMIPv13LocateResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
       throws KMIPException {

        super(context, v, index, size);
	}

    /**
     * The number of located items.
	 
	 * @returns the number of located items, or null if not set
     */
    public Integer getLocatedItems() {
        if (locatedItems == null) {
            return null;
        }
        return locatedItems.getValue();
    }
	

    /*
    *
    * The Build method builds the data from the object(s) contains by this
    * object.
    *
    */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
    {
		// A fresh list is built instead of calling the parent, so the count comes first and each
		// identifier follows in array order; with no count and a null array, the list is empty.
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		
		if (locatedItems != null) {
			o.add(locatedItems);
		}
		 if (uniqueIdentifiers != null) {
            for (int i=0; i<uniqueIdentifiers.length; i++) {
                o.add(uniqueIdentifiers[i]);
            }
        }
                
      return o;
    }

       protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) 
          throws KMIPException {

          logger.debug("Parsing KMIP v1.3 Locate response fields");

          int tag = o.getTag();

          switch (tag) {

               case 4325589:
                  // A parsed count is taken as it is, without the positive check the first
                  // constructor applies, and only when writeValue allows it.
                  if (writeValue(locatedItems, tag)) {
                     locatedItems = o.getDataInteger(tag);
                  }
	          break;

              default:
                 super.handleUnrecognized(context, o);
          }
       }    

     public String toOnelineString() {

          StringBuilder sb = new StringBuilder();

          sb.append("KMIPv13LocateResponse");
          sb.append(" { ");
          
          // The first entry written uses the overload with an extra empty-string argument and
          // later entries use the two-argument one; the count, when present, is always first.
          boolean firstItemAdded = false;
          if (locatedItems != null) {
              sb.append(Utilities.getVariableValueAsString(4325589, locatedItems, ""));
              firstItemAdded = true;
          } 
          // A null identifier array still produces one entry with a null value, so the line always
          // shows an identifier slot.
          if (uniqueIdentifiers == null) {
               if (!firstItemAdded) {
               	   sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, null, ""));
               } else {
                    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, null));
               }
               firstItemAdded = true;
          } else {
              for (int i=0; i<uniqueIdentifiers.length; i++) {
                   if (!firstItemAdded) {
                        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifiers[i], ""));
                   } else {
                       sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifiers[i]));
                   }
                   firstItemAdded = true;
             }
          }
          sb.append(" } ");
          return sb.toString();
    }
}
