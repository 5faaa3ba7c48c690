/*
 * Exercises the uBase engine through UBaseConsole: each test opens a base file t.ubz in a JUnit
 * temp folder, sends command lines, and checks the joined messages, the files on disk or the
 * entries of the saved zip. open() must come before run(). A test can send exit and call open()
 * again to check what was saved. The AfterEach hook sends exit only to a console that has not
 * ended. Query results appear as "data: " followed by one line per row, with cells split by ';',
 * and each command is echoed with "$:".
 */
package org.garnomex.j.uBase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * uBase tables, rows, expressions and loads, each run through the console start: commands in, messages out.
 */
@Timeout(60)
class UBaseConsoleTest {

	@TempDir
	Path dir;

	UBaseConsole console;

	/** Opens (or creates) base t.ubz in the test folder. */
	void open() throws Exception {
		console = new UBaseConsole();
		console.open(dir.resolve("t.ubz").toString());
		console.collect();
	}

	/** Runs the commands and returns their messages as one text. */
	String run(String... commands) throws Exception {
		// The messages of all commands are joined with newlines, so an assertion can match across
		// command boundaries, as the "\n$:get ..." checks below do.
		return String.join("\n", console.run(commands));
	}

	@AfterEach
	void exit() throws Exception {
		if (console != null && !console.hasEnded())
			run("exit");
	}

	@Test
	void tablesColumnsLinksIndicesSurviveExitAndReopen() throws Exception {
		open();
		run("add Clubs $table", "add Clubs::title $column=[DataType.string,Title]",
				"add Clubs::founded $column=[DataType.date,Founded]", "add Boats $table",
				"add Boats::~Clubs $column=[DataType.integer,Club]", "add Boats::name $column=[DataType.string,Name]",
				"add Boats::length $column=[DataType.real,Length]", "add Boats::seats $column=[DataType.integer,Seats]",
				"add Boats::tags $column=[DataType.string[],Tags]", "add Boats::ix $index=[upper(name),Upper]",
				"put Boats $primaryKey=name", "add Tmp $table", "add Clubs::$row Blau;2001-02-03",
				"add Boats::$row 1;Pirat;5.0;3;[a,b]", "save", "del Tmp $table", "exit");
		// exit leaves "unlocked" in t.lock and at least one file in the t_backup folder.
		assertTrue(console.hasEnded());
		assertEquals("unlocked", Files.readString(dir.resolve("t.lock")));
		assertTrue(dir.resolve("t_backup").toFile().list().length > 0);

		open();
		// After reopening, the link ~Clubs.title resolves to Blau and index ix yields upper(name)
		// = PIRAT. Tmp, deleted before the exit, gives "Reference invalid".
		String out = run("get Boats::name:length:seats:tags:~Clubs.title:ix", "get Boats $primaryKey", "get Tmp::x");
		assertTrue(out.contains("Pirat;5.0;3;[a,b];Blau;PIRAT"), out);
		assertTrue(out.contains("$:name"), out);
		assertTrue(out.contains("Reference invalid"), out);
	}

