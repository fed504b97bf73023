package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;

/**
 * A class to contain credential information for establishing a user session
 * from a KMIP request.</p>
 * 
 */
public class KMIPUserSession extends KLMUserSession
{
    private String policyName;
    private String certUUID;
  
    /**
     * The policy name is stored as given; KMIPPolicy.getInstance accepts only null.
     */
    public KMIPUserSession (Object creds, String policyName)
    {
        super ();
        this.setCreds (creds);
        this.setPolicyName (policyName);
    }
    
    public KMIPUserSession ()
    {
        super ();
    }

    /**
     * @return
     */
    public String getPolicyName()
    {
        return policyName;
    }

    /**
     * @param policyName
     */
    public void setPolicyName(String policyName)
    {
        this.policyName = policyName;
    }
    /**
     * Retrieve the device metadata from the credentials
     * 
     * @return the metadata, or null if the credentials are not device metadata
     */
    public DeviceMetadata getDeviceMetadata() 
    {
      // Credentials of any other type yield null rather than an exception.
      return (getCreds() instanceof DeviceMetadata ? (DeviceMetadata) getCreds() : null);
    }
    /**
     * @return The certificate UUID.
     */
    public String getCertUUID ()
    {
        return certUUID;
    }
    /**
     * Sets the certificate UUID.
     * 
     * @param certUUID The certificate UUID.
     */
    public void setCertUUID (String certUUID)
    {
        // Stored as given with no validation.
        this.certUUID = certUUID;
    }
}
