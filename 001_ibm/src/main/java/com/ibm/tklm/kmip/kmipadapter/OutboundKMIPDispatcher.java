/*
 * Turns a KMIP request message into a response message by running each batch item through the
 * inherited processBatchItem and collecting the resulting response items in request order. init
 * must run before process, because it loads the session context class that process instantiates
 * once per message. The context's batch error continuation decides what happens after a failed
 * item: the loop stops, the batch is undone, or later items still run. handleUnrecognized answers
 * put requests through put and builds an operation-not-supported error payload for any other
 * operation code.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class OutboundKMIPDispatcher.  Initialize this class with run time information.  Process a request message and respond with a KMIPMessage.
 */
public class OutboundKMIPDispatcher extends KMIPDispatcher implements KMIPDispatcherInterface
{

  /**
   * Stays null until init runs, so calling process first fails at newInstance with a
   * NullPointerException.
   */
  protected Class<?> session;

  private static Logger logger=Logger.getLogger(OutboundKMIPDispatcher.class.getName());

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.KMIPDispatcherInterface#init(java.util.Properties)
   */
  @Override
  public void init(Properties props) throws Exception
  {
    // Falls back to the KMIPSessionContext class itself when the property is absent.
    String sessionContextClassName=props.getProperty("KMIPSessionContext","com.ibm.tklm.kmip.KMIPSessionContext");
    logger.info(Messages.getString("KMIPDispatcher.5")+sessionContextClassName); //$NON-NLS-1$
    // An unloadable class name makes Class.forName throw, and init passes that exception to its
    // caller.
    session=Class.forName(sessionContextClassName);
  }

  /*
   * Process the message and return a KMIPMessage.
   * @see com.ibm.tklm.kmip.KMIPDispatcherInterface#process(com.ibm.tklm.kmip.KMIPMessage, com.ibm.tklm.kmip.KMIPClientIdentification)
   */
  @Override
  public KMIPMessage process(KMIPMessage msg, KMIPClientIdentification clientIdentification) throws Exception
  {
    if(!msg.isRequest())
    {
      throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,Messages.getString("KMIPDispatcher.0")); //$NON-NLS-1$
    }
    // Builds a fresh context for each message, so no context state carries over between messages.
    // This needs an accessible no-argument constructor, and the cast fails if the configured class
    // is not a KMIPSessionContext.
    KMIPSessionContext context=(KMIPSessionContext)session.newInstance();
    context.init(msg,clientIdentification);

