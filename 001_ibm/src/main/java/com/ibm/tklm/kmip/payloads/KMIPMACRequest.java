/*
 * Holds the request payload of the MAC operation: an optional key identifier, optional
 * cryptographic parameters, and the data bytes. A built request must carry data. A parsed one
 * keeps only the fields that arrived. getKMIPDataTypeObjects, toOnelineString and the parse switch
 * all refer to the data tag by the literal 4325570.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class  KMIPMACRequest extends KMIPRequestPayload {

		private static Logger logger = Logger.getLogger(KMIPMACRequest.class.getName());

		protected KMIPDataTextString uniqueIdentifier;
		protected CryptographicParametersv12 cParams;
		protected KMIPDataOctetString dataBytes;

		/**
		 * Key id and parameters are optional. Null data is debug-logged and thrown as a
		 * NullPointerException, so no request is ever built without data bytes.
		 */
		public KMIPMACRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data) {
			if (keyUuid != null) {
				this.uniqueIdentifier = new KMIPDataTextString( KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
			}
			if (aCParams != null) {
				this.cParams = aCParams;
			}
			if (data == null) {
				RuntimeException re = new NullPointerException("need data");
				logger.debug(re);
				throw re;
			}
			// The literal tag 4325570 appears again in the parse switch and in toOnelineString;
			// all three must stay in step.
			this.dataBytes = new KMIPDataOctetString( 4325570, data );
		}

		/**
		 * Reads dataObjects from index up to size. Null entries are logged and skipped, and
		 * unknown tags go to handleUnrecognized.
		 */
		public KMIPMACRequest( ParsingContext context, 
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
				    case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
				    	if (writeValue(cParams, tag)) {
				    		// The nested struct is turned into CryptographicParametersv12 using
				    		// the same parsing context.
				    		this.cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
				    	}
				    	break;
				    case 4325570: // Data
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
			if (this.cParams != null) {
				result.add( cParams.getKMIPData());
			}
			if (this.dataBytes != null) {
				result.add( this.dataBytes );
			}
			return result;
		}

		@Override
		public int getOperation() {
			// The literal operation code 35 is shared with KMIPMACResponse.
			return 35;
		}

		@Override
		public String toOnelineString() {
			StringBuilder sb = new StringBuilder();
			sb.append("KMIPMACRequest");
			sb.append(" { ");
			if (this.uniqueIdentifier != null) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
			}
			if (this.cParams != null) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
			}
			if (this.dataBytes != null) {
				sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
			}
			sb.append(" } ");
			return sb.toString();
		}

		public String getUniqueIdentifier() {
			if (this.uniqueIdentifier == null) {
				return null;
			}
			return this.uniqueIdentifier.getValue();
		}

		public CryptographicParametersv12 getCryptographicParameters() {
			return cParams;
		}

		/**
		 * Null is possible only for a parsed request that lacked the data tag, because the value
		 * constructor demands data.
		 */
		public byte[] getDataBytes() {
			byte[] answer = null;
			if (this.dataBytes != null) {
				answer = this.dataBytes.getValue();
			}
			return answer;
		}

	}
