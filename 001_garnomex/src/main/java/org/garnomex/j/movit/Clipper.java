/*
 * Command-line entry that reads a parameter file as UTF-8 lines and hands them to
 * Sequencer.generateSequence with the fixed argument 10.
 */
package org.garnomex.j.movit;

import org.garnomex.c.uUtils.StringList;

class Clipper {

	/**
	 * Hard coded version string for usage management.
	 */
	public static final String VERSION_STRING = "v1.0";

	public static void main(String[] args) {
		// Without a path argument only the usage line is printed.
		if (args == null || args.length == 0)
			System.out.println("Syntax: Clipper <parameterFilePath>.");
		else {
			StringList params = new StringList();
			params.readFromFile(args[0], "UTF-8");
			Sequencer.generateSequence(params.toStringArray(), 10);
		}

	}
}
