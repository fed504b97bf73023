/*
 * Extends the base dispatcher for an adapter that also implements KLMv11AdapterInterface and adds
 * two operations on top of the base switch. init loads the adapter as the base class does, but
 * casts it to the v1.1 interface and uses a different default session context class. Codes the
 * base switch does not match reach handleUnrecognized here, which sends 29 to rekeyKeyPair and 30
 * to discoverVersions and answers any other code with an error payload. Code 30 may also run
 * without client certificates, alongside Query.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv11Dispatcher extends KMIPDispatcher
                              implements KMIPDispatcherInterface
{
    private static Logger logger = Logger.getLogger(KMIPv11Dispatcher.class.getName());

    /**
     * Follows the same steps as the base init: a missing KLMAdapter property throws first, and the
     * adapter's own init runs before the session class is resolved.
     */
    public void init(Properties props) throws Exception
    {
        //
        // Load the various plug-in components
        //
        String adapterClassName = props.getProperty("KLMAdapter");
        if (adapterClassName == null) {
            throw new Exception("KLMAdapter classname not specified!");
        }

        logger.info("Using KLMAdapter: "+adapterClassName);

        Class<?> k = Class.forName(adapterClassName);
        // The cast makes init fail unless the adapter implements KLMv11AdapterInterface, which the
        // casts in rekeyKeyPair and discoverVersions rely on.
        klmAdapter = (KLMv11AdapterInterface) k.newInstance();
        klmAdapter.init(props);

        // The default session class is the one the v1.1 adapter's service casts the context to.
        String sessionContextClassName = props.getProperty("KMIPSessionContext",
                                                           "com.ibm.tklm.kmip.KMIPTKLMSessionContext");

        logger.info("Using session context class: "+sessionContextClassName);

        session = Class.forName(sessionContextClassName);
    }

    protected KMIPResponsePayload rekeyKeyPair(KMIPBatchItem bi, KMIPSessionContext context)
            throws KMIPException, KMIPPendingException {
        return ((KLMv11AdapterInterface) klmAdapter).rekeyKeyPair(bi, context);
    }

    protected KMIPResponsePayload discoverVersions(KMIPBatchItem bi, KMIPSessionContext context)
            throws KMIPException, KMIPPendingException {
        return ((KLMv11AdapterInterface) klmAdapter).discoverVersions(bi, context);
    }

    protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem bi,
                                                     KMIPSessionContext context)
        throws KMIPException
    {
        int op = bi.getOperation();
        // Pending outcomes of the two added operations are turned into payloads here through
        // handlePendingException, matching how processBatchItem treats the base operations.
        try {
        switch(op)
        {
        case 29:
            return rekeyKeyPair(bi, context);

        case 30:
            return discoverVersions(bi, context);

        default:
            break;
        }
        }
        catch(KMIPPendingException p)
        {
            logger.debug("Operation could not be completed synchronously");
            return handlePendingException(p, op, context);
        }

        String opString = Utilities.getEnumerationAsString(KMIP.TAG_OPERATION, op);

        // A code with no enumeration name is shown in hex in both the log entry and the error
        // message.
        if (opString == null) {
            opString = Utilities.intToHex(op);
        }

        logger.error(MessageFormat.format("Unknown operation: {0}", opString));

        return new KMIPErrorResponse(op,
                                     KMIP.REASON_OPERATION_NOT_SUPPORTED,
                                     MessageFormat.format("Operation not supported: {0}", opString));
    }

    protected void checkNonAuthdOperation(int operation,KMIPSessionContext context) throws KMIPException {

        // Without client certificates, Query and operation code 30 are let through; every other
        // operation throws REASON_AUTHENTICATION_NOT_SUCCESSFUL.
        if (context.getClientIdentification().getCertificates() == null) {

            switch(operation) {

                case KMIP.OPERATION_QUERY:
                    logger.debug("Query operation allowed if client cert is not provided");
                    break;
                case 30:
                    logger.debug("DiscoverVersions operation allowed if client cert is not provided");
                    break;

                default:
                    logger.debug("operation " + operation + " is not allowed if client cert is not provided");
                    throw new KMIPException(KMIP.REASON_AUTHENTICATION_NOT_SUCCESSFUL,
                                             Messages.getString("KMIPDispatcher.20"));
            }

        }
    }
}
