/*
 * Exposes template operations by passing each call directly to a TemplateServiceSpi, with no
 * checks or conversion in between. Unlike the scheduler facade, it implements KLMService.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

import java.util.Collection;

public class TemplateService
  implements KLMService
{
  private TemplateServiceSpi spi;

  /**
   * Package-private constructor; the SPI given here serves every later call.
   */
  TemplateService(TemplateServiceSpi spi)
  {
    this.spi = spi;
  }

  public KLMTemplate generateTemplate(Collection<String> policyIDs)
    throws KLMException
  {
    return spi.generateTemplate(policyIDs);
  }

  /**
   * Returns the SPI's boolean as it is; this layer neither interprets it nor checks that the UUID
   * exists.
   */
  public boolean updateTemplate(String templateUUID, KLMTemplate newTemplate)
    throws KLMException
  {
    return spi.updateTemplate(templateUUID, newTemplate);
  }

  public boolean deleteTemplate(String templateName)
    throws KLMException
  {
    return spi.deleteTemplate(templateName);
  }

  public Collection<KLMTemplate> searchTemplates(String criteria)
    throws KLMException
  {
    return spi.searchTemplates(criteria);
  }

  public KLMTemplate getTemplate(String templateName)
    throws KLMException
  {
    return spi.getTemplate(templateName);
  }

  /**
   * The two getTemplate overloads differ only in whether an application name is passed, and each
   * goes straight to the matching SPI overload.
   */
  public KLMTemplate getTemplate(String applicationName, String templateName)
    throws KLMException
  {
    return spi.getTemplate(applicationName, templateName);
  }

  public Collection<KLMTemplate> getTemplates(String applicationName)
    throws KLMException
  {
    return spi.getTemplates(applicationName);
  }
}

//Local Variables:
//mode: java
//c-basic-offset: 2
//End:
