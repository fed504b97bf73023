/*
 * Wraps a KMIPObject as a KLMResource so that its name and owner can be reported. A null wrapped
 * object is tolerated: the name is then the fixed text "KMIPResourceObject" and the owner is null.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;

/**
 * <class>KMIPResourceObject</class> the underlying <code>KLMResource</code> managed or manipulated
 * by this API.
 * 
 */
public class KMIPResourceObject implements KLMResource
{
    private KMIPObject kmipObject;
    
    public KMIPResourceObject(KMIPObject obj)
    {
        kmipObject=obj;
    }
    
    public String getResourceName()
    {
        if (kmipObject!= null)
            return kmipObject.toString();
        else
            return "KMIPResourceObject";
    }
        
    public String getOwner()
    {
        if (kmipObject != null)
            return kmipObject.getOwner();
        else
            return null;
            
    }
    
    public KMIPObject getObject()
    {
        return kmipObject;
    }
   
}
