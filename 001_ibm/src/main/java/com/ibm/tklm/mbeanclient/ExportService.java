package com.ibm.tklm.mbeanclient;

/**
 * Codes of the device group export and import. There is no export MBean; the import handler
 * stores the ordinals of these enums.
 */
public class ExportService {

	/**
	 * Import results, as ImportResource reads them: 0 success, 1 failure, 2 and 3 conflicts.
	 */
	public enum RESULT {
		/**
		 * ImportResource reads the stored ordinals, so reordering these constants changes the
		 * meaning of stored results.
		 */
		SUCCESS,
		FAILURE,
		IMPORTCONFLICTS,
		IMPORTDEVICEGROUPCONFLICTS
	}

	/**
	 * Steps of an import, from idle to completed.
	 */
	public enum IMPORT_PROGRESS {
		/**
		 * Stored as ordinals as well; add steps without reordering existing ones.
		 */
		IDLE,
		INITIALIZE,
		IMPORT_CONFIG_FILES,
		IMPORT_KEYSTORES,
		IMPORT_DATABASE,
		CLEANUP,
		COMPLETED
	}

	/**
	 * The operation recorded in an export/import summary entry.
	 */
	public enum OPEARTION {
		EXPORT,
		IMPORT
	}
}
