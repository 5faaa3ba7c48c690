/*
 * Processes each entry of one fixed directory. Files over 10000 bytes get their metadata capture
 * time as the last-modified time and a yyyyMMdd_HHmmss_ prefix on the name, and smaller files are
 * deleted. Three lists of affected names are written as text files into that directory at the end.
 */
package org.garnomex.j.jpgDownsizer;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import org.garnomex.c.uUtils.TextResource;

/**
 * Set the file date of Jpeg images to the date in their metadata and prefix the
 * file name with that timestamp. Small files are deleted.
 */
public class fixDate {

	public static void main(String[] args) {
		String jpgPath = "/media/user/backup3/recovery/jpg/ren/";
		File jpgDir = new File(jpgPath);
		String[] list = jpgDir.list();
		Vector<String> notIdentified = new Vector<String>();
		Vector<String> notRenamed = new Vector<String>();
		Vector<String> deleted = new Vector<String>();

		int i=0;
		for (String fn : list) {
			File f = new File(jpgPath + fn);
			Calendar date;
			if (f.length() > 10000L) {
				date = null;
				try {
					date = DsGUI.readJpegMetadataDate(jpgPath + fn);
				} catch (Exception e) {
					notIdentified.add(fn);
				}
				if (date != null) {
					// Calendar months start at 0, so the month is incremented and padded when the
					// index is below 9: index 2 gives "03", index 10 gives "11".
					String M = date.get(Calendar.MONTH) < 9 ? "0" + (date.get(Calendar.MONTH) + 1) : ""
							+ (date.get(Calendar.MONTH) + 1);
					String d = date.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + date.get(Calendar.DAY_OF_MONTH)
							: "" + date.get(Calendar.DAY_OF_MONTH);
					String h = date.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + date.get(Calendar.HOUR_OF_DAY) : ""
							+ date.get(Calendar.HOUR_OF_DAY);
					String m = date.get(Calendar.MINUTE) < 10 ? "0" + date.get(Calendar.MINUTE) : ""
							+ date.get(Calendar.MINUTE);
					String s = date.get(Calendar.SECOND) < 10 ? "0" + date.get(Calendar.SECOND) : ""
							+ date.get(Calendar.SECOND);
					String prefix = "" + date.get(Calendar.YEAR) + M + d + "_" + h + m + s + "_";
					try {
						boolean renameSuccess = false;						
						// The rename is tried only after the timestamp was set, and either failure
						// lists the file as not renamed.
						if (f.setLastModified(date.getTimeInMillis())) {
							renameSuccess = f.renameTo(new File(jpgPath + prefix + fn));
						}
						if (!renameSuccess) {
							notRenamed.add(fn);
						}
					} catch (Exception fe) {
						notRenamed.add(fn);
					}
					i++;
					// This is i modulo 1000, so a name is printed at counts 1000, 2000 and so on.
					if (i-1000*(i/1000)==0) {
						System.out.println(fn + " #" + i);
					}
				}
			} else {
				i++;
				if (i-1000*(i/1000)==0) {
					System.out.println(fn+" #" + i);
				}
				if (f.delete()) {
					deleted.add(fn);
				}
			}
		}

		TextResource.setLargeContents(new File(jpgPath + "zz_notIdentified.txt"), notIdentified, "UTF-8", false, "\n");
		TextResource.setLargeContents(new File(jpgPath + "zz_notRenamed.txt"), notRenamed, "UTF-8", false, "\n");
		TextResource.setLargeContents(new File(jpgPath + "zz_deleted.txt"), deleted, "UTF-8", false, "\n");
	}

}
