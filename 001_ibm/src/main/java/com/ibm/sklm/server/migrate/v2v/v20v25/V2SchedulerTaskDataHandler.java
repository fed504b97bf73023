/*
 * Exports scheduled rollover tasks from KMT_SCH_TASK into scheduledTasks.txt in the parent
 * directory of the backup path, then adds that file to filePaths for later steps. Each task whose
 * NEXTFIRETIME has not passed becomes one line of six fields: the quoted task id without dots, the
 * quoted name, the numeric rollover type, the quoted entity name, the quoted yyyy-MM-dd fire date
 * and the quoted device type. The task NAME supplies the rollover type, task type and entity id as
 * parts separated by "|". Helper queries resolve the entity id to a group name or a certificate
 * alias.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class V2SchedulerTaskDataHandler extends GenericTableDataHandler {

    public static final String QUOTE = "\"";
    public static final String COMMA = ",";

    protected static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_SCH_TASK.name();
    protected static final String SEL_SQL = "SELECT TASKID, TASKTYPE, NAME ,NEXTFIRETIME FROM " + TABLE_NAME;

    @Override
    public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath,
            List<String> filePaths) throws Exception {

        super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
        
        File backupFile = new File(backupFilePath);
        String migdir = backupFile.getParentFile().getAbsolutePath() + File.separator + File.separator;
        String rollOverTasksFile = migdir + "scheduledTasks.txt";

        log("Extracting data from KMT_SCH-TASK table and writing the task info to  file " + rollOverTasksFile);
        File f = new File(rollOverTasksFile);
        // Earlier output is removed so the file holds only this run's tasks.
        if (f.exists())
            f.delete();

        BufferedWriter bufw = null;
        try {
            FileOutputStream os = new FileOutputStream(f);
            OutputStreamWriter osw = new OutputStreamWriter(os);
            // Text is written in the platform default encoding, since the OutputStreamWriter gets
            // no charset.
            bufw = new BufferedWriter(osw);
        } catch(Exception e1) {
            if (bufw != null)
                bufw.close();
            throw e1;
        }

        Statement selSt = srcCon.createStatement();
        ResultSet selRS = selSt.executeQuery(SEL_SQL);
        while (selRS.next()) {
            // Expired tasks are skipped rather than written; taskExpired decides which values
            // count as expired.
            if (taskExpired(selRS.getObject("NEXTFIRETIME"))) {
                log("Rollover task " + selRS.getString("NAME") + " has expired. Skipping this task");
                continue;
            }
            
            String taskId = selRS.getString("TASKID");
            String taskName = selRS.getString("NAME");
            Double nextFireTime = selRS.getDouble("NEXTFIRETIME");
            String rollOverTypeStr = null;
            String taskTypeStr = null;
            String entityId = null;

            // Only the first three parts are used, so "LTO_X|T1|g-1&LTO" gives "LTO_X", "T1" and
            // "g-1&LTO". StringTokenizer skips empty parts, so "A||B" yields only two tokens.
            StringTokenizer st = new StringTokenizer(taskName, "|");
            if (st.hasMoreTokens()) {
            	rollOverTypeStr = st.nextToken();
            }
            if (st.hasMoreTokens()){
            	taskTypeStr= st.nextToken();
            }
            if (st.hasMoreTokens())
            	entityId = st.nextToken();
            
            // strip the dots from the task id
            taskId = taskId.replace(".", "");
            
            String entityName = "";
            int rollOverType = 0;
            
            log("rollOverType="+rollOverTypeStr+" taskType="+taskTypeStr+" entityId="+entityId);
            
            // A name with fewer than three non-empty parts stops the whole table's export with an
            // exception.
            if (rollOverTypeStr == null || taskTypeStr == null || entityId == null) {
            	throw new Exception(taskName + " - This  roll over task is not in the correct format");
            }
            
            // Unmatched prefixes keep deviceType "" and rollOverType 0, so below they are looked
            // up as groups.
            String deviceType = "";
            if (rollOverTypeStr.equals("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
            	deviceType = "3592";
            	rollOverType = 1;
            } else if(rollOverTypeStr.equals("JAG_SYSTEM_PARTNER_ROLLOVER")) {
            	deviceType = "3592";
            	rollOverType = 2;
            }
            else if (rollOverTypeStr.startsWith("LTO")) {
            	deviceType = "LTO";
            	rollOverType = 0;
            }
            
            // date format yyyy-mm-dd
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            // The value is taken as epoch milliseconds and formatted in the JVM default time zone.
            // A SQL NULL reads as 0, giving the epoch day.
            long fireTimeMillis = (long)nextFireTime.doubleValue();
            String dateStr = dateFormatter.format(new Date(fireTimeMillis));
            
            entityName = entityId;
            // the entity id may carry the device type in the format
            // <UUID>&<deviceType>
            if (entityId.contains("&")) {
            	// Only the first '&' splits, and the part after it overrides the device type:
            	// "abc&LTO" gives entity "abc" and device "LTO".
            	entityName = entityId.substring(0, entityId.indexOf('&'));
            	deviceType = entityId.substring(entityId.indexOf('&')+1);
            }
            
            // if the rollover entity is group, get the group name
            // otherwise get the certificate alias
            if (rollOverType == 0) {
            	// Type 0 resolves a group name and types 1 and 2 a certificate alias. Both return
            	// "" when nothing is found, leaving the entity field empty.
            	entityName = getGroupNameForKeyGroup(srcCon, entityName);
            } else if (rollOverType == 1 || rollOverType == 2) {
            	entityName = getAliasForCertificate(srcCon, entityName);
            }
            
            // Produces, for example, "123","LTO_X|T1|g-1",0,"grp","<yyyy-MM-dd>","LTO" followed by
            // a newline.
            String formattedTaskStr =
            	new StringBuilder()
            	.append(QUOTE).append(taskId).append(QUOTE).append(COMMA)
                .append(QUOTE).append(taskName).append(QUOTE).append(COMMA)
                .append(rollOverType).append(COMMA)
                .append(QUOTE).append(entityName).append(QUOTE).append(COMMA)
                .append(QUOTE).append(dateStr).append(QUOTE).append(COMMA)
                .append(QUOTE).append(deviceType).append(QUOTE)
                .append("\n")
               .toString();
            
            log("Writing Formatted task to file - "+formattedTaskStr);
            try {
                bufw.write(formattedTaskStr);
            } catch(IOException e) {
                if (bufw != null)
                    bufw.close();
                throw e;
            }
        }
        selRS.close();
        selSt.close();

        try {
            if (bufw != null)
                bufw.close();
        } catch(IOException e) {
            throw e;
        }
        
        filePaths.add(rollOverTasksFile);
    }
    
    
    /**
     * Only BigDecimal values are compared, as epoch milliseconds, against the current time. Null
     * or any other type counts as not expired, so those tasks are exported.
     */
    private boolean taskExpired(Object obj) {
    	if (obj == null)
    		return false;
    	if (obj instanceof BigDecimal) {
    		BigDecimal val = (BigDecimal)obj;
    		Date taskDate = new Date(val.longValue());
    		Date now = new Date();
    		if (now.after(taskDate))
    			return true;
    		else
    			return false;
    	}
    	return false;
    }

    /**
     * Returns the alias joined through KMT_CERTSTR_RN for the certificate UUID, or "" when no row
     * matches, the alias is null, or the query fails before a value is read.
     */
    private String getAliasForCertificate(Connection con, String uuid) {
    	String alias = "";
    	try {
    		String sql = "SELECT KMT_CERTSTR_RN.ALIAS from KMT_CERT, KMT_CERTSTR_RN where KMT_CERT.UUID= ? AND KMT_CERT.UUID=KMT_CERTSTR_RN.UUID";
    		PreparedStatement aliasSt = con.prepareStatement(sql);
    		aliasSt.setString(1, uuid);
    		ResultSet aliasRS = aliasSt.executeQuery();
    		if (aliasRS.next()){
    			alias = aliasRS.getString(1);
    		} 
    		if (alias == null)
    			alias = "";
    	} catch (Exception e) {
    		// ignore and fall back to the current alias
    	}
    	return alias;
    }

    /**
     * Follows the same pattern for KMT_GROUP: returns the group name, or "" when no row matches,
     * the name is null, or the query fails before a value is read.
     */
    private String getGroupNameForKeyGroup(Connection con, String uuid) {
    	String alias = "";
    	try {
    		String sql = "SELECT GROUPNAME from KMT_GROUP WHERE UUID = ?";
    		PreparedStatement aliasSt = con.prepareStatement(sql);
    		aliasSt.setString(1, uuid);
    		ResultSet aliasRS = aliasSt.executeQuery();
    		if (aliasRS.next()){
    			alias = aliasRS.getString(1);
    		} 
    		if (alias == null)
    			alias = "";
    	} catch (Exception e) {
    		// ignore and fall back to the current group name
    	}
    	return alias;
    }

}
