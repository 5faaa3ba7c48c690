package org.garnomex.examples;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.uText.Gesetz;
import org.garnomex.c.uText.GesetzBuilder;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.Zipper;
import org.garnomex.j.jack.JackJ;

/**
 * Builds a law into &lt;work&gt;&lt;name&gt;.zip, unpacks that and reads it: metadata, the norms
 * whose § number starts with the search, and the text and footnotes of the first one.
 * 
 * Arguments: the work folder (ending with "/"), a § number, the source: the law's XML file
 * ("abc.xml" names the law "abc/"), or, with a download address as fourth argument, the law's
 * name "abc/", downloaded from &lt;address&gt;abc/xml.zip.
 */
public class LawExample {

	public static void main(String[] args) {
		DataType.values();
		Jack jack = JackJ.jack;
		String work = args[0];
		boolean download = args.length > 3;
		if (download)
			System.setProperty(GesetzBuilder.DOWNLOAD_BASE_PROPERTY, args[3]);
		GesetzBuilder builder = new GesetzBuilder(args[2], work, jack, 0, null, true, download, false);
		System.out.println("Built: " + builder.listStr() + builder.failedStr);
		if (!builder.wasUpdated())
			System.exit(1);
		String gDirName = download ? args[2] : new File(args[2]).getName().replaceFirst("\\.[^.]*$", "") + "/";
		Zipper.unzip(work + gDirName.substring(0, gDirName.length() - 1) + ".zip", work, null, false);
		Gesetz law = new Gesetz(work, "", gDirName, jack);
		law.loadCfgFromFileSystem();
		law.loadIndexAndInhalt();
		System.out.println(law.getJurabk() + ": " + law.getUeberschrift() + ", " + law.getNormCount() + " norms");
		for (String norm : law.getNorms(args[1], true))
			System.out.println(norm.replace("\n", " | "));
		Vector<String> hits = law.getNorms(args[1], false);
		if (hits.isEmpty()) {
			System.out.println("No norm matches " + args[1]);
			System.exit(1);
		}
		int first = Integer.parseInt(hits.firstElement().split("\n")[0]);
		System.out.println(law.getTitel(first) + " (" + law.getHierarchy(first) + ")");
		System.out.println(Arrays.toString(law.getNorm(first)));
		System.exit(0);
	}
}
