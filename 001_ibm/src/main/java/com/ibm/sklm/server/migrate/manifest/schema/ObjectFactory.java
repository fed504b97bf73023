package com.ibm.sklm.server.migrate.manifest.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory that JAXB uses to find and create the manifest classes in this package. Any new schema
 * class needs a create method added here.
 */
@XmlRegistry
public class ObjectFactory {
	

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.ibm.sklm.server.migrate.manifest.schema
	 * 
	 */
	public ObjectFactory() {
	}


	/**
	 * Create an instance of {@link FileType }
	 * 
	 */
	public FileType createFileType() {
		return new FileType();
	}

	/**
	 * Create an instance of {@link SourceOSType }
	 * 
	 */
	public SourceOSType createSourceOSType() {
		return new SourceOSType();
	}


	/**
	 * Create an instance of {@link Backup }
	 * 
	 */
	public Backup createBackup() {
		return new Backup();
	}

	/**
	 * Create an instance of {@link KLMType }
	 * 
	 */
	public KLMType createKLMType() {
		return new KLMType();
	}

	/**
	 * Create an instance of {@link InfoType }
	 * 
	 */
	public InfoType createInfoType() {
		return new InfoType();
	}

}
