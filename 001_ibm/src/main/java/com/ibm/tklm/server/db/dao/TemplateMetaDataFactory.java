/*
 * Lazily created shared factory that TemplateMetaDataEntity.create calls to obtain the
 * TklmTemplate it returns for a given KLMTemplate.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

class TemplateMetaDataFactory {

	private static TemplateMetaDataFactory factory = null;

	public static TemplateMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new TemplateMetaDataFactory();
		}
		return factory;
	}

	TklmTemplate create(KLMTemplate keyTemplate) {
		return new TklmTemplate();
	}
}
