package com.ibm.sklm.server.migrate.v2v.helper;

import com.ibm.sklm.server.migrate.v2v.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class JAXBHelper 
{	
	
	/**
	 * gets the XMLGregorianCalendar given a JAVA Date
	 * @param date
	 * @return the XMLGregorianCalendar
	 * @throws DatatypeConfigurationException
	 */
	public static XMLGregorianCalendar getGregorianCalendar(Date date) throws DatatypeConfigurationException
	{
		// A null date maps to null, so optional date columns stay absent in the XML.
		if(date == null)
			return null;
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setTime(date);
	    return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
	}
	
	/**
	 * add the provided row object to the provided table
	 * @param table
	 * @param row
	 * @throws KLMException
	 */
	public static void addRow(Object table, Object row) throws KLMException
	{
		try 
		{
			// The table must expose a public getRow(). If that returns something other than a
			// List, the row is silently dropped.
			Method method = table.getClass().getMethod("getRow");
			method.setAccessible(true);
			Object returnObj = method.invoke(table);
			// Reflection failures are wrapped as KLMException, so callers see one exception type
			// for a missing getter or a wrong row type.
			if(returnObj instanceof java.util.List<?>)
			{
				java.util.List rows = (java.util.List)returnObj;
				rows.add(row);
			}
		} 
		catch (Exception e) 
		{
			throw new KLMException(e);
		}	
	}
	
	/**
	 * returns row objects of a table
	 * @param table
	 * @return
	 * @throws KLMException
	 */
	public static List getRows(Object table) throws KLMException
	{
		// Reads the "row" field directly and not through getRow(), so the result is null if the
		// list was never created.
		return (java.util.List) getField(table, "row");
	}
	
	/**
	 * sets a field to the provided value
	 * @param obj
	 * @param javaFieldName
	 * @param value
	 * @throws KLMException
	 */
	public static void setField(Object obj, String javaFieldName, Object value) throws KLMException
	{
		try 
		{
			// getDeclaredField only finds fields declared on the runtime class itself, so an
			// inherited field throws NoSuchFieldException, wrapped as KLMException.
			Field field = obj.getClass().getDeclaredField(javaFieldName);
			field.setAccessible(true);
			field.set(obj, value);
		} 
		catch (Exception e) 
		{
			throw new KLMException(e);
		}	

	}
	
	/**
	 * returns the value of the named field of obj
	 * @param obj
	 * @param javaFieldName
	 * @return
	 * @throws KLMException
	 */
	public static Object getField(Object obj, String javaFieldName) throws KLMException
	{
		try 
		{
			Field field = obj.getClass().getDeclaredField(javaFieldName);
			field.setAccessible(true);
			return field.get(obj);
		} 
		catch (Exception e) 
		{
			throw new KLMException(e);
		}	
	}

	/**
	 * returns the column details of all declared fields of the row object
	 * @param obj
	 * @return 
	 */
	public static List<TableColumnDetails> getAllTableColumnDetails(Object obj)
	{
		List<TableColumnDetails> tableColumnNameList = new ArrayList<TableColumnDetails>();
		Class rowClass = obj.getClass();
		Field fields[] = rowClass.getDeclaredFields(); 
		for(Field field : fields) 
		{
			field.setAccessible(true);
			XmlElement element = field.getAnnotation(XmlElement.class);
			// Every declared field must carry an XmlElement annotation, or element is null and
			// this throws a NullPointerException. A synthetic or untagged field in the row class
			// breaks this.
			tableColumnNameList.add(new TableColumnDetails(element.name(), field.getName(), null, field.getType()));
		}

		return tableColumnNameList;
	}

	/**
	 * returns a list of all table name details
	 * @param sklmdb
	 * @return
	 */
	public static List<TableNameDetails> getAllTableNameDetails(SKLMDB sklmdb)
	{
		List<TableNameDetails> tableNameDetailList = new ArrayList<TableNameDetails>();
		@SuppressWarnings("rawtypes")
		Class sklmdbClass = sklmdb.getClass();
		Field fields[] = sklmdbClass.getDeclaredFields(); 
		for(Field field : fields) 
		{
			field.setAccessible(true);
			XmlElement element = field.getAnnotation(XmlElement.class);
			// Every field is expected to be a table type with at least one nested class, taken as
			// the row type. A field without one makes getClasses()[0] throw.
			tableNameDetailList.add(new TableNameDetails(element.name(), field.getName(), field.getType(), field.getType().getClasses()[0]));
		}
		
		return tableNameDetailList;
	}
		
	/**
	 * writes to System.out in XML format
	 * @param obj
	 * @throws KLMException
	 */
	public static void toXml(Object obj) throws KLMException
	{
		toXml(obj, System.out);
	}

	/**
	 * reads XML file and creates object of SKLMDB
	 * @param filePath
	 * @return
	 * @throws KLMException
	 */
	public static SKLMDB readXML(String filePath) throws KLMException
	{
		try
		{	
			File f = new File(filePath);
		     
		    JAXBContext jaxbContext = JAXBContext.newInstance(SKLMDB.class);
		 
		    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		    try (InputStream fis = new FileInputStream(f))
		    {
		    	return unmarshalWithoutExternalEntities(jaxbUnmarshaller, fis);
		    }
		
		}
		catch(JAXBException | XMLStreamException | IOException jaxbException)
		{
			throw new KLMException(jaxbException);
		}

	}
	
	/**
	 * reads the XML from InputStream
	 * @param is
	 * @return
	 * @throws KLMException
	 */
	public static SKLMDB readXML(InputStream is) throws KLMException
	{
		// A null stream, as getResourceAsStream returns for a missing resource, fails inside the
		// parser and is not reported as an empty result.
		try
		{	
		    JAXBContext jaxbContext = JAXBContext.newInstance(SKLMDB.class);
		 
		    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		    return unmarshalWithoutExternalEntities(jaxbUnmarshaller, is);
		
		}
		catch(JAXBException | XMLStreamException jaxbException)
		{
			throw new KLMException(jaxbException);
		}

	}

	/**
	 * unmarshals the stream with DTDs and external entities disabled
	 */
	private static SKLMDB unmarshalWithoutExternalEntities(Unmarshaller unmarshaller, InputStream is) throws JAXBException, XMLStreamException
	{
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// Both features are turned off before the reader is created, so the document cannot pull
		// in external entities or a DTD. Both readXML overloads go through here.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		XMLStreamReader reader = xif.createXMLStreamReader(is);
		try
		{
			return (SKLMDB) unmarshaller.unmarshal(reader);
		}
		finally
		{
			// The reader is closed even when unmarshalling fails. The stream is left to the
			// caller; the file overload closes it with try-with-resources.
			reader.close();
		}
	}

	
	/**
	 * writes the provided SKLMDB object to the outputstream os
	 * @param obj
	 * @param os
	 * @throws KLMException
	 */
	public static void toXml(Object obj, OutputStream os) throws KLMException
	{
		try
		{
			// A new context is built on every call. Only SKLMDB-bound types can be marshalled,
			// whatever obj is declared as.
			JAXBContext ctx = JAXBContext.newInstance(SKLMDB.class);
			Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			marshaller.marshal(obj, os);
			
		}
		catch(Exception e)
		{
			throw new KLMException(e);
		}
	}

	/**
	 * create backup xml file with provided SKLMDB object
	 * @param outputFilePath
	 * @param sklmdb
	 * @throws KLMException
	 */
	public static void createBackupFile(String outputFilePath, SKLMDB sklmdb) throws KLMException
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(outputFilePath);
			toXml(sklmdb, fos);
		}
		catch(Exception e)
		{
			throw new KLMException(e);
		}
		finally
		{
			// A failing close throws from finally and replaces any exception already raised in the
			// try block.
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					
					throw new KLMException(e);
				}
		}
	}

	public static SKLMDB getMasterDataForTable(String tableName) throws KLMException {

		// Loads "/masterData/<tableName>.xml" from the classpath. For example, table KMT_POLICY
		// reads /masterData/KMT_POLICY.xml.
		return readXML(JAXBHelper.class.getResourceAsStream("/masterData/"+tableName+".xml"));
	}
}
