/*
 * Tests uBase reports, blobs, images and forms through UBaseConsole. Each run() call opens b.ubz
 * in the temp folder, runs its command groups in order, then sends exit. A second call within one
 * test therefore reopens what the first call saved. Output files are checked under the base's
 * folders b_reports/<name> and b_blob/<table>, alongside the returned messages.
 */
package org.garnomex.j.uBase;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports, blobs and images, and forms through the console start: commands in, messages out.
 */
class UBaseReportsBlobsFormsTest {

	/**
	 * Two boats, Pirat with 3 seats and Vierer with 4, both with empty notes; the report and
	 * compile tests share them.
	 */
	static final String[] BOATS = { "add Boats $table", "add Boats::name $column=[DataType.string,Name]",
			"add Boats::seats $column=[DataType.integer,Seats]", "add Boats::note $column=[DataType.string,Note]",
			"add Boats::$row Pirat;3;", "add Boats::$row Vierer;4;" };

	@TempDir
	Path dir;

	/** Opens the base b.ubz in dir, runs the lines and exit, and returns all messages. */
	private String run(String[]... lines) throws Exception {
		UBaseConsole console = new UBaseConsole();
		// The messages from open come first, then those of each group and of exit.
		List<String> out = new ArrayList<String>(List.of(console.open(dir.resolve("b.ubz").toString())));
		for (String[] l : lines)
			out.addAll(console.run(l));
		out.addAll(console.run("exit"));
		return String.join("\n", out);
	}

	/**
	 * Turns a list of lines into an array for run's String[]... parameter.
	 */
	private String[] commands(String... lines) {
		return lines;
	}

