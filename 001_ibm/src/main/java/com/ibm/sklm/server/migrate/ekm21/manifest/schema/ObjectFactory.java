package com.ibm.sklm.server.migrate.ekm21.manifest.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.ibm.sklm.server.migrate.ekm21.manifest.schema package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ibm.sklm.server.migrate.ekm21.manifest.schema
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FileType }
     * 
     */
    public FileType createFileType() {
        // Each factory call returns a fresh, empty instance, and all of its fields stay null until
        // they are set.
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
        // Backup is the only root element in this package, so a JAXBContext built from this
        // factory can unmarshal documents whose top element is Backup.
        return new Backup();
    }

    /**
     * Create an instance of {@link KLMType }
     * 
     */
    public KLMType createKLMType() {
        // The @XmlRegistry annotation lets JAXB find every type in this package through this
        // class; a new schema type needs a matching create method here.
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