	@Test
	void rowsAreWrittenQueriedFoundAndPurged() throws Exception {
		open();
		// Row ids follow insertion order: 1 Pirat, 2 Vierer, 3 Einer, 4 Achter. Row 3's seats then
		// become 2, row 4 is rewritten as Acht with 8 seats, and the seats=4 filter deletes
		// Vierer, leaving rows 1, 3 and 4.
		run("add Clubs $table", "put Clubs $historyCapacity=3", "add Clubs::title $column=[DataType.string,Title]",
				"add Clubs::$row Blau", "add Clubs::$row Rot", "add Boats $table",
				"add Boats::~Clubs $column=[DataType.integer,Club]", "add Boats::name $column=[DataType.string,Name]",
				"add Boats::seats $column=[DataType.integer,Seats]", "add Boats::byName $index=[name,By name]",
				"add Boats::$row 1;Pirat;3", "add Boats::$row 2;Vierer;4", "add Boats::$row 1;Einer;1",
				"add Boats::$row 1;Achter;9", "put Boats::seats::3 2", "put Boats::4 1;Acht;8", "del Boats::(seats=4)",
				"put Clubs::title::2 Purpur");
		// Expected results: row 3 gives Einer;2. Ids 1 and 4 and the filter seats>2 both give
		// Pirat, Acht, and byName ascending gives Acht, Einer, Pirat. $label prints the column
		// titles, find lists the three boats linked to club 1, and club 2's title history shows
		// Purpur and Rot with an unknown user.
		String out = run("get Boats::name:seats::3", "get Boats::name::[1,4]", "get Boats::name::(seats>2)",
				"get Boats::name::<up=byName>", "get Boats::name:seats $label", "find Clubs::1",
				"get Clubs::title::2 $history");
		assertTrue(out.contains("data: \nEiner;2\n"), out);
		assertTrue(out.contains("data: \nPirat\nAcht\n"), out);
		assertTrue(out.contains("data: \nPirat\nAcht\n\n$:get Boats::name::<up=byName>"), out);
		assertTrue(out.contains("data: \nAcht\nEiner\nPirat\n"), out);
		assertTrue(out.contains("Name;Seats"), out);
		assertTrue(out.contains("3times [1,3,4]"), out);
		assertTrue(out.contains("<user not found> [@") && out.contains("]: Purpur\\n") && out.contains("]: Rot"), out);

		// Purging club 1 blanks the link in every boat that pointed at it, and leaves only Purpur
		// in Clubs.
		out = run("purge Clubs::1", "get Boats::rowID:name:~Clubs", "get Clubs::title");
		assertTrue(out.contains("data: \n1;Pirat;\n3;Einer;\n4;Acht;\n"), out);
		assertTrue(out.contains("data: \nPurpur\n"), out);
	}

	@Test
	void historyTimesStayPutAfterReopen() throws Exception {
		open();
		run("add C $table", "put C $historyCapacity=3", "add C::v $column=[DataType.string,V]", "add C::$row old");
		// a whole second on each side, so the time stamp taken between lies in neither change's second
		Thread.sleep(1100);
		// A second-precision time stamp taken between the two changes. Asking for v at that time
		// must give the value from before the put, and this must still hold after the base is
		// reopened.
		String between = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		Thread.sleep(2500);
		run("put C::v::1 new", "exit");
		open();
		String out = run("get C::v.$t_" + between, "get C::v.$t_1");
		assertTrue(out.contains("data: \nold\n"), between + "\n" + out);
	}

	@Test
	void expressionsInIndicesConditionsAndLocators() throws Exception {
		open();
		// perSeat formats length/seats with two decimals: 5.0 / 3 = 1.67 and 11.5 / 4 = 2.875,
		// shown as 2.88. big is (3>2)&(5.0>6), false for Pirat, and true for Vierer.
		run("add Boats $table", "add Boats::name $column=[DataType.string,Name]",
				"add Boats::seats $column=[DataType.integer,Seats]", "add Boats::length $column=[DataType.real,Length]",
				"add Boats::built $column=[DataType.date,Built]",
				"add Boats::perSeat $index=[length/seats:\"0.00\",Per seat]",
				"add Boats::$row Pirat;3;5.0;1999-05-01", "add Boats::$row Vierer;4;11.5;2010-07-15",
				"add Boats::big $index=[(seats>2)&(length>6),Big]");
		// For row 1: upper gives PIRAT, len 5 times 2 is 10, int(5.0) % 3 is 2, sqrt(3) is
		// 1.7320508075688772 and real(3) / 2 is 1.5.
		String out = run("get Boats::name:perSeat:big",
				"get Boats::[upper(name)]:[len(name)*2]:[year(built)]:[int(length)%3]:[sqrt(seats)]:[real(seats)/2]::1",
				"get Boats::name::((seats=1)|(lower(name)=\"vierer\"))", "get Boats::name::(big)");
		assertTrue(out.contains("data: \nPirat;1.67;false\nVierer;2.88;true\n"), out);
		assertTrue(out.contains("data: \nPIRAT;10;1999;2;1.7320508075688772;1.5\n"), out);
		assertTrue(out.contains("|(lower(name)=\"vierer\"))\n$:data: \nVierer\n"), out);
		assertTrue(out.contains("(big)\n$:data: \nVierer\n"), out);
		assertFalse(out.contains("ERROR"), out);
	}