	/**
	 * Draws an orange image with a blue oval at (10, 10), half the image's width and height, and
	 * saves it as a JPEG in the temp folder; returns the file's path.
	 */
	private String jpeg(String name, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLUE);
		g.fillOval(10, 10, w / 2, h / 2);
		g.dispose();
		ImageIO.write(img, "jpg", dir.resolve(name).toFile());
		return dir.resolve(name).toString();
	}

	@Test
	void reportShowsItsTextAndExecWritesRowsAndStoredFile() throws Exception {
		// The template mixes code blocks in {> <} with fields such as {name}. For each row it
		// prints the name, then long or short depending on seats > 3, and puts note "long" on long
		// boats. It then stores the shown text as boats.txt.
		Files.writeString(dir.resolve("R.rpt"), "{>\ntable Boats\nset $ids Boats::rowID\n<}{>\nfor $id:$ids\n"
				+ "<}{name}{>\nif seats>3\n<} long{>\nput note \"long\"\nelse\n<} short{>\nend\n<};{>\nend\n"
				+ "store \"boats.txt\"\n<}");
		String out = run(BOATS, commands("add R $report", "import $file R.rpt", "compile R", "show R", "exec R",
				"get Boats::name:note"));
		assertTrue(out.contains("Compilation completed without errors."), out);
		// Pirat has 3 seats, so it is short; Vierer has 4, so it is long, and only Vierer's note
		// is set.
		assertTrue(out.contains("$:Pirat short;Vierer long;"), out);
		assertTrue(out.contains("Pirat;\nVierer;long"), out);
		assertEquals("Pirat short;Vierer long;", Files.readString(dir.resolve("b_reports/R/boats.txt")).trim());
	}

	@Test
	void forOverAReferenceLoopsOverItsRows() throws Exception {
		Files.writeString(dir.resolve("F.rpt"), "{>\ntable Boats\nfor Boats::rowID\n<}{name};{>\nend\n<}");
		String out = run(BOATS, commands("add F $report", "import $file F.rpt", "compile F", "show F"));
		assertTrue(out.contains("$:Pirat;Vierer;"), out);
	}

	@Test
	void blobsOfTwoTablesAreStoredWithPreviewAndGiveTheImageWidth() throws Exception {
		String photo = jpeg("photo.jpg", 320, 200), boat = jpeg("boat.jpg", 150, 120);
		// Each table gets its own blob folder holding 00001 as .o and .s files. The row's blob id
		// 00001 leads back to the image, whose width is then read.
		String out = run(commands("add Pics $table", "add Pics::photo $column=[DataType.blobID,Photo]", "add Pics::$blob " + photo,
				"add Pics::$row 00001", "get Pics::[width(image(blob(photo)))]", "add Boats $table",
				"add Boats::pic $column=[DataType.blobID,Pic]", "add Boats::$blob " + boat, "add Boats::$row 00001",
				"get Boats::[width(image(blob(pic)))]"));
		for (String t : new String[] { "Pics", "Boats" })
			for (String ext : new String[] { ".o", ".s" })
				assertTrue(Files.exists(dir.resolve("b_blob/" + t + "/00001" + ext)), t + ext);
		assertTrue(out.contains("data: \n320\n"), out);
		assertTrue(out.contains("data: \n150\n"), out);
	}

	@Test
	void putOfAnotherFileReplacesTheStoredBlob() throws Exception {
		String photo = jpeg("photo.jpg", 320, 200), boat = jpeg("boat.jpg", 150, 120);
		String out = run(commands("add Pics $table", "add Pics::photo $column=[DataType.blobID,Photo]",
				"add Pics::$blob " + photo, "add Pics::$row 00001", "get Pics::[width(image(blob(photo)))]",
				"put Pics::$blob::1 " + boat, "get Pics::[width(image(blob(photo)))]"));
		assertTrue(out.contains("data: \n320\n") && out.contains("data: \n150\n"), out);
		// After the put, the stored .o file has the same size as the new file.
		assertEquals(Files.size(Path.of(boat)), Files.size(dir.resolve("b_blob/Pics/00001.o")));
	}

	@Test
	void blobsKeepTheirTypeAfterReopen() throws Exception {
		Files.writeString(dir.resolve("n.txt"), "blob text");
		run(commands("add Pics $table", "add Pics::photo $column=[DataType.blobID,Photo]", "add Pics::$blob "
				+ jpeg("p.jpg", 640, 480), "add Pics::$blob " + dir.resolve("n.txt"), "add Pics::$row 00001",
				"add Pics::$row 00002"));
		// In a second run, the reopened base still reads blob 1 as an image of width 640 and blob
		// 2 as text.
		String out = run(commands("get Pics::[width(image(blob(photo)))]::1", "get Pics::[text(blob(photo))]::2"));
		assertTrue(out.contains("data: \n640\n") && out.contains("data: \n\"blob text"), out);
	}

	@Test
	void compileAllCompilesEveryReportAndNothingElse() throws Exception {
		Files.writeString(dir.resolve("R.rpt"), "{>\ntable Boats\n<}{name}");
		// compile $ compiles the reports S and R but not form F, and only R, which has an imported
		// template, reports a clean compilation.
		String out = run(BOATS, commands("add R $report", "import $file R.rpt", "add S $report", "add F $form=Boats",
				"compile $"));
		assertTrue(out.contains("$:compile R\n$:Compilation completed without errors."), out);
		assertEquals(List.of("$:compile S", "$:compile R"),
				out.lines().filter(l -> l.startsWith("$:compile ")).toList(), out);
	}

	@Test
	void bareRefreshIsDone() throws Exception {
		assertTrue(run(commands("refresh")).contains("$:refresh\ndone."));
	}

	@Test
	void imageCropDrawsTheAreaOverTheImage() throws Exception {
		String photo = jpeg("photo.jpg", 320, 200);
		Files.writeString(dir.resolve("C.rpt"), "{>\ntable Pics\nfor Pics::rowID\nset $img image(blob(photo))/area\n"
				+ "store $img \"crop.png\"\nend\n<}");
		run(commands("add Pics $table", "add Pics::photo $column=[DataType.blobID,Photo]",
				"add Pics::area $column=[DataType.integer[],Area]", "add Pics::$blob " + photo,
				"add Pics::$row 00001;[320,200,10,10,170,10,170,110,10,110,0]", "add C $report", "import $file C.rpt",
				"compile C", "exec C"));
		// the oval's box fills the image: the top middle is blue, in the photo it is orange.
		Color c = new Color(ImageIO.read(dir.resolve("b_reports/C/crop.png").toFile()).getRGB(160, 20));
		assertTrue(c.getBlue() > 200 && c.getRed() < 60, c.toString());
	}

	@Test
	void autoformIsBuiltSavedReloadedAndDocumented() throws Exception {
		// Builds form F over Boats, whose link column ~Clubs points at Clubs, then exports the
		// form as F.ufm.
		String out = run(commands("add Clubs $table", "add Clubs::title $column=[DataType.string,Club]", "add Clubs::$row RC",
				"add Boats $table", "add Boats::name $column=[DataType.string,Name]",
				"add Boats::~Clubs $column=[DataType.integer,Club]", "add Boats::$row Pirat;1", "add F $form=Boats",
				"build F", "export $file F.ufm"));
		assertTrue(out.contains("$:Form building completed.\n\n"), out);
		// the link field looks up the default lookup of the linked table
		assertTrue(Files.readString(dir.resolve("F.ufm")).contains("[~Clubs.rowID,Club,-rw]"));
		// This second run reopens the base, so the doc export sees the saved form.
		out = run(commands("export $doc doc.html"));
		assertFalse(out.contains("#WARNING form"), out);
		String doc = Files.readString(dir.resolve("doc.html"));
		assertTrue(doc.contains("<a name=\"Form_F\">F</a>") && doc.contains("field$2: Club"), doc);
	}

	@Test
	void docExportListsAReportThatHasNoTemplateYet() throws Exception {
		// R gets no template before the doc export.
		String out = run(commands("add R $report", "export $doc doc.html"));
		assertFalse(out.contains("xception"), out);
		assertTrue(Files.readString(dir.resolve("doc.html")).contains("<a name=\"Report_R\">R</a>"));
	}
}
