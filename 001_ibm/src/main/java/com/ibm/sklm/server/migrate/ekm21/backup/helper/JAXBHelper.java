/*
 * Reflection and JAXB helpers for the migration database model. The reflection methods read and
 * write fields of generated table classes by name and list their columns or tables from XmlElement
 * annotations. readXML and the toXml methods convert between XML and an SKLMDB tree, binding a
 * fresh JAXBContext on each call, and createBackupFile writes that XML to a file. Every checked
 * failure is wrapped in KeyManagerException.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.ekm21.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class JAXBHelper {

	/**
	 * Calls the public getRow() accessor and appends to the list it returns; if the result is not
	 * a List, nothing is added and no error is raised.
	 */
	public static void addRow(Object jaxbObject, Object rowObject) throws KeyManagerException {

		try {
			Method getterMethod = jaxbObject.getClass().getMethod("getRow", new Class[] {});
			getterMethod.setAccessible(true);

			Object rowsObj = getterMethod.invoke(jaxbObject);
			if (rowsObj instanceof List)
				((List) rowsObj).add(rowObject);

		} catch (Exception e) {
			throw new KeyManagerException(e);
		}
	}

	/**
	 * Reads the field named "row" directly instead of calling getRow().
	 */
	public static List getRows(Object jaxbObject) throws KeyManagerException {
		return (List) getField(jaxbObject, "row");
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not on its
	 * superclasses.
	 */
	public static void setField(Object jaxbObject, String name, Object value) throws KeyManagerException {
		try {
			Field val = jaxbObject.getClass().getDeclaredField(name);
			val.setAccessible(true);
			val.set(jaxbObject, value);
		} catch (Exception e) {
			throw new KeyManagerException(e);
		}

	}

	// Returns the value of a jaxb field
	public static Object getField(Object jaxbObject, String name) throws KeyManagerException {
		try {
			Field val = jaxbObject.getClass().getDeclaredField(name);
			val.setAccessible(true);
			return val.get(jaxbObject);
		} catch (Exception e) {
			throw new KeyManagerException(e);
		}
	}

	// Returns the column details for each declared field of a JAXB class
	public static List<TableColumnDetails> getAllTableColumnDetails(Object jaxbObject) {

		List<TableColumnDetails> tdList = new ArrayList<TableColumnDetails>();

		// Every declared field must carry XmlElement, since el.name() is called without a null
		// check; the third detail value is always null.
		Field[] declaredFields = jaxbObject.getClass().getDeclaredFields();
		for (Field f : declaredFields) {
			f.setAccessible(true);
			XmlElement el = f.getAnnotation(XmlElement.class);
			TableColumnDetails td = new TableColumnDetails(el.name(), f.getName(), null, f.getType());

			tdList.add(td);
		}
		return tdList;
	}

	// Returns the table details for each declared field of the database class
	public static List<TableNameDetails> getAllTableNameDetails(SKLMDB db) {

		List<TableNameDetails> tdList = new ArrayList<TableNameDetails>();

		Field[] declaredFields = db.getClass().getDeclaredFields();
		for (Field f : declaredFields) {
			f.setAccessible(true);
			XmlElement el = f.getAnnotation(XmlElement.class);
			// Each field type must declare at least one public member class, such as the Row class
			// inside a table type; the first one returned by getClasses is taken as the row type.
			TableNameDetails td = new TableNameDetails(el.name(), f.getName(), f.getType(), f.getType().getClasses()[0]);
			tdList.add(td);
		}
		return tdList;
	}

	public static void toXml(Object object) throws KeyManagerException {

		// Writes formatted XML to standard output.
		toXml(object, System.out);
	}

	public static SKLMDB readXML(String xml) throws KeyManagerException {

		try {
			File xmlFile = new File(xml);

			JAXBContext jaxbContext = JAXBContext.newInstance(SKLMDB.class);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// DTDs and external entities are switched off on the StAX reader before JAXB sees the
			// document.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			try (InputStream in = new FileInputStream(xmlFile)) {
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				// The root element must unmarshal to SKLMDB, or the cast fails with a
				// ClassCastException, which is not wrapped.
				return (SKLMDB) jaxbUnmarshaller.unmarshal(reader);
			}
		} catch (JAXBException | XMLStreamException | IOException e) {
			throw new KeyManagerException(e);
		}
	}

	// return document view of an object in xml format
	public static void toXml(Object object, OutputStream os) throws KeyManagerException {

		try {
			// The context knows SKLMDB and the classes it reaches, so the object passed must be
			// one of those types.
			JAXBContext jaxbContext = JAXBContext.newInstance(SKLMDB.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			jaxbMarshaller.marshal(object, os);

		} catch (Exception e) {
			throw new KeyManagerException(e);
		}
	}

	// writes the database data as xml to the given file
	public static void createBackupFile(String fileName, SKLMDB dbData) throws KeyManagerException {

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(fileName);
			// Marshalling errors are wrapped; the stream is closed in finally, and a close failure
			// is wrapped too.
			toXml(dbData, fos);

		} catch (Exception e) {
			throw new KeyManagerException(e);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					throw new KeyManagerException(e);
				}
		}
	}

}