	@Test
	void loadImportExportDocAndScript() throws Exception {
		// more.csv repeats Pirat with 5 seats. With name as the primary key, the second load
		// updates that row instead of adding one, and the club titles are matched through the
		// link.
		Files.writeString(dir.resolve("boats.csv"), "\"Pirat\";3;\"Blau\"\n\"Vierer\";4;Rot\n");
		Files.writeString(dir.resolve("more.csv"), "\"Pirat\";5;\"Blau\"\n");
		Files.writeString(dir.resolve("notes.txt"), "some notes");
		// The script holds a comment line, an unknown command that is reported without ending the
		// script, and a duplicate row under a primary key that must not be added twice.
		Files.writeString(dir.resolve("s.txt"), "# comment\nadd S $table\nadd S::v $column=[DataType.string,V]\n"
				+ "put S $primaryKey=v\nadd S::$row from script\nadd S::$row from script\nfrobnicate S\nget S::v\n");
		open();
		run("add Clubs $table", "add Clubs::title $column=[DataType.string,Title]", "add Boats $table",
				"add Boats::name $column=[DataType.string,Name]", "add Boats::seats $column=[DataType.integer,Seats]",
				"add Boats::~Clubs $column=[DataType.integer,Club]", "put Boats $primaryKey=name");
		String out = run("load Boats boats.csv name:seats:~Clubs.title",
				"load Boats more.csv name:seats:~Clubs.title trimStrings=true",
				"get Boats::name:seats:~Clubs.title", "import $file notes.txt", "export $file out/notes.txt",
				"export $doc doc/base.html", "export $userCfg out/user.cfg", "script s.txt");
		assertTrue(out.contains("data: \nPirat;5;Blau\nVierer;4;Rot\n"), out);
		assertEquals("some notes", Files.readString(dir.resolve("out/notes.txt")).strip());
		// The doc export writes the HTML page and a style sheet beside it.
		assertTrue(Files.readString(dir.resolve("doc/base.html")).contains("Table <a name=\"Table_Boats\">Boats</a>"));
		assertTrue(Files.readString(dir.resolve("doc/ubase_doc.css")).contains("body"));
		assertTrue(dir.resolve("out/user.cfg").toFile().length() > 0);
		assertTrue(out.contains("Invalid statement: frobnicate S"), out);
		assertTrue(out.contains("data: \nfrom script\n"), out);
		assertFalse(out.contains("from script\nfrom script"), out);
	}

	@Test
	void atanOfARealIsItsArcTangent() throws Exception {
		open();
		String out = run("add B $table", "add B::x $column=[DataType.real,X]", "add B::$row 2.0", "get B::[atan(x)]");
		// The expected text is Java's own string of Math.atan(2.0), so the real must be printed at
		// full precision.
		assertTrue(out.contains("data: \n" + Math.atan(2.0) + "\n"), out);
	}

	@Test
	void loadOfLookupsOnlyFillsTheLinks() throws Exception {
		Files.writeString(dir.resolve("c.csv"), "Blau\nRot\n");
		open();
		// Trips has only the link column. Loading titles fills the links, and reading them back
		// gives the titles in file order.
		String out = run("add Clubs $table", "add Clubs::title $column=[DataType.string,Title]", "add Trips $table",
				"add Trips::~Clubs $column=[DataType.integer,Club]", "load Trips c.csv ~Clubs.title",
				"get Trips::~Clubs.title");
		assertTrue(out.endsWith("data: \nBlau\nRot\n"), out);
	}

	@Test
	void loadWithSkipDoubletsWritesEachColumnOfNestedNames() throws Exception {
		Files.writeString(dir.resolve("p.csv"), "Smith;John\n");
		open();
		String out = run("add P $table", "add P::surname $column=[DataType.string,Surname]",
				"add P::name $column=[DataType.string,Name]", "load P p.csv surname:name skipDoublets=true",
				"get P::surname:name");
		assertTrue(out.endsWith("data: \nSmith;John\n"), out);
	}

