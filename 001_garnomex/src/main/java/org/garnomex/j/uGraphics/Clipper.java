package org.garnomex.j.uGraphics;

import org.garnomex.c.uUtils.StringList;

public class Clipper {
  public final static String VERSION_STRING = "v1.0";

  /**
   * The first argument is a parameter file path; its lines are read as UTF-8 and handed to the
   * sequencer.
   */
  public static void main(String[] args) {
    if (args == null || args.length == 0) {
      System.out.println("Syntax: Clipper <parameterFilePath>.");
      return;
    }
    StringList params = new StringList();
    params.readFromFile(args[0], "UTF-8");
    System.out.print(Sequencer.generateSequence(params.toStringArray(), 10));
    // The configuration updater thread of JackJ keeps running, so the program ends here.
    System.exit(0);
  }

}
