package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.Utils;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The MACSeedGeneration class defines the method for
 * the generation of the Seed for master key obfuscation using the MAC address
 * of a network interface.
 *
 */
public class MACSeedGeneration implements ISeedGeneration{
	private static String CLASS_NAME = MACSeedGeneration.class.getName();
	/**
	 * Debug comes from the shared API utility, so trace output follows the API's tracing settings.
	 */
	private static KMSDebug debug = APIUtil.getDebug();

	
	/**
	 * This method generates the input Seed for master key obfuscation using MAC address of network interface card.
	 *
	 * @return Long value indicating the generated seed.
	 * @throws KLMException
	 */
	@Override
	public long generateSeed() throws KLMException {
		String methodName = "generateSeed";
		debug.entry("kmipserver", CLASS_NAME,methodName );
		String MACAddress = null;
		long inputSeed = 0;
		try{
			InetAddress ip = InetAddress.getLocalHost();
			// Returns null when no interface carries the local host address, and
			// getHardwareAddress can also return null; either ends up in the generic catch as a
			// KLMException.
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			MACAddress = Utils.byteArrayToHexString(mac);
			debug.trace("kmipserver", CLASS_NAME, "MACAddres :", MACAddress);		
		    // The seed depends on this host's interface, so it changes if the network hardware or
		    // host address changes.
		    inputSeed= getLongFromBytes(mac);
			debug.trace("kmipserver", CLASS_NAME, "inputSeed :"+inputSeed, "");		
		
		}catch(UnknownHostException e){
			debug.trace("kmipserver", CLASS_NAME, methodName +	" : UnknownHostException",e.getMessage());
			throw new KLMException(e.getMessage());
		}catch(SocketException e){
			debug.trace("kmipserver", CLASS_NAME, methodName +	" : SocketException",e.getMessage());
			throw new KLMException(e.getMessage());
		}catch(Exception ex){
			debug.trace("kmipserver", CLASS_NAME, methodName +	" : Exception",ex.getMessage());
			throw new KLMException(ex.getMessage());
		}
		// Reached only on success, since every catch rethrows.
		debug.exit("kmipserver", CLASS_NAME,methodName );
		return inputSeed;
	}
	
	/**
	 * Coverts the corresponding values of bytes to long value.
	 * 
	 * @param inputBytes
	 * @return the bytes combined in little-endian order
	 */
	private long getLongFromBytes(byte[] inputBytes){
		// Little-endian: bytes 01 02 give 0x0201 = 513. Only the first 8 bytes count, because
		// shifts of 64 or more wrap in Java.
		long value = 0;
		for (int itr = 0; itr < inputBytes.length; itr++) {
			// Masking with 0xff stops sign extension, so byte 0xFF adds 255 rather than -1.
			value += ((long) inputBytes[itr] & 0xffL) << (8 * itr);
		}

		return value;
	}

}