	@Test
	void loadWithStartAndCountLoadsCountRows() throws Exception {
		Files.writeString(dir.resolve("ae.csv"), "A\nB\nC\nD\nE\n");
		open();
		// start counts from 1: start=2 skips A, and count=3 takes B, C and D.
		String out = run("add L $table", "add L::v $column=[DataType.string,V]", "load L ae.csv v start=2;count=3",
				"get L::v");
		assertTrue(out.endsWith("data: \nB\nC\nD\n"), out);
	}

	@Test
	void purgeAndDeleteHitEveryMatchingRow() throws Exception {
		open();
		// Rows x, y and z link to club 1, and w links to 0. Purge blanks the three links to club 1
		// and keeps w's 0. The string filter what<"z" then deletes x, y and w, leaving z.
		String out = run("add Clubs $table", "add Clubs::title $column=[DataType.string,Title]", "add Clubs::$row A",
				"add Trips $table", "add Trips::~Clubs $column=[DataType.integer,Club]",
				"add Trips::what $column=[DataType.string,What]", "add Trips::$row 1;x", "add Trips::$row 1;y",
				"add Trips::$row 1;z", "add Trips::$row 0;w", "purge Clubs::1", "get Trips::what:~Clubs",
				"del Trips::(what<\"z\")", "get Trips::what");
		assertTrue(out.contains("data: \nx;\ny;\nz;\nw;0\n"), out);
		assertTrue(out.contains("data: \nz\n"), out);
	}

	@Test
	void primaryKeyPutWhileOpenFindsItsRowsWhateverTheCase() throws Exception {
		open();
		// alpha is added before name becomes the primary key. After that, a second Pirat and a
		// second alpha update their rows, so only two rows remain, holding the later numbers.
		String out = run("add T $table", "add T::name $column=[DataType.string,Name]",
				"add T::n $column=[DataType.integer,N]", "add T::$row alpha;1", "put T $primaryKey=name",
				"add T::$row Pirat;1", "add T::$row Pirat;2", "add T::$row alpha;3", "get T::name:n");
		assertTrue(out.contains("data: \nalpha;3\nPirat;2\n"), out);
	}

	@Test
	void runnerAndParsersAcceptWhatTheirCallersSend() throws Exception {
		// bare save, a put with fewer data lines than rows, complex values and a plain [column] locator
		open();
		// Complex values are written as re:im. The put's filter len(n)=1 matches both rows but
		// gets only one data line, so row 1 gets c and row 2's name ends up empty, making index r
		// 1.0 and 0.0.
		String out = run("add C $table", "add C::n $column=[DataType.string,N]",
				"add C::z $column=[DataType.complex,Z]", "add C::$row a;1:2", "add C::$row b;0.5:-1",
				"add C::zz $index=[z,ZZ]", "add C::r $index=[real(len(n)),R]", "put C::n::(len(n)=1) c", "save",
				"get C::[n]::1");
		assertFalse(out.contains("at least two elements") || out.contains("xception"), out);
		assertTrue(out.contains("data: \nc\n"), out);
		run("exit");
		open();
		// After the reopen the stored indices still hold, and down=zz puts 1.0:2.0 before
		// 0.5:-1.0.
		out = run("get C::n:z:zz:r::<down=zz>");
		assertTrue(out.contains("data: \nc;1.0:2.0;1.0:2.0;1.0\n;0.5:-1.0;0.5:-1.0;0.0\n"), out);
	}

	@Test
	void indicesFollowLoadsAndPutsBeforeAndAfterReopen() throws Exception {
		// Index pr is len/seats: a gives 5.0/3 ≈ 1.67, b gives 2.875, and c gives 7.0/2 = 3.5
		// after its put, so down gives c, b, a. After the reopen a's seats become 1, its pr rises
		// to 5.0, and a moves first.
		Files.writeString(dir.resolve("l.csv"), "a;5.0;3\nb;11.5;4\n");
		open();
		String out = run("add B $table", "add B::name $column=[DataType.string,Name]",
				"add B::len $column=[DataType.real,Len]", "add B::seats $column=[DataType.integer,Seats]",
				"add B::pr $index=[len/seats,PR]", "load B l.csv name:len:seats", "add B::$row c;7.0;1",
				"put B::seats::(name=\"c\") 2", "get B::name::<down=pr>", "exit");
		assertTrue(out.contains("data: \nc\nb\na\n"), out);
		open();
		out = run("put B::seats::(name=\"a\") 1", "get B::name::<down=pr>");
		assertTrue(out.contains("data: \na\nc\nb\n"), out);
	}

