package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;

import java.util.ArrayList;

/**
 * KMIP API that supports the creation and manipulation of key templates
 * by delegating to the <code>KMIPTemplateServiceSpi</code>.</p>
 * 
 */
public class KMIPTemplateService implements KLMService
{
  /**
   * Every method below forwards to this provider with no checks of its own.
   */
  private KMIPTemplateServiceSpi spi;

  /**
   * Package-private, so only classes in this package can construct the service.
   */
  KMIPTemplateService(KMIPTemplateServiceSpi tempSpi)
  {
    spi = tempSpi;
  }
  
  /**
   * CREATE
   * @param inAttrs
   * @param changedAttrs
   * @throws KLMException
   */
  public KMIPTemplate create(Attribute[] inAttrs, ArrayList<Attribute> changedAttrs) throws KLMException
  {
    // The provider fills changedAttrs with attributes it altered, so pass a mutable list.
    return spi.create(inAttrs, changedAttrs);
  }

  /**
   * CREATE
   * @param templates
   * @param inAttrs
   * @param inboundPayload
   * @param changedAttrs
   * @return
   * @throws KLMException
   */
  public KMIPTemplate create(Name[] templates, Attribute[] inAttrs, KMIPTemplate inboundPayload, ArrayList<Attribute> changedAttrs) throws KLMException
  {
    // The named templates and the inbound payload are combined with inAttrs by the provider.
    return spi.create(templates, inAttrs, inboundPayload, changedAttrs);

  }

  /**
   * 
   * @param uuidS
   * @return
   * @throws KLMException
   */
  public KMIPTemplate readByUuid(String uuidS) throws KLMException
  {
    return spi.readByUuid(uuidS);   
  }

  /**
   * Get a single named template
   * @param namesS
   * @return
   * @throws KLMException
   */
  public KMIPTemplate readByName(String namesS) throws KLMException
  {
    return spi.readByName(namesS);
  }

  /** 
   * Merges the templates of the given names into a single template
   * @param namesS
   * @return
   * @throws KLMException
   */
  public KMIPTemplate mergeByName(String[] namesS) throws KLMException
  {
    // Order of names may matter to how the provider resolves conflicting attributes.
    return spi.mergeByName(namesS);
  }
  
  public Attribute addAttribute(KMIPTemplate template, Attribute attr) throws KLMException
  {
    return spi.addAttribute(template, attr);
  }
  
  public Attribute modifyAttribute(KMIPTemplate template, Attribute attr) throws KLMException 
  {
    return spi.modifyAttribute(template, attr);
  }
  
  public void deleteAttribute(KMIPTemplate template, String attrName, Integer instance) throws KLMException
  {
    // The instance selects which occurrence of a multi-valued attribute to remove.
    spi.deleteAttribute(template, attrName, instance);
  }

  /**
   * 
   * @param uuidS
   * @throws KLMException
   */
  public void deleteByUuid(String uuidS) throws KLMException
  {
    spi.deleteByUuid(uuidS);
  }
 
  /**
   * 
   * @param namesS
   * @throws KLMException
   */
  public void deleteByName(String namesS) throws KLMException
  {
    spi.deleteByName(namesS);
  }
  
  /**
   * 
   * @param user
   */
  public void setContextInfo(KLMUserSession user)
  {
    // No operation here takes a session, so the user context must be set through this before calls
    // that depend on it.
    spi.setContextInfo(user);
  }
}