    KMIPMessage response=null;
    if(response==null)
    {
      response=processMessage(context,msg);
    }
    return response;
  }

  /**
   * Process the batch items and return a KMIPMessage.
   *
   * @param context - the current session context
   * @param msg the incoming message.
   * @return a KMIPMessage with response batch items
   * @throws com.ibm.tklm.kmip.KMIPException any errors encountered
   */
  @Override
  protected KMIPMessage processMessage(KMIPSessionContext context, KMIPMessage msg) throws KMIPException
  {
    ArrayList<KMIPBatchItem> batchItems=msg.getBatchItems();

    if(batchItems==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM")); //$NON-NLS-1$
    }

    KMIPHeader header=msg.getHeader();

    int batchItemCount=batchItems.size();

    // A mismatch is only logged; the loop runs over the actual list size. If the header says 3 but
    // the list holds 2, two items are processed and the error is logged.
    if(batchItemCount!=header.getBatchCount())
    {
      logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.9"),batchItemCount,header.getBatchCount())); //$NON-NLS-1$
    }

    // batch error continuation: 2 = stop, 3 = undo
    int batchErrorContinuation=context.getBatchErrorContinuation();
    if(KMIP.BATCH_ERROR_CONTINUATION_UNDO==batchErrorContinuation)
    {
      // Runs before any item is processed, so it sees the batch before any change is made.
      checkIsUndoSupported(msg,context);
    }

    ArrayList<KMIPBatchItem> responseBatchItems=new ArrayList<KMIPBatchItem>(batchItemCount);

    int i=0;
    while(i<batchItemCount)
    {
      // Set once a response item has been added, so the catch block does not add a second response
      // for the same request if a later step throws.
      boolean batchItemProcessed=false;
      KMIPBatchItem bi=batchItems.get(i);

      if(bi.isRequest())
      {
        try
        {
          KMIPBatchItem r=processBatchItem(bi,context);
          if(r==null)
          {
            // Turns a null result into an exception, so the catch block records a general-failure
            // item for this request.
            throw new Exception(Messages.getString("KMIPDispatcher.7")); //$NON-NLS-1$
          }
          batchItemProcessed=true;
          responseBatchItems.add(r);

          // result status 0: success
          if(r.getResultStatus().intValue()!=KMIP.STATUS_SUCCESS)
          {
            // Stop breaks only after the failing item's response has been added; later requests
            // get no response items.
            if(batchErrorContinuation==KMIP.BATCH_ERROR_CONTINUATION_STOP)
            {
              break;
            }

            if(batchErrorContinuation==KMIP.BATCH_ERROR_CONTINUATION_UNDO)
            {
              // Undo returns its own message directly and bypasses the response built at the end
              // of the method.
              return undo(msg,r,responseBatchItems,context);
            }
          }
        }
        catch(Exception e)
        {
          logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.10"),bi.toString()),e); //$NON-NLS-1$
          if(!batchItemProcessed)
          {
            if(e instanceof KMIPException)
            {
              // A KMIPException keeps its own result reason and message; any other exception
              // becomes a general failure carrying the exception's message.
              responseBatchItems.add(new KMIPBatchItem(bi.getOperation(),bi.getUniqueMessageID(),((KMIPException)e).getResultReason(),((KMIPException)e).getResultMessage()));
            }
            else
            {
              responseBatchItems.add(new KMIPBatchItem(bi.getOperation(),bi.getUniqueMessageID(),KMIP.REASON_GENERAL_FAILURE,e.getMessage()));
            }
          }

          // Rereads the continuation from the context rather than using the value read before the
          // loop.
          if(context.getBatchErrorContinuation()==KMIP.BATCH_ERROR_CONTINUATION_STOP)
          {
            break;
          }
        }
      }
      else
      {
        String err=Messages.getString("KMIPDispatcher.11"); //$NON-NLS-1$
        logger.error(err);

        // A batch item that is not a request still gets an invalid-field response item, so it is
        // reported rather than dropped.
        responseBatchItems.add(new KMIPBatchItem(bi.getOperation(),bi.getUniqueMessageID(),KMIP.REASON_INVALID_FIELD,err));

        if(context.getBatchErrorContinuation()==KMIP.BATCH_ERROR_CONTINUATION_STOP)
        {
          break;
        }
      }
      i++;
    }
    // The response header is derived from the request header, and it carries every response item
    // collected above.
    return new KMIPMessage(KMIPHeader.createResponseHeader(header),responseBatchItems);
  }

  /**
   * Handle incoming unrecognized operations.
   *
   * @param bi
   * @param context
   * @return KMIPResponsePayload
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  @Override
  protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException
  {
    KMIPResponsePayload payload=null;

    int op=bi.getOperation();
    switch(op)
    {
      // put operation
      case(KMIP.OPERATION_PUT):
      {
        payload=put(bi,context);
        break;
      }
      default:
      {
        String opString=Utilities.getEnumerationAsString(KMIP.TAG_OPERATION,op);
        if(opString==null)
        {
          // When no enumeration name exists for the code, the hex form of the operation number is
          // used in both the log line and the error payload.
          opString=Utilities.intToHex(op);
        }
        logger.error(MessageFormat.format("Unknown operation: {0}",opString)); //$NON-NLS-1$
        payload=new KMIPErrorResponse(op,KMIP.REASON_OPERATION_NOT_SUPPORTED,MessageFormat.format("Operation not supported: {0}",opString)); //$NON-NLS-1$
      }
    }

    return payload;
  }

  /**
   * Incoming PUT operation request
   *
   * @param bi
   * @param context
   * @return KMIPResponsePayload
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  @Override
  public KMIPResponsePayload put(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException
  {
    logger.debug("putResponse..."); //$NON-NLS-1$
    
    String uuid="uuid";
    return new KMIPPutResponse(uuid);
  }

}