	@Test
	void wildcardImportTakesOnlyMatchingFilesAndCsvCellsLoseTheirQuotes() throws Exception {
		Path imp = Files.createDirectory(dir.resolve("imp"));
		// Only order.txt matches ord*, and only b.desc matches *.desc; x.desc.html and a.des do
		// not.
		for (String f : new String[] { "order.txt", "word.txt", "cards.data", "x.desc.html", "a.des", "b.desc" })
			Files.writeString(imp.resolve(f), f);
		Files.writeString(dir.resolve("q.csv"), "\"Pirat\";3\n\"Vierer\";4\n");
		open();
		String out = run("add B $table", "add B::name $column=[DataType.string,Name]",
				"add B::seats $column=[DataType.integer,Seats]", "load B q.csv name:seats",
				"load B q.csv name:seats skipDoublets=true", "get B::name:seats");
		// The cells lose their quotes, and the second load with skipDoublets adds no second copy
		// of either row.
		assertTrue(out.contains("data: \nPirat;3\nVierer;4\n"), out);
		run("import $file imp/ord*", "import $file imp/*.desc", "save");
		// Imported files become entries of the base's zip after save.
		try (ZipFile z = new ZipFile(new File(dir.toFile(), "t.ubz"))) {
			assertNotNull(z.getEntry("order.txt"));
			assertNotNull(z.getEntry("b.desc"));
			for (String f : new String[] { "word.txt", "cards.data", "x.desc.html", "a.des" })
				assertNull(z.getEntry(f), f);
		}
	}

	@Test
	void threeSortLevelsListEveryRowAndStoreNoTemporaryIndex() throws Exception {
		open();
		// Sorting by a, then b, then c lists every row in order 1, 2, 3. The saved T.desc must
		// hold no index-0 item for that sort.
		String out = run("add T $table", "add T::a $column=[DataType.string,A]", "add T::b $column=[DataType.string,B]",
				"add T::c $column=[DataType.integer,C]", "add T::ia $index=[a,IA]", "add T::ib $index=[b,IB]",
				"add T::ic $index=[c,IC]", "add T::$row x;p;1", "add T::$row x;p;2", "add T::$row y;q;3",
				"get T::c::<up=ia:up=ib:up=ic>", "save");
		assertTrue(out.contains("data: \n1\n2\n3\n"), out);
		try (ZipFile z = new ZipFile(new File(dir.toFile(), "t.ubz"))) {
			String desc = new String(z.getInputStream(z.getEntry("T.desc")).readAllBytes());
			assertFalse(desc.contains("UBaseItem.index:0"), desc);
		}
	}

	@Test
	void indexExpressionKeepsItsEqualsSign() throws Exception {
		open();
		// The index expression seats=4 is kept whole and evaluates to a boolean for each row.
		String out = run("add B $table", "add B::name $column=[DataType.string,Name]",
				"add B::seats $column=[DataType.integer,Seats]", "add B::$row Pirat;3", "add B::$row Vierer;4",
				"add B::four $index=[seats=4,Four]", "get B::name:four");
		assertTrue(out.contains("data: \nPirat;false\nVierer;true\n"), out);
	}

	@Test
	void rowsOfAPrimaryKeyTableAreWrittenNotDuplicated() throws Exception {
		open();
		// The put on row 1 with "alpha" leaves the stored key as Alpha with n 5, and the put aimed
		// at the missing row 9 adds Beta as a new row.
		String out = run("add K $table", "add K::name $column=[DataType.string,Name]",
				"add K::n $column=[DataType.integer,N]", "put K $primaryKey=name", "add K::$row Alpha;1",
				"put K::1 alpha;5", "put K::name:n::9 Beta;7", "get K::name:n");
		assertTrue(out.endsWith("data: \nAlpha;5\nBeta;7\n"), out);
	}
}
