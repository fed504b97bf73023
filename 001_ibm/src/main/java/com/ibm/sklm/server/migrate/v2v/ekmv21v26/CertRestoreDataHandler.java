/*
 * Encrypts the KEYDATA bytes of every row in a KMT_CERT table's backup XML files, then writes each
 * file back to the same path. preTableRestoreProcessing picks the table's numbered files with
 * getFilesForTable, loads each through JAXBHelper, swaps each row's KEYDATA for the output of
 * EncryptionManager, and rewrites the file. The other three interface methods do nothing.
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

public class CertRestoreDataHandler implements ITableRestoreDataHandler {
	private static KMSDebug debug = KMSDebug.getInstance();
	private static final String KMTCERT = "KMT_CERT";

	protected void log(String txt) {
		debug.trace("migrate", this.getClass().getName(), "log", txt);
		System.out.println(txt);
	}

	private List<String> getFilesForTable(String tableName, File[] allFiles) {
		// Matches absolute paths that end in a separator, the table name as passed in, one or more
		// digits, then xml. The backslash makes a Windows separator literal. For KMT_CERT,
		// /bk/KMT_CERT1.xml and /bk/KMT_CERT12.xml match, but /bk/KMT_CERTSTR_RN1.xml does not,
		// because digits must follow the name.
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

		log("Entry : "+METHOD);
		SKLMDB sklmdb;
		FileOutputStream fout = null;
		byte[] encrypted = null;
		String tableName = tableNameDetails.getTableName();
		File backupDir = new File(backpFilePath);
		
		log(METHOD + " tableName=" + tableName);
		
		// The upper-cased name is tested by suffix. Any other table returns here and its files are
		// left unchanged.
		if (!tableName.toUpperCase().endsWith(KMTCERT)){
			log("Exit : "+METHOD+", table is not "+KMTCERT);
			return;
		}

		try {
			log(METHOD+", Loading backupFile "+backpFilePath);
			System.out.println("Loading backup directory "+backpFilePath);
			File []files = backupDir.listFiles();
			List<String> fileList = getFilesForTable(tableName, files);
			int encCount = 0;
			for (String filePath:fileList){
				
				sklmdb = JAXBHelper.readXML(filePath);
				
				List<SKLMDB.KMTCERT.Row> certList = sklmdb.getKMTCERT().getRow();
				byte [] rowData = null;
				
				log (METHOD+", Encryption certificate data. ");
				// The rows are changed only in the loaded object. Running this twice on the same
				// files would encrypt bytes that are already encrypted.
				for (SKLMDB.KMTCERT.Row cert: certList){
					rowData = cert.getKEYDATA();
					encrypted = EncryptionManager.getInstance().encrypt(rowData);
					cert.setKEYDATA(encrypted);
					encCount++;
				}
				log (METHOD+", Certificate data encryption complete. ");
				
				log (METHOD+", Writing certificate data to backup file."+filePath);
				fout = new FileOutputStream(filePath);
				JAXBHelper.toXml(sklmdb, fout);
				fout.flush();
				fout.close();
				// Cleared after a normal close, so the finally block closes only a stream left
				// open by a failed write.
				fout = null;
				log(METHOD+", File writing complete. ");
			}
			
			log(METHOD+", Total "+encCount+" certificates are encrypted. ");
		} catch (EncryptionException encx){
			log("Exit : "+METHOD + ", unable to encrypt certificate dat,: "+encx.getMessage());
			throw encx;
		} catch (FileNotFoundException fex){
			log("Exit : "+METHOD + ",canot write to file, "+backpFilePath+"not found.");
			throw fex;
		} catch (IOException ioex){
			log("Exit : "+METHOD + ", error writing to file, "+backpFilePath + ioex.getMessage());
			throw ioex;
		}catch (KLMException kex){
			log("Exit : "+METHOD + ", Error accessing file. "+backpFilePath + kex.getMessage());
			throw kex;
		} finally{
			if (fout!=null){
				fout.flush();
				fout.close();
			}
		}
		log("Exit : "+METHOD);	}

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
