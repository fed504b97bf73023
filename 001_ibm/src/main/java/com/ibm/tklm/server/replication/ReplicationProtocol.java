/*
 * Builds and parses the binary messages exchanged during replication. One is a backup message
 * carrying backup bytes, an identifier, an optional password and a restore-immediately flag; the
 * other is a short restore-result message carrying a status and a time. Every message starts with
 * the same five header bytes, which differ only in the fifth (0x01 in backup messages, 0x02 in
 * restore results), and every parser checks that header before reading later fields. Each backup
 * decoder walks the layout written by encodeBackupMessage from the start and stops at the field it
 * needs, so any change to the field order must be mirrored in all of them. An IOException while
 * parsing is traced through the shared debug object and turned into null, false or a default
 * response, and checkLength rejects any length prefix larger than the bytes left.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReplicationProtocol {

	/**
	 * Shared tracer used by every method for its entry, exit and error lines; each call passes the
	 * "replication" component and REPPROTCLASS.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();
	private static ReplicationConfig config = null;
	/**
	 * Class name handed to every debug call so that trace lines can be attributed to this class.
	 */
	private static String REPPROTCLASS = "com.ibm.tklm.server.replication.ReplicationProtocol";
    
	/*
	 * Take the byte[] backup data, the backup identifier, and the password, and package them up
	 * according to the layout below:
	 * 
	 * 1 Byte: Version
	 * 1 Byte: MessageIndicator1
	 * 1 Byte: MessageIndicator2
	 * 1 Byte: ReplicationMajorType
	 * 1 Byte: ReplicationMinorType
	 * 1 Byte: Restore immediately flag (0 = restore immediately, 1 = don't)
	 * 8 Byte: Long: length of the backup data
	 * 
	 * Then follow the backup identifier, the password and the backup data.
	 *  The identifier and the password each have an int prefixed to them giving their length in chars.
	 *  Password is optional (can be null) and if it is, writes 0, and doesn't write the password
	 */
	 
	public byte[] encodeBackupMessage(byte[] backupData, String backupidentifier, String password, boolean cloneRestoreImmediately){
		// backupData and backupidentifier must be non-null because their lengths are read
		// directly; only the password may be null. Worked size: identifier "ab", a null password
		// and 3 data bytes give 6 header bytes + 8 + 4 + 4 + 4 + 3 = 29 bytes.
		debug.entry("replication", REPPROTCLASS, "encodeBackupMessage()");

		Byte version = (byte)0x01; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x20;
		Byte replicationMajorType = (byte)0x10;
		Byte replicationMinorType = (byte)0x01;
		// The flag runs opposite to the usual boolean byte: 0x00 means restore immediately and
		// 0x01 means wait. decodeCloneRestoreImmediatelyFromMessage relies on exactly this
		// mapping.
		Byte cloneRestoreImmediatelyTrue = (byte)0x00;
		Byte cloneRestoreImmediatelyFalse = (byte)0x01;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			dos.writeByte(version.byteValue());
			dos.writeByte(messageIndicator1.byteValue());
			dos.writeByte(messageIndicator2.byteValue());
			dos.writeByte(replicationMajorType.byteValue());
			dos.writeByte(replicationMinorType.byteValue());
			if(cloneRestoreImmediately){
				dos.writeByte(cloneRestoreImmediatelyTrue.byteValue());
			}else{
				dos.writeByte(cloneRestoreImmediatelyFalse.byteValue());
			}		
			// The data length is written here, ahead of the identifier and password, even though
			// the data itself comes last. Decoders read it at this point and use it only after
			// skipping both strings.
			dos.writeLong(backupData.length);
			// The prefix is String.length(), a count of UTF-16 chars rather than bytes, and
			// writeChars emits two bytes per char. So "ab" becomes 00 00 00 02 followed by 00 61
			// 00 62.
			dos.writeInt(backupidentifier.length());
			dos.writeChars(backupidentifier);
			if(password == null){
				// A zero prefix with no chars after it marks a missing password. Decoders treat
				// any prefix of zero or less as no password, so an empty string and null encode
				// the same way.
				dos.writeInt(0);
			}else{
				dos.writeInt(password.length());
				dos.writeChars(password);
			}
			dos.write(backupData);			
		}
		catch (IOException e)
		{
			// A failed write is only traced here, and the bytes written so far are still returned
			// below. Callers therefore get a possibly shortened message rather than an exception.
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Error parsing Backup Header.", e);
		}

		byte[] data = bos.toByteArray();
		debug.exit("replication", REPPROTCLASS, "encodeBackupMessage()");
		return data;
	}	
	
	public boolean validateHeaderFromReplicationMaster(byte[] incomingData){
		// Checks only the first five bytes against 01 00 20 10 01, the header encodeBackupMessage
		// writes. incomingData must hold at least five bytes, or the direct indexing throws
		// ArrayIndexOutOfBoundsException, which is not caught here.
		debug.entry("replication", REPPROTCLASS, "validateHeaderFromReplicationMaster()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		
		//This just formats our bytes and gets printed out in hex.
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Parsing header from replication master");
		// Plain indexing is used instead of a stream, so nothing past index 4, including the flag
		// and the lengths, is examined.
		version = incomingData[0];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "version: " + String.format("%02X", version));
		messageIndicator1 = incomingData[1];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "messageIndicator1: " + String.format("%02X", messageIndicator1));
		messageIndicator2 = incomingData[2];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "messageIndicator2: " + String.format("%02X", messageIndicator2));
		replicationMajorType = incomingData[3];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "replicationMajorType: " + String.format("%02X", replicationMajorType));
		replicationMinorType = incomingData[4];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "replicationMinorType: " + String.format("%02X", replicationMinorType));
		
		// Byte.compareTo returns 0 only for equal values, so all five bytes must match; a single
		// differing byte makes the result false.
		if(version.compareTo(expectedversion) == 0 
				&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
				&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
				&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
				&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){		
			//It is valid
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Header is valid");
			debug.exit("replication", REPPROTCLASS, "validateHeaderFromReplicationMaster()");
			return true;
		}
		else{
			//It is invalid
			debug.exit("replication", REPPROTCLASS, "validateHeaderFromReplicationMaster()");
			return false;
		}
	} 
	
	public boolean validateHeaderFromReplicationClone(byte[] incomingData){
		// Same five-byte check as validateHeaderFromReplicationMaster, except the fifth byte must
		// be 0x02, which both restore-result encoders write. A backup message fails this check,
		// and a restore result fails the master check.
		debug.entry("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x02;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;

		//This just formats our bytes and gets printed out in hex.
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Parsing header from replication clone");
		version = incomingData[0];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "version: " + String.format("%02X", version));
		messageIndicator1 = incomingData[1];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "messageIndicator1: " + String.format("%02X", messageIndicator1));
		messageIndicator2 = incomingData[2];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "messageIndicator2: " + String.format("%02X", messageIndicator2));
		replicationMajorType = incomingData[3];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "replicationMajorType: " + String.format("%02X", replicationMajorType));
		replicationMinorType = incomingData[4];
		debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "replicationMinorType: " + String.format("%02X", replicationMinorType));
		
		if(version.compareTo(expectedversion) == 0 
				&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
				&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
				&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
				&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){		
			//It is valid
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Header is valid");
			debug.exit("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()");
			return true;
		}
		else{
			//It is invalid
			debug.exit("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()");
			return false;
		}
	} 	
	
	public byte[] decodeBackupDataFromMessage(byte[] incomingData){
		// Walks the full backup layout from the start and returns only the data bytes. A wrong
		// header or any IOException, including one thrown by the length checks below, returns
		// null.
		debug.entry("replication", REPPROTCLASS, "decodeBackupDataFromMessage()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(incomingData);
		DataInputStream dis = new DataInputStream(bis);
		try{
			// Stream reads throw EOFException, an IOException, when the array ends early, and the
			// catch below turns that into null.
			version = dis.readByte();
			messageIndicator1 = dis.readByte();
			messageIndicator2 = dis.readByte();
			replicationMajorType = dis.readByte();
			replicationMinorType = dis.readByte();
			
			if(version.compareTo(expectedversion) == 0 
					&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
					&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
					&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
					&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){
				// The flag byte is read here only to move the stream past it.
				Byte booleanByte = dis.readByte();
				long backupDataLength = dis.readLong();
				int backupidentifierLength = dis.readInt();
				// Rejects an identifier length that is negative or needs more than the remaining
				// bytes at two per char, before the array is allocated. A corrupt prefix such as
				// 2,000,000,000 therefore raises IOException instead of reaching the allocation.
				checkLength(backupidentifierLength, 2, bis);
				char[] backupidentifierarray = new char[backupidentifierLength];
				for(int i = 0; i < backupidentifierLength; i++){
					// readChar consumes two big-endian bytes per char, mirroring writeChars in the
					// encoder, so exactly the prefixed count is read.
					backupidentifierarray[i] = dis.readChar();
				}
				String backupIdentifier = new String(backupidentifierarray);
				
				// The password block sits directly before the data bytes, so it must be fully
				// consumed for the data read to line up.
				int passwordlength = dis.readInt();
				String password = null;
				//If passwordlength > 0, read in the password, otherwise it is null
				if(passwordlength > 0){
					checkLength(passwordlength, 2, bis);
					char[] passwordarray = new char[passwordlength];
					for(int i = 0; i < passwordlength; i++){
						passwordarray[i] = dis.readChar(); 
					}
					password = new String(passwordarray);
				}
				// checkLength with unit size 1 requires at least the declared number of data bytes
				// to remain: 3 declared with 3 left passes, 4 declared fails. It also keeps the
				// long within int range for the array size and the cast below.
				byte[] backupData = new byte[checkLength(backupDataLength, 1, bis)];
				dis.read(backupData, 0, (int) backupDataLength);
				debug.exit("replication", REPPROTCLASS, "decodeBackupDataFromMessage()");
				return backupData;
			}
		}catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "decodeBackupDataFromMessage()", "Error parsing Backup Header", e);
		}
		debug.exit("replication", REPPROTCLASS, "decodeBackupDataFromMessage()");
		return null;
	}	
	
	public String decodeBackupIdentifierFromMessage(byte[] incomingData){
		// Parses the same prefix as decodeBackupDataFromMessage but stops after the identifier and
		// returns it. A header mismatch or an IOException yields null.
		debug.entry("replication", REPPROTCLASS, "decodeBackupIdentifierFromMessage()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(incomingData);
		DataInputStream dis = new DataInputStream(bis);
		try{
			version = dis.readByte();
			messageIndicator1 = dis.readByte();
			messageIndicator2 = dis.readByte();
			replicationMajorType = dis.readByte();
			replicationMinorType = dis.readByte();
			
			if(version.compareTo(expectedversion) == 0 
					&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
					&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
					&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
					&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){
				Byte booleanByte = dis.readByte();
				long backupDataLength = dis.readLong();
				int backupidentifierLength = dis.readInt();
				// At two bytes per char, 5 remaining bytes allow at most 2 chars after integer
				// division. A prefix of 3 throws IOException and the method returns null.
				checkLength(backupidentifierLength, 2, bis);
				char[] backupidentifierarray = new char[backupidentifierLength];
				for(int i = 0; i < backupidentifierLength; i++){
					backupidentifierarray[i] = dis.readChar();
				}
				String backupIdentifier = new String(backupidentifierarray);
				
				return backupIdentifier;
			}
		}catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "decodeBackupIdentifierFromMessage()", "Error parsing Backup Header", e);
		}
		debug.exit("replication", REPPROTCLASS, "decodeBackupIdentifierFromMessage()");
		return null;
	}	
	
	public String decodeBackupPasswordFromMessage(byte[] incomingData){
		// Reads past the flag, data length and identifier to reach the password prefix. It returns
		// null when the header does not match, when the prefix is zero or negative, or when an
		// IOException occurs.
		debug.entry("replication", REPPROTCLASS, "decodeBackupPasswordFromMessage()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(incomingData);
		DataInputStream dis = new DataInputStream(bis);
		try{
			version = dis.readByte();
			messageIndicator1 = dis.readByte();
			messageIndicator2 = dis.readByte();
			replicationMajorType = dis.readByte();
			replicationMinorType = dis.readByte();
			
			if(version.compareTo(expectedversion) == 0 
					&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
					&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
					&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
					&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){
				Byte booleanByte = dis.readByte();
				long backupDataLength = dis.readLong();
				int backupidentifierLength = dis.readInt();
				checkLength(backupidentifierLength, 2, bis);
				char[] backupidentifierarray = new char[backupidentifierLength];
				for(int i = 0; i < backupidentifierLength; i++){
					backupidentifierarray[i] = dis.readChar();
				}
				String backupIdentifier = backupidentifierarray.toString();
				// This prefix directly follows the identifier chars, so the identifier loop above
				// must consume exactly its count for this read to line up.
				int passwordlength = dis.readInt();
				String password = null;
				//If passwordlength > 0, read in the password, otherwise it is null
				if(passwordlength > 0){
					// A password prefix larger than half the remaining bytes throws IOException
					// here, and the method returns null through the catch path.
					checkLength(passwordlength, 2, bis);
					char[] passwordarray = new char[passwordlength];
					for(int i = 0; i < passwordlength; i++){
						passwordarray[i] = dis.readChar(); 
					}
					password = new String(passwordarray);
				}else{
					return null;
				}
				debug.exit("replication", REPPROTCLASS, "decodeBackupPasswordFromMessage()");
				return password;
			}
		}catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Error parsing Backup Header.", e);
		}
		debug.exit("replication", REPPROTCLASS, "decodeBackupPasswordFromMessage()");
		return null;
	}
	
	public boolean decodeCloneRestoreImmediatelyFromMessage(byte[] incomingData){
		// Reads only the header and the sixth byte. It returns true only for header 01 00 20 10 01
		// followed by 0x00. It returns false for 0x01, for any other flag value, for a header
		// mismatch, or for an IOException such as EOFException on input shorter than six bytes.
		debug.entry("replication", REPPROTCLASS, "decodeCloneRestoreImmediatelyFromMessage()");
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		Byte cloneRestoreImmediately = null;
		Byte cloneRestoreImmediatelyTrue = (byte)0x00;
		Byte cloneRestoreImmediatelyFalse = (byte)0x01;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(incomingData);
		DataInputStream dis = new DataInputStream(bis);
		try{
			version = dis.readByte();
			messageIndicator1 = dis.readByte();
			messageIndicator2 = dis.readByte();
			replicationMajorType = dis.readByte();
			replicationMinorType = dis.readByte();
			
			if(version.compareTo(expectedversion) == 0 
					&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
					&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
					&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
					&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){
				 cloneRestoreImmediately = dis.readByte();
				 if(cloneRestoreImmediately.compareTo(cloneRestoreImmediatelyTrue) == 0){
					 debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreImmediatelyFromMessage()");
					 return true;
				 }else if(cloneRestoreImmediately.compareTo(cloneRestoreImmediatelyFalse) == 0){
					 debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreImmediatelyFromMessage()");
					 return false;
				 }
			}
		}catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Error parsing Backup Header.", e);
		}
		debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreImmediatelyFromMessage()");
		return false;
	}
	
	/*
	 * Returns a message that indicates the restore on the clone was a success,
	 * carrying the last successful replication time.
	 */
	public byte[] encodeSuccessfulRestoreMessage(long lastSuccessfulReplicationTime){
		// The message is 22 bytes: five header bytes, the long 9, a 0x00 status byte and the
		// eight-byte time.
		debug.entry("replication", REPPROTCLASS, "encodeSuccessfulRestoreMessage()");

		Byte version = (byte)0x01; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x20;
		Byte replicationMajorType = (byte)0x10;
		Byte replicationMinorType = (byte)0x02;
		// The value 9 equals the bytes that follow the length: one status byte plus the eight-byte
		// time. decodeCloneRestoreMessage rejects any other value.
		Long length = (long)0x09;
		Byte success = (byte)0x00;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			dos.writeByte(version.byteValue());
			dos.writeByte(messageIndicator1.byteValue());
			dos.writeByte(messageIndicator2.byteValue());
			dos.writeByte(replicationMajorType.byteValue());
			dos.writeByte(replicationMinorType.byteValue());
			// Unlike the backup message, no restore-immediately flag byte sits between the header
			// and this length.
			dos.writeLong(length);
			dos.writeByte(success.byteValue());	
			dos.writeLong(lastSuccessfulReplicationTime);
		}
		catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "encodeSuccessfulRestoreMessage()", "Error parsing Backup Header", e);
		}

		byte[] data = bos.toByteArray();
		debug.exit("replication", REPPROTCLASS, "encodeSuccessfulRestoreMessage()");
		return data;
	}
	
	/*
	 * Returns a message that indicates the restore on the clone was not successful.
	 */
	public byte[] encodeUnsuccessfulRestoreMessage(Long lastSuccessfulReplicationTime){
		// Same 22-byte layout as encodeSuccessfulRestoreMessage, with status 0x01. The Long
		// argument is unboxed for writeLong, so passing null throws NullPointerException, which
		// the IOException catch does not handle.
		debug.entry("replication", REPPROTCLASS, "encodeUnsuccessfulRestoreMessage()");

		Byte version = (byte)0x01; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x20;
		Byte replicationMajorType = (byte)0x10;
		Byte replicationMinorType = (byte)0x02;
		Long length = (long)0x09;
		Byte failure = (byte)0x01;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			dos.writeByte(version.byteValue());
			dos.writeByte(messageIndicator1.byteValue());
			dos.writeByte(messageIndicator2.byteValue());
			dos.writeByte(replicationMajorType.byteValue());
			dos.writeByte(replicationMinorType.byteValue());
			dos.writeLong(length);
			dos.writeByte(failure.byteValue());
			// The time is written so that the length field of 9 stays accurate.
			// decodeCloneRestoreMessage stops before reading it when the status is 0x01.
			dos.writeLong(lastSuccessfulReplicationTime);
		}
		catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "encodeUnsuccessfulRestoreMessage()", "Error parsing Backup Header", e);
		}

		byte[] data = bos.toByteArray();
		debug.exit("replication", REPPROTCLASS, "encodeUnsuccessfulRestoreMessage()");
		return data;
	}
	
	/**
	 * Result holder for decodeCloneRestoreMessage. Its defaults, false and 0, are what callers get
	 * for a failure status or for any message that cannot be parsed.
	 */
	public static class CloneResponse
	{
		public boolean success = false;
		public long lastSuccessfulReplicationTime = 0;
	}
	
	public CloneResponse decodeCloneRestoreMessage(byte[] incomingData){
		// Accepts only header 01 00 20 10 02 followed by length 9. Status 0x00 sets success and
		// reads the time; status 0x01, any other status, or an IOException returns the defaults.
		debug.entry("replication", REPPROTCLASS, "decodeCloneRestoreMessage()");
		
		CloneResponse cloneResponse = new CloneResponse();
		Byte expectedversion = (byte)0x01; 
		Byte expectedmessageIndicator1 = (byte)0x00;
		Byte expectedmessageIndicator2 = (byte)0x20;
		Byte expectedreplicationMajorType = (byte)0x10;
		Byte expectedreplicationMinorType = (byte)0x02;
		long expectedlength = (long)0x09;
		Byte expectedsuccess = (byte)0x00;
		Byte expectedfailure = (byte)0x01;
		
		Byte version = (byte)0x00; 
		Byte messageIndicator1 = (byte)0x00;
		Byte messageIndicator2 = (byte)0x00;
		Byte replicationMajorType = (byte)0x00;
		Byte replicationMinorType = (byte)0x00;
		long dataLength = 0x00;
		Byte successfailure = (byte)0x00;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(incomingData);
		DataInputStream dis = new DataInputStream(bis);
		try{
			version = dis.readByte();
			messageIndicator1 = dis.readByte();
			messageIndicator2 = dis.readByte();
			replicationMajorType = dis.readByte();
			replicationMinorType = dis.readByte();
			
			if(version.compareTo(expectedversion) == 0 
					&& messageIndicator1.compareTo(expectedmessageIndicator1) == 0
					&& messageIndicator2.compareTo(expectedmessageIndicator2) == 0
					&& replicationMajorType.compareTo(expectedreplicationMajorType) == 0
					&& replicationMinorType.compareTo(expectedreplicationMinorType) == 0){
				dataLength = dis.readLong();
				// The length is checked before the status, so a message with any declared length
				// other than 9 is treated as unknown even if its status byte is valid.
				if(dataLength == expectedlength){
					successfailure = dis.readByte();
					if(successfailure.equals(expectedsuccess)){
						debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreMessage()");
						cloneResponse.success = true;
						// The time is read only on success, so a failure message that carries a
						// time still yields lastSuccessfulReplicationTime 0.
						cloneResponse.lastSuccessfulReplicationTime = dis.readLong();
						return cloneResponse;
					}else if(successfailure.equals(expectedfailure)){
						debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreMessage()");
						return cloneResponse;
					}
				}
			}
		}catch (IOException e)
		{
			debug.trace("replication", REPPROTCLASS, "validateHeaderFromReplicationClone()", "Error parsing Backup Header.", e);
		}
		debug.exit("replication", REPPROTCLASS, "decodeCloneRestoreMessage()");
		return cloneResponse; //Anything that makes no sense (unknown) sends back false for message success or failure
	}
	
	/**
	 * Validates a length prefix against what the stream still holds. It throws IOException when
	 * length is negative or exceeds available() divided by unitSize, rounded down, and otherwise
	 * returns length as an int. For example, 11 bytes left with unitSize 2 allows at most 5 chars.
	 */
	private static int checkLength(long length, int unitSize, ByteArrayInputStream bis) throws IOException {
		// Comparing against available() divided by unitSize avoids multiplying the length, so even
		// a prefix near Long.MAX_VALUE compares correctly.
		if (length < 0 || length > bis.available() / unitSize) {
			throw new IOException("Invalid length in replication message: " + length);
		}
		// The cast cannot change the value, since length is at most available(), which is an int.
		return (int) length;
	}
}
