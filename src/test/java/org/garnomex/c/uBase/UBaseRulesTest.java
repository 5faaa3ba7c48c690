/*
 * Checks two uBase rules directly: lookup of function enum ids through ItemFactory once their
 * classes are loaded, and which columns count as links and which table a link column references.
 * The second test sets up a UbRoot, opens a Socket as its user, enables writing and creates tables
 * and columns by command strings.
 */
package org.garnomex.c.uBase;

import static org.junit.jupiter.api.Assertions.*;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;

/**
 * Rules of uBase that no console command reaches directly.
 */
class UBaseRulesTest {

	@Test
	void functionEnumsAreFoundByTheirIds() throws Exception {
		// Class.forName loads the nested enums here, since nothing else in the test touches them
		// before their ids are looked up.
		for (String c : new String[] { "Expression$DataFunction", "Blob$BlobFunction", "Blob_Image$ImageFunction" })
			Class.forName("org.garnomex.c.uBase." + c);
		for (String id : new String[] { "DataFunction.sin", "BlobFunction.image", "ImageFunction.width" })
			assertEquals(id, ItemFactory.getInstance().getElement(id).getEnumId());
	}

	@Test
	void linkChecksStayInsideTheColumns() {
		ItemType.values();
		DataType.values();
		ItemFactory.FrameworkItem.values();
		UBaseItem.values();
		BlobType.values();
		UbRoot root = (UbRoot) JackJ.jack.getCfgRootItem(UBaseItem.UB_ROOT);
		root.initDataBaseFileArchive(null);
		root.initDataBaseLoading();
		Socket socket = new Socket(root, root.getUser(), true, this, "test");
		// Writing is enabled for this socket before the add commands below, which change the
		// database.
		root.setWriteEnabled(true, socket);
		socket.processCmd("add T $table");
		socket.processCmd("add T::~T $column=[DataType.integer,Link]");
		Table t = root.getTable("T");
		assertTrue(t.colIsLink(0));
		assertFalse(t.colIsLink(1));
		// At this point the table has one column only, so index 1 is not a link and references no
		// table.
		assertNull(t.tableReferencedByLink(1));
		// a table whose name holds "users" is no users table
		socket.processCmd("add Superusers $table");
		socket.processCmd("add T::~Superusers $column=[DataType.integer,Su]");
		assertSame(root.getTable("Superusers"), t.tableReferencedByLink(1));
	}
}
