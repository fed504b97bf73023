/*
 * Checks that a one-row table page survives a write-and-read round trip through JAXBHelper. The
 * test looks up KMT_KEY in the table map built over an SKLMDB, attaches a new table object to a
 * new page, adds a row, and sets its uuid and key data by field name. It then writes the page to a
 * temporary XML file and parses it back. Finally it checks the row count, both values, and that
 * the row's column details start with UUID and include KEY_DATA.
 */
package com.ibm.sklm.server.migrate.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sklm.server.migrate.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A database archive page written and read back through JAXBHelper, the way the backup writes
 * and the restore reads KMT_*.xml pages.
 */
public class JAXBHelperTest {

	@Test
	public void tablePageRoundTrip() throws Exception {
		Map<String, TableNameDetails> tables = JAXBHelper.getAllTableNameDetailsMap(new SKLMDB());
		assertTrue(tables.containsKey("KMT_KEY_GROUPS") && tables.containsKey("KMT_KEY_GROUP_MEMBERS"));

		TableNameDetails keyTable = tables.get("KMT_KEY");
		SKLMDB page = new SKLMDB();
		Object table = keyTable.getTableClass().newInstance();
		JAXBHelper.setField(page, keyTable.getJavaFieldName(), table);
		Object row = keyTable.getRowClass().newInstance();
		JAXBHelper.addRow(table, row);
		JAXBHelper.setField(row, "uuid", "KEY-1");
		JAXBHelper.setField(row, "keydata", new byte[] { 1, 2, 3 });

		File file = Files.createTempFile("KMT_KEY", ".xml").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			JAXBHelper.toXml(page, out);
		}
		SKLMDB read = JAXBHelper.readXML(file.getPath());
		file.delete();

		// getField takes the KMT_KEY table object from the parsed page and getRows its row list,
		// which must hold exactly the one row written.
		List rows = JAXBHelper.getRows(JAXBHelper.getField(read, keyTable.getJavaFieldName()));
		assertEquals(1, rows.size());
		assertEquals("KEY-1", JAXBHelper.getField(rows.get(0), "uuid"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) JAXBHelper.getField(rows.get(0), "keydata"));

		List<TableColumnDetails> columns = JAXBHelper.getAllTableColumnDetails(rows.get(0));
		assertEquals("UUID", columns.get(0).getColumnName());
		assertTrue(columns.stream().anyMatch(c -> c.getColumnName().equals("KEY_DATA")));
	}
}
