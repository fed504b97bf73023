/*
 * Carries a Revoke request: a unique identifier, a revocation reason structure with a code and an
 * optional message, and an optional compromise occurrence date. Two constructors take the date as
 * a Date or as a long and wrap it in a date-time object. Both share setCommonFields for the other
 * fields and turn any KMIPException into an IllegalArgumentException. The parsing constructor
 * fills the same fields from tagged objects. checkParsed then demands a reason, checks the
 * reason's own fields, and requires a date for compromise reasons. getKMIPDataTypeObjects emits
 * the identifier, the reason and the date, in that order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class KMIPRevokeRequest extends KMIPRequestPayload {

    // Static used to initialize the logger.
    private static Logger logger = Logger.getLogger(KMIPRevokeRequest.class.getName());

    // Protocol Object.
    private KMIPDataTextString uniqueIdentifier;
    /**
     * Mandatory in checkParsed, even though both value constructors leave it null when no reason
     * code is given.
     */
    private RevocationReason revocationReason;
    private KMIPDataDateTime compromiseOccurrenceDate; // optional

    /*
     * Local constructor with the CompromiseOccurenceDate specified as a Date object. The TTLV object
     * containing the Date-Time will be created here.
     */
    public KMIPRevokeRequest(String aUniqueIdentifier, Integer aReason, String aMessage, Date aCompromiseOccurrenceDate) {
        // The date is converted before setCommonFields, so a conversion failure is reported with
        // its own message. It is wrapped in an unchecked IllegalArgumentException that keeps the
        // original exception as its cause.
        KMIPDataDateTime compromiseOccurenceDate = null;
        if (aCompromiseOccurrenceDate != null)
            try {
                compromiseOccurenceDate = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE, aCompromiseOccurrenceDate);
            } catch (KMIPException e) {
                throw new IllegalArgumentException(MessageFormat.format("Error constructing KMIP Date-Time object: {0}",
                        e.getMessage()), e);
            }
        try {
            // setCommonFields can throw KMIPException while building the identifier or the reason.
            // The constructor rethrows it unchecked, so callers need no throws clause.
            setCommonFields(aUniqueIdentifier, aReason, aMessage, compromiseOccurenceDate);
        } catch (KMIPException e) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPRevokeRequest.4"), e.getMessage()), e);
        }
    }

    /*
     * Local constructor with the CompromiseOccurenceDate specified as a long value. The TTLV object
     * containing the Date-Time will be created here.
     */
    public KMIPRevokeRequest(String aUniqueIdentifier, Integer aReason, String aMessage, Long aCompromiseOccurenceDate) {
        KMIPDataDateTime compromiseOccurenceDate = null;
        // No try is needed around this date-time constructor, because the form taking a long
        // declares no checked exception, unlike the Date form.
        if (aCompromiseOccurenceDate != null)
            compromiseOccurenceDate = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE, aCompromiseOccurenceDate.longValue());
        try {
            setCommonFields(aUniqueIdentifier, aReason, aMessage, compromiseOccurenceDate);
        } catch (KMIPException e) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPRevokeRequest.4"), e.getMessage()), e);
        }
    }

    private void setCommonFields(
            String aUniqueIdentifier,
            Integer aReason,
            String aMessage,
            KMIPDataDateTime aCompromiseOccurenceDate) throws KMIPException {
        // A null identifier leaves the field null. Nothing in checkParsed requires it.
        if (aUniqueIdentifier != null)
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);

        // The message is stored only together with a reason code: when aReason is null, aMessage
        // is dropped and no reason structure exists.
        if (aReason != null) {
            this.revocationReason = new RevocationReason(KMIP.TAG_REVOCATION_REASON, aReason, aMessage);
        }

        // Assigned even when null, so the field always mirrors what the constructor passed in.
        this.compromiseOccurrenceDate = aCompromiseOccurenceDate;
    }

    /**
     * Used to parse a Revoke Request Payload.
     */
    public KMIPRevokeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Reads entries index through size - 1 in any order on a local copy of index; for example,
        // index 0 and size 4 read four entries. Null entries are logged and skipped.
        while (index < size) {
            KMIPDataTypeObject object = objects.get(index++);

            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = object.getTag();

            switch (tag) {
            case KMIP.TAG_UNIQUE_IDENTIFIER:
                // Each of the three fields is assigned only when writeValue, given its current
                // value, returns true.
                if (writeValue(this.uniqueIdentifier, tag))
                    this.uniqueIdentifier = object.getDataTextString(tag);
                break;

            case KMIP.TAG_REVOCATION_REASON:
                if (writeValue(revocationReason, tag)) {
                    // The reason arrives as a nested structure, which RevocationReason parses with
                    // the shared context.
                    revocationReason = new RevocationReason(context, object.getDataStruct(tag));
                }
                break;

            case KMIP.TAG_COMPROMISE_OCCURRENCE_DATE:
                if (writeValue(this.compromiseOccurrenceDate, tag))
                    compromiseOccurrenceDate = object.getDataDateTime(tag);
                break;

            default:
                // Unknown Object
                handleUnrecognized(context, object);
                break;
            }
        }
    }

    /**
     * Check that the parse went well to the end.
     */
    public void checkParsed() throws KMIPException {
        // The identifier is not checked here, so a parsed request without one passes. The reason
        // is mandatory, and its own fields are validated next.
        if (revocationReason == null)
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REVOCATION_REASON"));
        revocationReason.checkAllFields();
        // For example, with a reason code equal to KMIP.REVOCATION_KEY_COMPROMISE or
        // KMIP.REVOCATION_CA_COMPROMISE and no date tag parsed, this throws REASON_INVALID_FIELD.
        // For any other code the date stays optional.
        if (KMIP.REVOCATION_KEY_COMPROMISE == revocationReason.getReasonCode().intValue() ||
            KMIP.REVOCATION_CA_COMPROMISE == revocationReason.getReasonCode().intValue()) {
            if (compromiseOccurrenceDate == null)
                throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                        "If Revocation Reason is Compromised, Compromise Occurence Date must be specified");
        }
    }

    /**
     * Get Unique Identifier.
     */
    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null)
            return null;
        return uniqueIdentifier.getValue();
    }

    /*
     * Get an instance of Revocation Reason.
     */
    public RevocationReason getRevocationReason() {
        return revocationReason;
    }

    /*
     * Used to get the integer Revocation Reason out of the parsed payload.
     */
    public Integer getRevocationReasonCode() {
        // Returns null when no reason was set or parsed, and otherwise the code held by the reason
        // structure.
        if (revocationReason == null)
            return null;
        return revocationReason.getReasonCode();
    }

    public String getRevocationReasonMessage() {
        // Returns null when no reason exists; otherwise it returns the reason's message, which may
        // itself be absent.
        if (revocationReason == null)
            return null;
        return revocationReason.getMessage();
    }

    /**
     * Get Compromise Occurrence Date.
     */
    public Long getCompromiseOccurrenceDate() {
        // Unwraps the date-time into a Long, or returns null when the date was never given.
        if (compromiseOccurrenceDate == null)
            return null;
        return compromiseOccurrenceDate.getValue();
    }

    /**
     * Get Operation.
     */
    public int getOperation() {
        return KMIP.OPERATION_REVOKE;
    }

    /*
     * Get a collection of KMIPDataTypeObject that go inside this payload. This method is mostly used to
     * encode the object for sending on the wire.
     */
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {

        ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
        // Fields are emitted as identifier, the reason's encoded structure, then date; any field
        // not set is skipped.
        if (uniqueIdentifier != null)
            objects.add(uniqueIdentifier);
        if (revocationReason != null)
            objects.add(revocationReason.getKMIPData());
        if (compromiseOccurrenceDate != null)
            objects.add(compromiseOccurrenceDate);
        return objects;
    }

    public String toOnelineString() {
        StringBuilder oneline = new StringBuilder();
        oneline.append("KMIPRevokeRequest");
        oneline.append(" { ");
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        // When revocationReason is null, the dereference throws. The catch then writes the reason
        // tag with a null value, so the one-line text still completes.
        try {
            oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_REVOCATION_REASON, revocationReason.getKMIPData()));
        } catch (Exception e) {
            oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_REVOCATION_REASON, null));
        }
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE, compromiseOccurrenceDate));
        oneline.append(" } ");
        return oneline.toString();
    }
}
