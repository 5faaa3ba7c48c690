/*
 * Runs the fixDate tool on its fixed folder with three test JPEGs: one dated, one undated and one
 * tiny dated one. The dated file should be renamed with its Exif time as a prefix and get that
 * time as its modification date. The undated file should stay, while the tiny one is deleted and
 * listed in zz_deleted.txt. The finally block removes the files that remain.
 */
package org.garnomex.j.jpgDownsizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class FixDateTest {

	@Test
	void renamesDatedJpegsDeletesSmallFilesAndWritesTheLists() throws Exception {
		// fixDate works in this fixed folder only
		File dir = new File("/media/user/backup3/recovery/jpg/ren/");
		dir.mkdirs();
		File dated = DsGUITest.jpeg(new File(dir, "fdt_dated.jpg"), 400, 300, DsGUITest.DATE);
		File undated = DsGUITest.jpeg(new File(dir, "fdt_undated.jpg"), 400, 300, null);
		File small = DsGUITest.jpeg(new File(dir, "fdt_small.jpg"), 40, 30, DsGUITest.DATE);
		// The yyyyMMdd_HHmmss prefix comes from DATE.
		File renamed = new File(dir, "20190517_140322_fdt_dated.jpg");
		try {
			fixDate.main(new String[0]);
			assertFalse(dated.exists());
			assertEquals(DsGUITest.DATE_MILLIS, renamed.lastModified());
			assertTrue(undated.exists());
			assertFalse(small.exists());
			List<String> deleted = Files.readAllLines(new File(dir, "zz_deleted.txt").toPath());
			assertTrue(deleted.contains("fdt_small.jpg"));
			assertTrue(new File(dir, "zz_notIdentified.txt").exists());
			assertTrue(new File(dir, "zz_notRenamed.txt").exists());
		} finally {
			renamed.delete();
			undated.delete();
		}
	}
}
