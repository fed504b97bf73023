package com.ibm.sklm.server.migrate.v2v.manifest.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.ibm.sklm.server.migrate.v2v.manifest.schema package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ibm.sklm.server.migrate.v2v.manifest.schema
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FileType }
     * 
     */
    public FileType createFileType() {
        // JAXB finds this registry by the XmlRegistry annotation. Each method just returns a new
        // empty instance for one schema type.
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
