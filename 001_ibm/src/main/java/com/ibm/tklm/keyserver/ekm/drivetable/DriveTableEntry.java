/*
 * Wraps a drive table entry implementation chosen at run time. The constructor rejects a null
 * config or audit, reads an entry class name from the config (with a built-in fallback), and loads
 * and instantiates that class by reflection. Each overriding method then forwards to that
 * delegate, so the loaded class's behaviour is what callers see.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

import java.util.Date;
import java.util.Map;

public class DriveTableEntry extends DriveTableEntryBase {

	/**
	 * Delegate that every overriding method dereferences; it is set only by the constructor, which
	 * throws instead of leaving it null.
	 */
	private DriveTableEntryBase dte = null;
	/**
	 * Filled by the static block: index 0 and 3 are the null-config and null-audit messages, 2 is
	 * the config key for the class name, and 1 is the fallback class name.
	 */
	private static final String[] strings;

	public DriveTableEntry(Config config, Audit audit) throws KLMException {
		if(config == null)
			throw new KLMException(strings[0]);
		
		if(audit == null)
			throw new KLMException(strings[3]);
		
		// The config value is cast to String, so a non-String value fails with ClassCastException
		// before any loading happens.
		String entryClass = (String)config.get(strings[2]);
		if(entryClass == null)
			entryClass = strings[1];
		
		// The named class needs a public no-argument constructor and must extend
		// DriveTableEntryBase, or construction fails with KLMException.
		dte = loadDriveTableEntry(entryClass);
	}

	@Override
	public String toEntryString() throws KLMException {
		return dte.toEntryString();
	}

	@Override
	public String toEntryString(boolean showPersona) throws KLMException {
		return dte.toEntryString(showPersona);
	}

	@Override
	public void init(byte[] sn, byte[] persona,
			Map additionalAttrbiutes) throws KLMException {

		dte.init(sn, persona, additionalAttrbiutes);
	}

	@Override
	public void init(byte[] sn)
			throws KLMException {

		dte.init(sn);
	}

	private DriveTableEntryBase loadDriveTableEntry(String className)
			throws KLMException {
		DriveTableEntryBase dteb = null;
		try {
			dteb = this.loadClass(className);

		} catch (Exception e) {
			// Class-not-found, instantiation and cast failures all become one KLMException that
			// carries only the cause's text.
			throw new KLMException(e.toString());
		}

		return dteb;
	}

	private DriveTableEntryBase loadClass(String className) throws Exception {
		ClassLoader cl = null;

		if (cl == null)
			return (DriveTableEntryBase) Class.forName(className).newInstance();
		else
			return (DriveTableEntryBase) cl.loadClass(className)
					.newInstance();

	}

	@Override
	public byte[] getWWName() throws KLMException {
		return dte.getWWName();
	}

	@Override
	public void setWWName(byte[] wwName) throws KLMException {
		dte.setWWName(wwName);
	}

	@Override
	public byte[] getSN() throws KLMException {
		return dte.getSN();
	}

	@Override
	public void setSN(byte[] sn) throws KLMException {
		dte.setSN(sn);
	}

	@Override
	public boolean isUpdated() throws KLMException {
		return dte.isUpdated();
	}

	@Override
	public boolean isDeleted() throws KLMException {
		return dte.isDeleted();
	}

	@Override
	public void setDeleted() throws KLMException {
		dte.setDeleted();
	}

	@Override
	public boolean equalsEntry(String _entryType, Object obj)
			throws KLMException {
		return dte.equalsEntry(_entryType, obj);
	}

	@Override
	public Object getObject(String type) throws KLMException {
		return dte.getObject(type);
	}

	@Override
	public void setObject(String type, Object value) throws KLMException {
		dte.setObject(type, value);
	}

	@Override
	public void removeObject(String _entryType) throws KLMException {
		dte.removeObject(_entryType);
	}

	@Override
	public Date getTimeStamp() throws KLMException {
		return dte.getTimeStamp();
	}

	@Override
	public boolean isValidEntryType(String type) throws KLMException {
		return dte.isValidEntryType(type);
	}

	@Override
	public byte[] exportData() throws KLMException {
		return dte.exportData();
	}

	@Override
	public void setUpdated() throws KLMException {
		dte.setUpdated();
	}

	static {
		String strs[] = new String[4];
		
		String str = "";
		
		int i=-1;
		// Index i starts at -1, so the initializer fills strs[0] and sets i to 0; each pass fills
		// the next slot, and the loop stops once strs[2] is filled and i is 2.
		for(strs[++i]=str.intern();i<2;strs[++i]=str.intern());

		str="";
		strs[3] = str.intern();
		
		strings = strs;
	}

}
