/*
 * Encrypts the KEYDATA bytes of each row in a KMT_KEY table's numbered backup XML files and
 * overwrites each file with the result. preTableRestoreProcessing finds the files with
 * getFilesForTable, reads each through JAXBHelper, and replaces every row's KEYDATA with
 * EncryptionManager output. It then serializes the object back to the same path and logs the total
 * row count. The remaining interface methods are empty or return false.
 */
package com.ibm.sklm.server.migrate.v2v.ekmv21v26;

import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyRestoreDataHandler implements ITableRestoreDataHandler {
	private static KMSDebug debug = KMSDebug.getInstance();
	private static final String KMTKEY = "KMT_KEY";

	protected void log(String txt) {
		debug.trace("migrate", this.getClass().getName(), "log", txt);
		System.out.println(txt);
	}

	private List<String> getFilesForTable(String tableName, File[] allFiles) {
		// The name is inserted into the pattern as given and must be followed directly by digits.
		// For KMT_KEY, KMT_KEY7.xml matches, but KMT_KEYSTR_RN7.xml does not.
		Pattern pattern = Pattern.compile(".*\\"+File.separator+tableName+"(\\d+).xml");
		List<String> files = new ArrayList<String>();
		String filePath = null;
		Matcher matcher = null;
		for (File file:allFiles){
			filePath = file.getAbsolutePath();
			matcher = pattern.matcher(filePath);
			if (matcher.matches()){
				log(matcher.group(0));
				log(matcher.group(1));
				files.add(filePath);
			}
		}
		return files;
	}
	public void preTableRestoreProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backpFilePath) throws Exception {
		String METHOD = "preTableRestoreProcessing(conn, tableNameDetails, backpFilePath)";
		
		File backupDir = new File(backpFilePath);
		log("Entry : "+METHOD);
		SKLMDB sklmdb;
		FileOutputStream fout = null;
		byte[] encrypted = null;
		String tableName = tableNameDetails.getTableName();
		
		log(METHOD + " tableName=" + tableName);
		
		// KMT_KEYSTR_RN does not end in KMT_KEY, so that table returns here untouched.
		if (!tableName.toUpperCase().endsWith(KMTKEY)){
			log("Exit : "+METHOD+", table is not "+KMTKEY);
			return;
		}
		try {
			log(METHOD+", Loading backupFile "+backpFilePath);
			File []files = backupDir.listFiles();
			List<String> fileList = getFilesForTable(tableName, files);
			// Summed over all matched files. It stays 0 and is logged as 0 when no file matches.
			int encCount = 0;
			for (String filePath:fileList){
				
				sklmdb = JAXBHelper.readXML(filePath);
				
				List<SKLMDB.KMTKEY.Row> keyList = sklmdb.getKMTKEY().getRow();
				byte [] rowData = null;
				
				log (METHOD+", Encryption Key data. ");
				for (SKLMDB.KMTKEY.Row key: keyList){
					// Each row's bytes are replaced in the loaded object. Repeating the method on
					// the same files would encrypt them again.
					rowData = key.getKEYDATA();
					encrypted = EncryptionManager.getInstance().encrypt(rowData);
					key.setKEYDATA(encrypted);
					encCount++;
				}
				log (METHOD+", Key data encryption complete. ");
				
				log (METHOD+", Writing Key data to backup file."+filePath);
				// The write replaces the original file, so a failure mid-write can leave it partly
				// written.
				fout = new FileOutputStream(filePath);
				JAXBHelper.toXml(sklmdb, fout);
				fout.flush();
				fout.close();
				// Set to null after closing so the finally block acts only when the write loop
				// threw.
				fout = null;
				log(METHOD+", File writing complete. ");
			}
			
			log(METHOD+", Total "+encCount+" keys are encrypted. ");
		} catch (EncryptionException encx){
		log("Exit : "+METHOD + ", unable to encrypt certificate dat,: "+encx.getMessage());
		throw encx;
		} catch (FileNotFoundException fex){
			// Caught before IOException, its superclass. Each handler logs and rethrows the same
			// exception.
			log("Exit : "+METHOD + ",canot write to file, "+backpFilePath+"not found.");
			throw fex;
		} catch (IOException ioex){
			log("Exit : "+METHOD + ", error writing to file, "+backpFilePath + ioex.getMessage());
			throw ioex;
		}catch (KLMException kex){
			log("Exit : "+METHOD + ", Error loading file to object. "+backpFilePath);
			throw kex;
		} finally{
			if (fout!=null){
				fout.flush();
				fout.close();
			}
		}
		log("Exit : "+METHOD);
		
	}

	@Override
	public void processDefaultValues(TableNameDetails tableNameDetails, String databaseSchema,
			Connection conn, List<String> defaultFiles) throws Exception {
		
	}

	@Override
	public boolean handleTemplateData(SKLMDB sklmdb) throws KLMException {
		return false;
	}

	@Override
	public void postRestoreTableProcessing(Connection conn, String tableName)
			throws Exception {
		
	}

}
