/*
 * Holds the response payload of the MAC operation: an optional key identifier and the resulting
 * bytes. It is built from values, where the bytes are required, or parsed from decoded data
 * objects. getKMIPDataTypeObjects, toOnelineString and the parse switch all use the tag 4325574
 * for the bytes.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPMACResponse extends KMIPResponsePayload {

		private static Logger logger = Logger.getLogger( KMIPMACResponse.class.getName() );

		protected KMIPDataTextString uniqueIdentifier;
		protected KMIPDataOctetString dataBytes;

		/**
		 * A null key id is allowed. Null data is debug-logged and thrown as a NullPointerException
		 * before any bytes are stored.
		 */
		public KMIPMACResponse(String keyUuid, byte[] data) {
			if (keyUuid != null) {
				this.uniqueIdentifier = new KMIPDataTextString( KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
			}
			if (data == null) {
				RuntimeException re = new NullPointerException("need data");
				logger.debug(re);
				throw re;
			}
			// The tag 4325574 differs from the request's 4325570. The same literal is used in the
			// parse switch and in toOnelineString, so all three must change together.
			this.dataBytes = new KMIPDataOctetString( 4325574, data);
		}

		/**
		 * Reads dataObjects from index up to size. Null entries are skipped, and unknown tags go
		 * to handleUnrecognized.
		 */
		public KMIPMACResponse( ParsingContext context, 
				ArrayList<KMIPDataTypeObject> dataObjects, 
				int index,
				int size
				) throws KMIPException {
			logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
			while (index < size) {
				KMIPDataTypeObject object = dataObjects.get(index++);
			    if (object == null) {
			    	logger.debug(KMIPText.getParsedObjectIsNullText());
			    } else {
				    int tag = object.getTag();
				    switch(tag) {
				    case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
				    	// A field is replaced only when writeValue returns true for its current
				    	// value and tag.
				    	if (writeValue(uniqueIdentifier, tag)) {
				    		this.uniqueIdentifier = object.getDataTextString(tag);
				    	}
				    	break;
				    case 4325574: // MAC Data
				    	if (writeValue(this.dataBytes, tag)) {
				    		this.dataBytes = object.getDataOctetString(tag);
				    	}
				    	break;
					default:
						handleUnrecognized(context, object);
				    }
			    }
			}
		}

		@Override
		public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
			ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
			if (this.uniqueIdentifier != null) {
				result.add(this.uniqueIdentifier);
			}
			if (this.dataBytes != null) {
				result.add( this.dataBytes );
			}
			return result;
		}

		@Override
		public int getOperation() {
			// Uses the same literal operation code as KMIPMACRequest.
			return 35;
		}

		@Override
		public String toOnelineString() {
			StringBuilder sb = new StringBuilder();
			sb.append("KMIPMACResponse");
			sb.append(" { ");
			if (this.uniqueIdentifier != null) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
			}
			if (this.dataBytes != null) {
				sb.append(Utilities.getVariableValueAsString(4325574, dataBytes));
			}
			sb.append(" } ");
			return sb.toString();
		}

		/**
		 * Null only for a parsed response missing the byte tag.
		 */
		public byte[] getDataBytes() {
			if (this.dataBytes == null) {
				return null;
			} else {
				return this.dataBytes.getValue();
			}
		}

	}
