/*
 * Reads rows of KMT_MACHINE_DEVICE and turns them into KLMMachineDevice objects, filtered by
 * device id, machine id, pending flag or both ids. Each search method puts its filter values in
 * NamedParameters, runs Search.searchByANDFilter and passes the ResultSet to processResultSet.
 * processResultSet resolves each DEVICEID and MACHINEID into full objects through
 * DeviceMetaDataEntity and MachineMetaDataEntity, then closes the statement and the result set.
 * The find methods call the searches and keep only associations that are not pending, except
 * findKLMMachineDevice. MachineDeviceUpdate calls lookup to read the current row before it changes
 * anything.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MachineDeviceSearch {
	private static final String CLASS_NAME = MachineDeviceSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * The single instance created on the first getInstance call; the private constructor stops
	 * other classes from creating more.
	 */
	private static MachineDeviceSearch theInstance = null;
	private MachineDeviceSearch() {
		super();
	}

	public static MachineDeviceSearch getInstance() {
		if (theInstance == null) {
			theInstance = new MachineDeviceSearch();
		}
		return theInstance;
	}



	/**
	 * Returns every association of the device, pending or not. Both exits return a list, and the
	 * empty case returns a new empty ArrayList, so callers can iterate without a null check.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceUUID) throws TklmDataStoreException
	{
		String methodName = "searchByDeviceId(deviceUUID)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { deviceUUID });

		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("DEVICEID", deviceUUID);

		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np);
		Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

		if (retMembers == null || retMembers.size()==0) {
			debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return new ArrayList<KLMMachineDevice>(0);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
		return retMembers;

	}

	/**
	 * Same filter as the one-argument version, with null and count handed to Search as the fourth
	 * and fifth arguments.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceUUID, int count) throws TklmDataStoreException
	{
		String methodName = "searchByDeviceId(DeviceId, count)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { deviceUUID, count });

		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("DEVICEID", deviceUUID);

		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np,null,count);
		Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

		if (retMembers == null || retMembers.size()==0) {
			debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return new ArrayList<KLMMachineDevice>(0);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
		return retMembers;

	}

	/**
	 * Paged and filtered variant: offset, count, sortCol, the extra filters, needCount and
	 * cntHolder all go to Search, and the DEVICEID condition is combined with them by AND.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceUUID, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException
			{
		String methodName = "searchByDeviceId(deviceUUID)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { deviceUUID });
		Search search = new Search();

		NamedParameters np = new NamedParameters();
		np.addParam("DEVICEID", deviceUUID);

		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np, offset, count, sortCol, filters, needCount, cntHolder);
		Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

		if (retMembers == null || retMembers.size()==0) {
			debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return new ArrayList<KLMMachineDevice>(0);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
		return retMembers;

			}
	/**
	 * Returns all associations of one machine, pending ones included; it returns an empty list
	 * when none match.
	 */
	public Collection<KLMMachineDevice> searchByMachineId(String machineUUID) throws TklmDataStoreException
	{
		String methodName = "searchByMachineId(machineId)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { machineUUID });

		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("MACHINEID", machineUUID);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np);
		Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

		if (retMembers == null || retMembers.size()==0) {
			debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any member of the group.");
			return new ArrayList<KLMMachineDevice>(0);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
		return retMembers;

	}

	/**
	 * Uses the same 1 and 0 encoding that MachineDeviceFactory writes, so true matches rows stored
	 * as 1 and false matches rows stored as 0.
	 */
	public Collection<KLMMachineDevice> searchByPending(boolean pendingFlag) throws TklmDataStoreException
	{
		String methodName = "searchByPending(pendingFlag)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { pendingFlag });

		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("PENDINGAUTO", pendingFlag ? 1:0);
		ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np);
		Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

		if (retMembers == null || retMembers.size()==0) {
			debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any member of the group.");
			return new ArrayList<KLMMachineDevice>(0);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
		return retMembers;
	}


			/**
			 * Finds the row for one machine and device pair. A null machineUUID returns null
			 * before any query runs; deviceUUID is added to the filter without a check.
			 */
			public KLMMachineDevice lookup(String machineUUID, String deviceUUID) throws TklmDataStoreException
			{
				String methodName = "lookup (machineUUID, deviceUUID)";
				debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { machineUUID, deviceUUID });

				if(machineUUID == null){
					return null;
				}

				Search search = new Search();
				NamedParameters params = new NamedParameters();
				params.addParam("MACHINEID", machineUUID);
				params.addParam("DEVICEID", deviceUUID);

				ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",params);

				Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);
				KLMMachineDevice member = null;

				// When several rows match, only the first in result order is returned; when none
				// match, the result is null.
				if(retMembers.size()>0)
				{
					member = retMembers.iterator().next();	

				}

				debug.exit("klmapi", CLASS_NAME, methodName, member);
				return member;
			}

			/**
			 * Collects the machines linked to the device while skipping pending links, so a
			 * machine whose only link is pending does not appear. The list is sized for all
			 * associations, including the skipped ones.
			 */
			public Collection<KLMMachineIdentifier> findAllMachines(String deviceUUID) throws TklmDataStoreException
			{
				Collection<KLMMachineDevice> machines = searchByDeviceId(deviceUUID);
				Collection<KLMMachineIdentifier> machineIds = new ArrayList<KLMMachineIdentifier>(machines.size());
				Iterator<KLMMachineDevice> iter = machines.iterator();
				while (iter.hasNext())
				{
					KLMMachineDevice deviceMachine = iter.next();
					if (!deviceMachine.isPending())
					{
						machineIds.add(deviceMachine.getMachineID());
					}
				}
				return machineIds;
			}

			/**
			 * Pending rows are removed after the page has been fetched, so the result can be
			 * shorter than count. For example, with count 10 and 3 pending rows in the page, 7
			 * machines are returned even if more confirmed links exist beyond the page.
			 */
			public Collection<KLMMachineIdentifier> findAllMachines(String deviceUUID, int offset, int count, String sortCol,
					Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException
					{
				Collection<KLMMachineDevice> machines = searchByDeviceId(deviceUUID, offset, count, sortCol, filters, needCount, cntHolder);
				Collection<KLMMachineIdentifier> machineIds = new ArrayList<KLMMachineIdentifier>(machines.size());
				Iterator<KLMMachineDevice> iter = machines.iterator();
				while (iter.hasNext())
				{
					KLMMachineDevice deviceMachine = iter.next();
					if (!deviceMachine.isPending())
					{
						machineIds.add(deviceMachine.getMachineID());
					}
				}
				return machineIds;
					}

			/**
			 * Collects the devices linked to the machine and leaves out pending associations.
			 */
			public Collection<KLMDevice> findAllDevices(String machineUUID) throws TklmDataStoreException 
			{
				Collection<KLMMachineDevice> associations = searchByMachineId(machineUUID);
				Collection<KLMDevice> list = new ArrayList<KLMDevice>(associations.size());
				Iterator<KLMMachineDevice> iter = associations.iterator();
				while (iter.hasNext())
				{
					KLMMachineDevice deviceMachine = iter.next();
					if (!deviceMachine.isPending())
					{
						list.add(deviceMachine.getDevice());
					}
				}
				return list;

			}

			/**
			 * Copies the searchByPending result into a new list without further filtering, because
			 * the query already selected by the flag.
			 */
			public Collection<KLMMachineDevice> findKLMMachineDevice(boolean pendingFlag) throws TklmDataStoreException 
			{
				Collection<KLMMachineDevice> assoociations = searchByPending(pendingFlag);
				Collection<KLMMachineDevice> list = new ArrayList<KLMMachineDevice>(assoociations.size());
				Iterator<KLMMachineDevice> iter = assoociations.iterator();
				while (iter.hasNext())
				{
					KLMMachineDevice deviceMachine = iter.next();
					list.add(deviceMachine);
				}
				return list;
			}


			/**
			 * Builds one KLMMachineDevice per row, and each row triggers one device lookup and one
			 * machine lookup. The finally block releases the statement and the result set whether
			 * reading succeeds or fails. SQL errors go to Utils.defaultSqlExceptionHandler; if
			 * that handler returns, the rows read so far are still returned.
			 */
			private List<KLMMachineDevice> processResultSet(ResultSet rs) throws TklmDataStoreException {
				String methodName = "processResultSet(rs)";
				debug.entry("klmapi", CLASS_NAME, methodName);
				List<KLMMachineDevice> klmList = new ArrayList<KLMMachineDevice>();

				try {
					while(rs.next()) {
						KLMMachineDevice klmDeviceMachine = new KLMMachineDevice();
						String deviceUUID = rs.getString("DEVICEID");
						String machineUUID = rs.getString("MACHINEID");
						int pendingAuto = rs.getInt("PENDINGAUTO");
						java.sql.Timestamp ts = rs.getTimestamp("PENDING_DATE");

						klmDeviceMachine.setDevice(this.getDevice(deviceUUID));
						klmDeviceMachine.setMachineID(this.getMachineIdentifier(machineUUID));
						// Only the value 1 counts as pending; any other stored integer, such as 0
						// or 2, reads as not pending.
						klmDeviceMachine.setPending((pendingAuto == 1)?true:false);
						klmDeviceMachine.setPendingDate(MachineDevice.convertToDate(ts));
						klmDeviceMachine.setVersion(rs.getInt("VERSION"));
						klmList.add(klmDeviceMachine);
					}
				} catch (SQLException sqlException) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqlException);
				} finally {
					try {
						if (rs != null) {
							// The statement is obtained from rs, and JDBC rejects getStatement on
							// a closed result set, so it has to be fetched and closed before
							// rs.close().
							rs.getStatement().close();
							rs.close();
							rs = null;
						}
					} catch (SQLException sqlException) {
						Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqlException);
					}
				}

				debug.exit("klmapi", CLASS_NAME, methodName, "Number of device machine found: "+ klmList.size());
				return klmList;
			}

			/**
			 * Resolves the device id through DeviceMetaDataEntity.lookup, passing true as its
			 * second argument.
			 */
			private KLMDevice getDevice (String deviceUUID) throws TklmDataStoreException
			{
				DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity.getInstance();
				return deviceMetaDataEntity.lookup(deviceUUID, true);
			}

			/**
			 * Resolves the machine id into a KLMMachineIdentifier through MachineMetaDataEntity.
			 */
			private KLMMachineIdentifier getMachineIdentifier(String machineUUID) throws TklmDataStoreException{
				MachineMetaDataEntity machineMetaDataEntity = MachineMetaDataEntity.getInstance();
				return machineMetaDataEntity.lookup(machineUUID);
			}


			/**
			 * Paged machine search: offset and count go to Search together with the MACHINEID
			 * filter.
			 */
			public Collection<KLMMachineDevice> searchByMachineId(String machineUUID,int offset, int count) throws TklmDataStoreException
			{
				String methodName = "searchByMachineId(machineId,offfset,count)";
				debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { machineUUID, offset, count });

				Search search = new Search();
				NamedParameters np = new NamedParameters();
				np.addParam("MACHINEID", machineUUID);
				ResultSet rs = search.searchByANDFilter("KMT_MACHINE_DEVICE","",np, offset, count);
				Collection<KLMMachineDevice> retMembers = this.processResultSet(rs);

				if (retMembers == null || retMembers.size()==0) {
					debug.exit("klmapi", CLASS_NAME, methodName, "The search criteria does not match any member of the group.");
					return new ArrayList<KLMMachineDevice>(0);
				}

				debug.exit("klmapi", CLASS_NAME, methodName, retMembers);
				return retMembers;

			}

			/**
			 * Paged counterpart of findAllDevices; pending rows are dropped after paging, so fewer
			 * than count devices can come back.
			 */
			public Collection<KLMDevice> findAllDevices(String machineUUID, int offset, int count) throws TklmDataStoreException
			{
				Collection<KLMMachineDevice> associations = searchByMachineId(machineUUID, offset, count);
				Collection<KLMDevice> list = new ArrayList<KLMDevice>(associations.size());
				Iterator<KLMMachineDevice> iter = associations.iterator();
				while (iter.hasNext())
				{
					KLMMachineDevice deviceMachine = iter.next();
					if (!deviceMachine.isPending())
					{
						list.add(deviceMachine.getDevice());
					}
				}
				return list;

			}

}
