/*
 * Reads and edits JAXB-bound objects by reflection, so callers can handle generated table classes
 * without knowing their types. Rows are reached through a public getRow() method or a declared
 * field named row. Field values are read and written directly on declared fields. The @XmlElement
 * names on fields become table and column descriptors. readXML and the two toXml methods convert
 * between XML and an SKLMDB tree, and each call builds a new JAXBContext from SKLMDB.class. The
 * row, field and XML methods rethrow their checked failures wrapped in KLMException.
 */
package com.ibm.sklm.server.migrate.helper;

import com.ibm.sklm.server.migrate.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	 * Calls the public no-argument getRow() found on the table's runtime class and appends to the
	 * list it returns. If getRow returns null or anything that is not a List, the row is dropped
	 * without an error.
	 */
	public static void addRow(Object table, Object row) throws KLMException {
		try {
			Method method  = table.getClass().getMethod("getRow");
			method.setAccessible(true);
			Object returnObj = method.invoke(table);
			if( returnObj instanceof List ) {
				List rows = (List)returnObj;
				rows.add(row);
			}
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}

	/**
	 * Does the same lookup as addRow but appends every entry. A null addRows leaves the table
	 * unchanged.
	 */
	public static void addRows(Object table, List<Object> addRows) throws KLMException {
		try {
			Method method  = table.getClass().getMethod("getRow");
			method.setAccessible(true);
			Object returnObj = method.invoke(table);
			if( returnObj instanceof List ) {
				List rows = (List)returnObj;
				if( addRows != null ) {
					rows.addAll(addRows);
				}
			}
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}
	
	/**
	 * Reads the field named row directly rather than calling getRow, so the result is whatever the
	 * field holds, null included.
	 */
	public static List getRows(Object table) throws KLMException {
		return (List<Object>)getField(table, "row");
	}
	
	public static void setField(Object obj, String javaFieldName, Object value) throws KLMException {
		try {
			setFieldWithoutException(obj, javaFieldName, value);
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}

	/**
	 * getDeclaredField searches only the object's own class, so an inherited field raises
	 * NoSuchFieldException. setAccessible allows protected or private JAXB fields to be written.
	 */
	private static void setFieldWithoutException(Object obj, String javaFieldName,
			Object value) throws NoSuchFieldException, IllegalAccessException {
		Field field = obj.getClass().getDeclaredField(javaFieldName);
		field.setAccessible(true);
		field.set(obj, value);
	}
	
	/**
	 * Copies each map value whose key equals a declared field's Java name. Keys with no matching
	 * field are ignored, and null values leave the field as it was, so this method cannot clear a
	 * field. A value of the wrong type fails in field.set after earlier fields may already have
	 * been set.
	 */
	public static void setFields(Object obj, Map<String, Object> fieldsMap) throws KLMException {
		try {
			Field[] fields = obj.getClass().getDeclaredFields();
			for( int i=0; i<fields.length; i++ ) {
				Field field = fields[i];
				Object value = fieldsMap.get(field.getName());
				if( value != null ) {
					field.setAccessible(true);
					field.set(obj, value);
				}
			}
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}

	public static Object getField(Object obj, String javaFieldName) throws KLMException {
		try {
			Field field = obj.getClass().getDeclaredField(javaFieldName);
			field.setAccessible(true);
			return field.get(obj);
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}
	

	public static List<TableColumnDetails> getAllTableColumnDetails(Object obj) {
		List<TableColumnDetails> tableColumnNameList = new ArrayList<TableColumnDetails>();
		Class rowClass = (Class)obj.getClass();
		Field[] fields = rowClass.getDeclaredFields();
		for( Field field : fields ) {
			field.setAccessible(true);
			XmlElement element = field.getAnnotation(XmlElement.class);
			tableColumnNameList.add(new TableColumnDetails(element.name(), field.getName(), null, field.getType()));
		}
		return tableColumnNameList;
	}

	/**
	 * Treats each declared field of SKLMDB as one table, passing its element name, field name,
	 * field type and the first public member class of that type. A field type with no public
	 * member class makes getClasses()[0] throw ArrayIndexOutOfBoundsException.
	 */
	public static List<TableNameDetails> getAllTableNameDetails(SKLMDB sklmdb) {
		List<TableNameDetails> tableNameDetailList = new ArrayList<TableNameDetails>();
		Field[] fields = sklmdb.getClass().getDeclaredFields();
		for( Field field : fields ) {
			field.setAccessible(true);
			XmlElement element = field.getAnnotation(XmlElement.class);
			tableNameDetailList.add(new TableNameDetails(element.name(), field.getName(),
					field.getType(), field.getType().getClasses()[0]));
		}
		return tableNameDetailList;
	}

	/**
	 * Builds the same descriptors as getAllTableNameDetails, keyed by XML element name. If two
	 * fields share an element name, the one reflected later replaces the earlier one.
	 */
	public static Map<String, TableNameDetails> getAllTableNameDetailsMap(SKLMDB sklmdb) {
		Map<String, TableNameDetails> tableNameDetailList = new HashMap<String, TableNameDetails>();
		Field[] fields = sklmdb.getClass().getDeclaredFields();
		for( Field field : fields ) {
			field.setAccessible(true);
			XmlElement element = field.getAnnotation(XmlElement.class);
			tableNameDetailList.put(element.name(), new TableNameDetails(element.name(), field.getName(),
					field.getType(), field.getType().getClasses()[0]));
		}
		return tableNameDetailList;
	}
	
	public static void toXml(Object obj) throws KLMException {
		toXml(obj, System.out);
	}

	public static SKLMDB readXML(String filePath) throws KLMException {
		try {
			File f = new File(filePath);
			// load all necessary JAXB classes
			JAXBContext jaxbContext = JAXBContext.newInstance(SKLMDB.class);
			// create unmarshaller
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// DTDs and external entities are not resolved while reading the file
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			try (FileInputStream in = new FileInputStream(f)) {
				// The XML is parsed through this reader rather than the file directly, which is
				// what makes the two factory settings take effect.
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				// unmarshall the file
				return (SKLMDB) jaxbUnmarshaller.unmarshal(reader);
			}
		} catch (JAXBException | XMLStreamException | IOException e) {
			throw new KLMException(e);
		}
	}
	
	/**
	 * obj must be something a context built from SKLMDB can marshal, otherwise the failure is
	 * wrapped in KLMException. This method does not close os.
	 */
	public static void toXml(Object obj, OutputStream os) throws KLMException {
		try {
			JAXBContext ctx = JAXBContext.newInstance(SKLMDB.class);
			Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(obj, os);
		} catch( Exception e ) {
			throw new KLMException(e);
		}
	}
	
}
