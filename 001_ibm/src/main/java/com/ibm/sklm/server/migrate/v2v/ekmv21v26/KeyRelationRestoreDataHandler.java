/*
 * Encrypts the KEYPASSWORD string of every row in a KMT_KEYSTR_RN table's numbered backup XML
 * files and rewrites each file in place. The pre-restore step acts only when the upper-cased table
 * name ends in KMT_KEYSTR_RN. For KMT_CERTSTR_RN it returns at once, so only
 * postRestoreTableProcessing does work for that table. Unlike the KEYDATA handlers, it keeps no
 * count of encrypted rows.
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
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restore handler for KMT_KEYSTR_RN: it encrypts each row's KEYPASSWORD string in the table's
 * backup XML files before restore. It restores KMT_CERTSTR_RN too; after either table it points
 * the rows at the server's key store.
 */
public class KeyRelationRestoreDataHandler implements ITableRestoreDataHandler {
	private static KMSDebug debug = KMSDebug.getInstance();
	private static final String KMTKEYSTRRN = "KMT_KEYSTR_RN";

	protected void log(String txt) {
		// Traces under the "all" component, not "migrate", and also prints to standard output.
		debug.trace("all", this.getClass().getName(), "log", txt);
		System.out.println(txt);
	}

	private List<String> getFilesForTable(String tableName, File[] allFiles) {
		// Requires digits right after the name. For KMT_KEYSTR_RN, KMT_KEYSTR_RN3.xml is picked,
		// but KMT_CERTSTR_RN3.xml is not.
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
		String encrypted = null;
		String tableName = tableNameDetails.getTableName();
		
		log(METHOD + " tableName=" + tableName);
		
		// KMT_CERTSTR_RN fails this suffix test, so its backup files are never read or rewritten
		// here.
		if (!tableName.toUpperCase().endsWith(KMTKEYSTRRN)){
			log("Exit : "+METHOD+", table is not "+KMTKEYSTRRN);
			return;
		}
		
		try {
			log(METHOD+", Loading backupFile "+backpFilePath);
			File []files = backupDir.listFiles();
			List<String> fileList = getFilesForTable(tableName, files);
			for (String filePath:fileList){
				
				sklmdb = JAXBHelper.readXML(filePath);
				
				List<SKLMDB.KMTKEYSTRRN.Row> keyList = sklmdb.getKMTKEYSTRRN().getRow();
				String password = null;
				
				log (METHOD+", Encryption Key data. ");
				for (SKLMDB.KMTKEYSTRRN.Row keyStrRn: keyList){
					password=keyStrRn.getKEYPASSWORD();
					// Uses the String overload of encrypt, so the encrypted password is stored
					// back as a string in the same row object.
					encrypted = EncryptionManager.getInstance().encrypt(password);
					keyStrRn.setKEYPASSWORD(encrypted);
				}
				log (METHOD+", Key data encryption complete. ");
				
				log (METHOD+", Writing Key data to backup file."+filePath);
				// Overwrites the file that was just read, leaving the backup holding only the
				// encrypted passwords.
				fout = new FileOutputStream(filePath);
				JAXBHelper.toXml(sklmdb, fout);
				fout.flush();
				fout.close();
				// Nulling after close keeps the finally block from closing the stream a second
				// time.
				fout = null;
				log(METHOD+", File writing complete. ");
			}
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
		// The migration's key store row is skipped, so its keys and certificates join the server's own key store.
		PreparedStatement st = conn.prepareStatement("UPDATE " + tableName
				+ " SET KEYSTOREID = (SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = ?)");
		// Matches the config.keystore.name default listed in MigrationHandlerEKMV21_V26.
		st.setString(1, "defaultKeyStore");
		st.executeUpdate();
		st.close();
	}

}
