package org.garnomex.c.uBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.CfgUpdater;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A document with variably integrated live data and/or stored
 * data and/or computed formatted data, compiled from a report template.
 */
public class Report implements CfgItem, CfgItem.WithNativeSet {

  private static final String PLAIN_TEXT_TAG = "{none}";

  private static final String FIELD_OPENER = "{";
  private static final String FIELD_CLOSER = "}";

  private static final String CODE_OPENER = "{>";
  private static final String CODE_CLOSER = "<}";

  private static final String USE_ITEM_NAME = "uses";
  private static final String CALL_ITEM_NAME = "calls";

  private static final String HISTORY_TIME_STAMP_SUFFIX = "$t_";
  private static final String HISTORY_TIME_VAR_SUFFIX = "$t_$";
  private static final String HISTORY_ALL_SUFFIX = "$t_1";
  private static final String HISTORY_SPECIAL_SUFFIX = "$t_H";
  private static final String HISTORY_CHANGED_BY_SUFFIX = "$t_HchangedBy";
  private static final String HISTORY_CHANGED_AT_SUFFIX = "$t_HchangedAt";
  private static final String HISTORY_VALUES_SUFFIX = "$t_Hvalues";

  private final String name;
  private final UbRoot root;
  private final CfgHandle cfg;
  private final CfgHandle nc[];
  private final String dirPath;
  private final VarHandler varHandler;

  /**
   * Configuration children created for the USE, CALL and STORE statements of
   * the report.
   */
  private Vector<CfgHandle> usesCfgs;
  private Vector<CfgHandle> callsCfgs;
  private Vector<CfgHandle> storesCfgs;

  /**
   * The table set by the latest TABLE statement.
   */
  private Table currentTable;

  private String template;
  private String comments;
  private Vector<RepCodeOrTextSnippet> segments;

  // stacks
  private Vector<Integer> clausesOpen;
  private Vector<Boolean> clauseIsIf;
  private Vector<Long> currentRowID;

  // working data
  private Vector<Integer> use;
  private String charsetRpt;
  private String report;

  // state
  private boolean wasModified = false;
  private boolean isValid = true;
  private String compileErrors = "";
  private String compiledHTML = "";

  // replacement character strings
  private String openBraceReplacement = "";
  private String closeBraceReplacement = "";

  Report(CfgHandle cfg) {
    // The report's configuration grandparent must be the UbRoot.
    CfgItem cfgGrandParent = cfg.getParent().getParent().getConfiguredItem();
    this.root = cfgGrandParent instanceof UbRoot ? (UbRoot) cfgGrandParent : null;
    this.name = cfg.getName();
    this.cfg = cfg;
    this.nc = new CfgHandle[P.values().length];
    this.varHandler = new VarHandler(name);
    assert (root != null);
    // Reports store files below the data base path, in "_reports" and then a folder named after
    // the report.
    this.dirPath = root.getDbBasePath() + "_reports" + File.separator + name;
  }

  private static Keyword match(String kwToMatch) {
    for (Keyword k : Keyword.values()) {
      if (kwToMatch.equalsIgnoreCase(k.getWord())) {
        return k;
      }
    }
    return Keyword.INVALID;
  }

  /**
   * Code clauses are enclosed by '{>' and '<}', text fields by '{' and '}'. Use
   * this function to get to the individual clauses.
   * 
   * @param inText
   *          as the source text.
   * @param isCode
   *          true to look for a code clause, false for a text field
   * @return an array of the three Strings before, in and after the clause, or
   *         null if the clause is not properly closed.
   */
  private static String[] clauseSegmentation(String inText, boolean isCode) {
    // Only the first opener and the first closer in the text are matched, so clauses cannot nest.
    // With no opener at all, the whole text comes back as the third element.
    String clauseOpener = isCode ? CODE_OPENER : FIELD_OPENER;
    String clauseCloser = isCode ? CODE_CLOSER : FIELD_CLOSER;
    int posO = inText.indexOf(clauseOpener);
    if (posO < 0) {
      // does not occur and is therefore handled special
      return new String[] { "", "", inText };
    } else {
      int posC = inText.indexOf(clauseCloser);
      if (posC < 0) {
        // open without close
        return null;
      } else {
        if (posC < posO) {
          // close before open
          return null;
        } else {
          // Example: "a{>x<}b" gives {"a", "x", "b"}; "a<} b{>" gives null, because the closer
          // comes first.
          return new String[] { inText.substring(0, posO),
              inText.substring(posO + clauseOpener.length(), posC), inText.substring(posC + clauseCloser.length()) };
        }
      }
    }
  }

  void init(Socket socket) {
    segments = new Vector<RepCodeOrTextSnippet>();
    clausesOpen = new Vector<Integer>();
    clauseIsIf = new Vector<Boolean>();
    currentRowID = new Vector<Long>();
    // Drops the USE, CALL, STORE and expression children created by an earlier compile; the stacks
    // and segment list are recreated above, because compile only appends to them.
    cfg.removeChildren(true);
    cfg.buildNativeConfiguration(nc, Report.P.values());
    use = new Vector<Integer>();
    usesCfgs = new Vector<CfgHandle>();
    callsCfgs = new Vector<CfgHandle>();
    storesCfgs = new Vector<CfgHandle>();
    load();
    // Without a socket the report is only loaded, not compiled, as buildNativeSet does.
    if (socket != null)
      compile(template, socket);
  }

  private String compileCodeLine(String cl, Socket socket) {
    if (cl.isEmpty())
      return "";
    if (cl.startsWith("#")) {
      String commentLine = "<font color=\"#A000A0\"><i>"
          + cl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</i></font>";
      if (cl.startsWith("#!--")) {
        comments = comments + commentLine + "<br>\n";
      }
      return commentLine;
    }
    // the first word is the keyword
    String keyWord = cl.split(" ", 2)[0];
    Keyword kw = match(keyWord);
    String compileHTML;
    RepCodeOrTextSnippet rpcs;
    String cres;
    // ELSE and END are shown one level less indented than the clause body; spacesHTML returns ""
    // for a negative count.
    String indentHtml = spacesHTML(clausesOpen.size() * 2);
    String indentHtmlm = spacesHTML((clausesOpen.size() - 1) * 2);
    switch (kw) {
    case BRACES: {
      String[] brcStrs = cl.split(" ", 3);
      if (brcStrs.length == 3) {
        this.openBraceReplacement = brcStrs[1];
        this.closeBraceReplacement = brcStrs[2];
        compileHTML = indentHtml + "<font color=\"#A0A0A0\"><b>" + brcStrs[0] + "</b></font>" + " " + brcStrs[1] + " "
            + brcStrs[2];
        return compileHTML;
      } else {
        this.isValid = false;
        return indentHtml + "<font color=\"#C00000\"><b>" + cl + "</b></font>";
      }
    }
    case DESC: {
      String[] descStrs = cl.split(" ", 2);
      if (descStrs.length == 2) {
        P.description.c(nc).setValueByString(descStrs[1]);
      }
      compileHTML = indentHtml + "<font color=\"#A0A0A0\"><b>" + descStrs[0] + "</b></font>"
          + (descStrs.length == 2 ? " " + descStrs[1] : "");
      return compileHTML;
    }
    case GUI: {
      String[] guiStrs = cl.split(" ", 2);
      if (guiStrs.length == 2) {
        P.gui.c(nc).setValueByString(guiStrs[1]);
      }
      compileHTML = indentHtml + "<font color=\"#A0A0A0\"><b>" + guiStrs[0] + "</b></font>"
          + (guiStrs.length == 2 ? " " + guiStrs[1] : "");
      return compileHTML;
    }
    case USE: {
      String[] varStrs = cl.split(" ");
      if (varStrs.length > 2) {
        compileHTML = ("<font color=\"#A0A0A0\"><b>" + kw.toString() + "</b></font>" + " "
            + varHandler.setVar(varStrs[1], varStrs[2]));
        // The order of USE statements sets the order of values execute expects.
        use.add(varHandler.getVarIndex(varStrs[1]));
      } else {
        compileHTML = ("<font color=\"#C00000\"><b>" + cl + "</b></font>" + "<br>");
      }
      String useHandleDefinition = CfgUpdater.replaceParentUpdatePolicyInDefinition(DataType.STRING.getDefaultDefinition(),
          0);
      CfgHandle useS = cfg.createChild(Report.USE_ITEM_NAME, useHandleDefinition, null);
      useS.setValueByString(cl);
      usesCfgs.add(useS);
      return indentHtml + compileHTML;
    }
    case TABLE: {
      // Switch the context table
      String tableStr = cl.split(" ", 2)[1];
      // An unknown table name keeps the previous context table.
      Table newContextTable = root.getTable(tableStr);
      if (newContextTable != null) {
        this.currentTable = newContextTable;
      } else {
        String compileError = "Compiler error, wrong table name in report: " + this.getName() + ". Code line: " + cl;
        this.compileErrors = this.compileErrors + compileError + "\n";
      }

      if (newContextTable != null) {
        compileHTML = indentHtml + ("<font color=\"#A0A0A0\"><b>" + kw.toString() + "</b></font>" + " " + tableStr);
      } else {
        this.isValid = false;
        compileHTML = indentHtml + ("<font color=\"#A0A0A0\"><b>" + kw.toString() + "</b></font>" + " "
            + "<font color=\"#C00000\"><b>" + tableStr + "</b></font>");
      }
      return compileHTML;
    }
    // FOR and IF push segments.size(), which is the index their own snippet gets when it is
    // appended at the end of this method. ELSE and END later use it to set the jump target.
    case FOR:
      // remember the clause start for ELSE and END
      clausesOpen.add(segments.size());
      clauseIsIf.add(false);
      break;

    case IF:
      // remember the clause start for ELSE and END
      clausesOpen.add(segments.size());
      clauseIsIf.add(true);
      break;

    // The enclosing IF or FOR jumps to segments.size() + 1, one past the ELSE snippet appended
    // below, so a false condition enters the else branch. The ELSE then takes the place of the IF
    // on the stack, marked as an if, so its END only continues forward. Example: 0 IF, 1 text, 2
    // ELSE, 3 text, 4 END gives IF.jump 3, ELSE.jump 5 and END.next 5.
    case ELSE:
      // complete the enclosing if/for
      segments.elementAt(clausesOpen.lastElement()).setJumpTarget(segments.size() + 1);
      // switch if to else
      clausesOpen.remove(clausesOpen.size() - 1);
      clauseIsIf.remove(clauseIsIf.size() - 1);
      clausesOpen.add(segments.size());
      clauseIsIf.add(true);
      rpcs = new RepCodeOrTextSnippet(cl, true, this, root, socket);
      segments.add(rpcs);
      cres = rpcs.getCompiledHtml();
      compileHTML = indentHtmlm + cres;
      return compileHTML;

    // END and ELSE return early, so the generic next target at the end of this method is never set
    // for them. An END without an open clause keeps next at -1, and execute's loop stops when it
    // reaches that END.
    case END:
      rpcs = new RepCodeOrTextSnippet(cl, true, this, root, socket);
      segments.add(rpcs);
      cres = rpcs.getCompiledHtml();
      compileHTML = indentHtmlm + cres;
      if (clausesOpen.size() == 0) {
        String compileError = "  #ERROR: no open clause left at END statement. Aborting statement compilation.";
        this.compileErrors = this.compileErrors + compileError + "\n";
      } else {
        // After the END is appended, segments.size() is the index just past it, so the clause
        // opener's jump leaves the whole clause.
        segments.elementAt(clausesOpen.lastElement()).setJumpTarget(segments.size());
        if (clauseIsIf.lastElement()) {
          // the if
          segments.lastElement().setNextTarget(segments.size());
        } else {
          // the for: loop back to the FOR statement
          segments.lastElement().setNextTarget(clausesOpen.lastElement());
        }
        clausesOpen.remove(clausesOpen.size() - 1);
        clauseIsIf.remove(clauseIsIf.size() - 1);
      }
      return compileHTML;

    case SET:
    case PUT:
    case ADD_ROW:
    case DELETE_ROW:
    case CLEAR:
    case REPLACE:
    case SYSOUT:
      break;

    case CALL:
      String callHandleDefinition = CfgUpdater.replaceParentUpdatePolicyInDefinition(
          DataType.STRING.getDefaultDefinition(), 0);
      CfgHandle callS = cfg.createChild(Report.CALL_ITEM_NAME, callHandleDefinition, null);
      callS.setValueByString(cl);
      callsCfgs.add(callS);
      break;

    case STORE:
      String storeHandleDefinition = CfgUpdater.replaceParentUpdatePolicyInDefinition(
          DataType.STRING.getDefaultDefinition(), 0);
      CfgHandle storeS = cfg.createChild(Report.CALL_ITEM_NAME, storeHandleDefinition, null);
      storeS.setValueByString(cl);
      storesCfgs.add(storeS);
      break;

    case INVALID:
      break;

    }
    // Every other statement, INVALID included, becomes a code snippet that continues with the
    // following segment.
    rpcs = new RepCodeOrTextSnippet(cl, true, this, root, socket);
    segments.add(rpcs);
    segments.lastElement().setNextTarget(segments.size());
    compileHTML = indentHtml + rpcs.getCompiledHtml();
    return compileHTML;
  }

  /**
   * Compiles the next section of the report source: the text before the next
   * code clause, the code clause itself, or the remaining text if there is no
   * further code clause.
   * 
   * @param remainder
   *          the source still to compile
   * @param socket
   *          to get current data from
   * @return the remaining source string
   */
  private String compileNextSnippet(String remainder, Socket socket) {
    int posOC = remainder.indexOf(CODE_OPENER);
    if (posOC >= 0) {
      String[] returnOfSegmentation = clauseSegmentation(remainder, true);
      if (returnOfSegmentation == null) {
        String compileError = "Report code / text clauses not properly closed.";
        this.compileErrors += compileError + "\n";
        this.compiledHTML += "<br><hr><b>" + compileError + "</b><hr><br>";
        return "#ERROR " + compileError;
      }
      // process the first text part
      if (!returnOfSegmentation[0].isEmpty()) {
        RepCodeOrTextSnippet rts = new RepCodeOrTextSnippet(returnOfSegmentation[0], false, this, root, socket);
        rts.setNextTarget(segments.size() + 1);
        segments.add(rts);
        String cres = rts.getCompiledHtml();
        String compileError;
        // The red bold font tag is the single error marker. compile checks the finished HTML for
        // it, so every error output must use exactly this markup.
        if (cres.contains("<font color=\"#C00000\"><b>")) {
          compileError = "compile returns error in text snippet: " + (returnOfSegmentation[0].length() > 60
              ? returnOfSegmentation[0].substring(0, 60) + " ..." : returnOfSegmentation[0]);
          this.compileErrors += compileError + "\n";
          this.isValid = false;
        }
        this.compiledHTML += cres + "<hr>";
      }
      // process the next code clause
      if (!returnOfSegmentation[1].isEmpty()) {
        // Each line of a code clause is one statement.
        String[] codeLines = returnOfSegmentation[1].split("\n");
        for (String codeLine : codeLines) {
          String line = codeLine.trim();
          // cut comments - if outside strings
          boolean inString = false;
          int startComment = -1;

          // Cuts a "//" comment only outside double quotes. A quote preceded by a backslash does
          // not toggle the in-string state. Example: set $a "a//b" // c keeps set $a "a//b".
          for (int lc = 0; (lc < line.length() - 2) & (startComment < 0); lc++) {
            boolean secondNextCharQuote = (line.charAt(lc + 1) == '"') && (line.charAt(lc) != '\\');
            inString = (!inString && secondNextCharQuote) | (inString && !secondNextCharQuote);
            if (!inString && line.charAt(lc + 1) == '/' && line.charAt(lc) == '/') {
              startComment = lc;
            }
          }
          if (startComment >= 0) {
            line = line.substring(0, startComment).trim();
          }
          String cres = compileCodeLine(line, socket);
          this.compiledHTML += cres + "<br>";
        }
      }
      // process the remainder
      remainder = returnOfSegmentation[2];
      this.compiledHTML += "<hr>";
    } else {
      if (!remainder.isEmpty()) {
        RepCodeOrTextSnippet rts = new RepCodeOrTextSnippet(remainder, false, this, root, socket);
        rts.setNextTarget(segments.size() + 1);
        segments.add(rts);
        compiledHTML += rts.getCompiledHtml() + "<br>";
      }
      remainder = "";
    }
    this.compiledHTML += "\n";
    return remainder;
  }

  /**
   * Compile the report template into code and text segments and build the HTML
   * representation of the compiled template.
   * 
   * @param templateStr
   *          the template source
   * @param socket
   *          to get current data from
   */
  private void compile(String templateStr, Socket socket) {
    /*
     * return before compile, preserve potential old error message and others in case
     * no compile was possible.
     */
    if (templateStr == null || templateStr.isEmpty())
      return;
    this.compiledHTML = "<!DOCTYPE html>\n" + "<html dir=\"ltr\" lang=\"en-EN\">\n" + "<head>\n"
        + "<meta charset=\"UTF-8\" />\n" + "<style type=\"text/css\">\n" + "body {font-family: 'Courier'}\n"
        + "</style>\n" + "<title>" + this.name + "</title>\n" + "</head>\n" + "<body>";
    this.compileErrors = "";
    this.comments = "";
    // Variables are recompiled from scratch, so USE, SET and FOR declarations must come before
    // their use in the template.
    varHandler.removeAllVars();

    this.isValid = true;
    // skip a leading charset line
    String remainder = templateStr;
    // Only a leading line starting with "charset" is skipped; load and setTemplate have already
    // applied it.
    if (remainder.contains("\n")) {
      String[] lines = remainder.split("\n", 2);
      if (lines[0].toLowerCase().startsWith("charset")) {
        remainder = remainder.substring(remainder.indexOf('\n') + 1);
      }
    }
    try {
      // Each pass consumes one text part, one code clause and the text between them, until nothing
      // remains.
      while ((!remainder.isEmpty()) && (!remainder.startsWith("#ERROR"))) {
        remainder = compileNextSnippet(remainder, socket);
      }
    } catch (Exception e) {
      // report unexpected compile problems as compile error
      e.printStackTrace();
      String compileError = "Compile raised exception.";
      this.compileErrors = this.compileErrors + compileError + "\n";
    }

    // missing END elements
    if (clausesOpen.size() > 0) {
      String compileError = "     END statement missing upon compilation completion "
          + "(can be cause by compilation abortion).";
      this.compileErrors = this.compileErrors + compileError + "\n";
    }
    // add the compile error report to the final html report
    if (!compileErrors.isEmpty()) {
      this.isValid = false;
      this.compiledHTML = "<hr>" + compiledHTML + "<font color=\"#C00000\"><b>" + compileErrors + "</b></font>";
    }

    // Errors reported only as red markup, without an entry in compileErrors, also invalidate the
    // report here.
    this.isValid = isValid && !compiledHTML.contains("<font color=\"#C00000\"><b>");
    compiledHTML += "</body></html>";
  }

  /**
   * Load the report's template from the file &lt;reportName&gt;.rpt and apply a
   * charset given in its first line.
   */
  private void load() {
    int indexOfTemplate = root.getFiles().getIndexFor(name + ".rpt");
    template = (String) root.getFiles().getContent(indexOfTemplate);
    if (template == null) {
      return;
    }
    // The first word of the template must be "charset". The file is then re-read, so the template
    // is decoded with that charset.
    if (template.split(" ")[0].equalsIgnoreCase("charset")) {
      String charsetLine = template.split("\n")[0];
      if (charsetLine.split(" ", 2).length > 1) {
        charsetRpt = charsetLine.split(" ", 2)[1];
        root.getFiles().setCharset(indexOfTemplate, charsetRpt);
        template = (String) root.getFiles().getContent(indexOfTemplate);
        P.charSet.c(nc).setValueByString(charsetRpt);
      } else {
        // A first line holding only the word "charset" falls back to the data base charset.
        charsetRpt = root.getDbCharset();
      }
    }
  }

  /**
   * Helper function for update linked reports. Returns true if this report is
   * calling the argument report by name.
   * 
   * @param calledReportName
   *          the report to look for
   * @return true, if calling the report by name
   */
  boolean isCalling(String calledReportName) {
    for (CfgHandle ch : callsCfgs) {
      // The second word of a CALL statement is the called report's name.
      String[] splitCallCmd = ch.stringValue().split(" ", 3);
      if (splitCallCmd[1].equalsIgnoreCase(calledReportName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the html formatted documentation of the item, describing what
   *         resources it uses and the resources it acts upon.
   */
  String getDocHtml() {
    String doc = "<h4>Description</h4>" + "\n" + "<p>"
        + P.description.c(nc).stringValue() + "<br>" + "\n" + "charset: "
        + P.charSet.c(nc).stringValue() + "</p>" + "\n";
    if (comments != null && !comments.isEmpty()) {
      doc += "<p>Summary of code comments, starting with #!--:</p><p>" + comments + "</p>" + "\n";
    }
    if (usesCfgs.size() > 0) {
      doc += "<h4>Uses</h4>" + "\n" + "<p>";
      for (CfgHandle ch : usesCfgs)
        doc += "  " + ch.stringValue() + "<br>" + "\n";
      // The last "<br>\n" is cut so that the paragraph ends without a line break.
      doc = doc.substring(0, doc.length() - ("<br>" + "\n").length());
      doc += "</p>" + "\n";
    }
    if (this.callsCfgs.size() > 0) {
      doc += "<h4>Calls the following reports</h4><p>" + "\n";
      for (CfgHandle ch : callsCfgs) {
        String[] splitCallCmd = ch.stringValue().split(" ", 3);
        doc += "<a href=\"#Report_" + splitCallCmd[1] + "\">" + splitCallCmd[1] + "</a>" + "<br>"
            + "\n";
      }
      doc = doc.substring(0, doc.length() - ("<br>" + "\n").length());
      doc += "</p>" + "\n";
    }
    if (this.storesCfgs.size() > 0) {
      doc += "<h4>Stores the following files</h4><p>" + "\n";
      for (CfgHandle ch : storesCfgs) {
        doc += "  " + ch.stringValue() + "<br>" + "\n";
      }
      doc = doc.substring(0, doc.length() - ("<br>" + "\n").length());
      doc += "</p>" + "\n";
    }
    return doc;
  }

  /**
   * Store the currently compiled HTML to file for debug display
   */
  void storeHtml() {
    int indexOfHtml = root.getFiles().getIndexFor(name + ".rpt.compiled.html");
    root.getFiles().putContent(indexOfHtml, compiledHTML);
  }

  /**
   * Returns the uncompiled report template. Code clauses are enclosed by '{>'
   * and '<}', text fields by '{' and '}'.
   * 
   * @return the report template.
   */
  public String getTemplate() {
    return template;
  }

  /**
   * Set the template for the report, not yet compiled. A charset given in the
   * first line is applied.
   * 
   * @param template
   *          the template source
   */
  public void setTemplate(String template) {
    this.template = template;
    // Unlike load, the template string is not re-read here; only the charset setting and the
    // file's charset change.
    if (template.split(" ")[0].equalsIgnoreCase("charset")) {
      String charsetLine = template.split("\n")[0];
      if (charsetLine.split(" ", 2).length > 1) {
        charsetRpt = charsetLine.split(" ", 2)[1];
        P.charSet.c(nc).setValueByString(charsetRpt);
        int indexOfTemplate = root.getFiles().getIndexFor(name + ".rpt");
        root.getFiles().setCharset(indexOfTemplate, charsetRpt);
      }
    }
  }

  /**
   * @return the HTML, as it was compiled.
   */
  public String getHtml() {
    return compiledHTML;
  }

  private String spacesHTML(int l) {
    String ret = "";
    while (l > 0) {
      ret += "&nbsp;";
      l--;
    }
    return ret;
  }

  /**
   * Replaces the row ID of the innermost loop; openLoop must have been called first.
   */
  private void setCurrentRowID(Long rid) {
    currentRowID.setElementAt(rid, currentRowID.size() - 1);
  }

  /**
   * open a loop on the report until closeLoop is called
   */
  private void openLoop() {
    // -1 stands for "no row yet" until the loop sets a row ID.
    currentRowID.add(-1L);
  }

  /**
   * close the latest loop on the report
   */
  private void closeLoop() {
    currentRowID.remove(currentRowID.size() - 1);
  }

  /**
   * close all loops on the report and reset the loop state of all segments
   */
  private void resetLoops() {
    currentRowID.clear();
    for (RepCodeOrTextSnippet s : segments)
      s.loopCount = RepCodeOrTextSnippet.LOOP_START;
  }

  private RawTable getData(String reference, Socket socket) {
    AccessResponse resp = socket.processRequest(UbRoot.DBactType.GET, reference, "", varHandler);
    if (resp != null)
      return resp.getData();
    else
      return null;
  }

  private String putData(String reference, String data, Socket writeSocket) {
    AccessResponse resp = writeSocket.processRequest(UbRoot.DBactType.PUT, reference, data, varHandler);
    return resp.getMessageStr();
  }

  private String addRow(String tableName, Socket writeSocket) {
    // "$row" in the reference asks for a new row of the table.
    AccessResponse resp = writeSocket.processRequest(UbRoot.DBactType.ADD, tableName + "::$row", "", varHandler);
    return resp.getRespStr();
  }

  private String delRow(String tableName, Long rowID, Socket writeSocket) {
    String refStr = tableName + "::" + rowID;
    AccessResponse resp = writeSocket.processRequest(UbRoot.DBactType.DELETE, refStr, "", varHandler);
    return resp.getMessageStr();
  }

  private void appendToReport(String toAppend) {
    report += toAppend;
  }

  private void clear() {
    report = "";
  }

  private void replace(String bracketPrefix) {
    // Example: with prefix "%", "%(" becomes "{" and "%)" becomes "}" in the report text built so
    // far.
    report = report.replace(bracketPrefix + "(", "{").replace(bracketPrefix + ")", "}");
  }

  private String getReport() {
    return report;
  }

  private String getDirPathName() {
    return dirPath;
  }

  boolean isGui() {
    return !P.gui.c(nc).isNullValue() && UFormatter.integerToBoolean(P.gui.c(nc).longValue());
  }

  boolean isValid() {
    return isValid;
  }

  boolean wasModified() {
    return wasModified;
  }

  void setWasModified(boolean wasModified) {
    this.wasModified = wasModified;
  }

  /**
   * Executes the report and returns the resulting report text.
   * 
   * @param readSocket
   *          to read from
   * @param writeSocket
   *          to write to. If 'null', write statements are refused with a
   *          message.
   * @param useSetter
   *          the line of ';'-separated text strings corresponding to the USE
   *          statement variables
   * @return a STRING TypeDoublet with the report text.
   */
  private TypeDoublet execute(Socket readSocket, Socket writeSocket, String useSetter) {
    UbRoot dbRoot = readSocket.getDbRoot();
    if (dbRoot.isHoldOn())
      return new TypeDoublet(DataType.STRING, "");
    // USE values are matched to the USE variables by position. Each is parsed into the type its
    // variable was declared with. Missing trailing values become empty TypeDoublets, so "3" for
    // two USE variables leaves the second empty.
    String useVars[] = UFormatter.splitSet(useSetter, ';');
    for (int i = 0; i < use.size(); i++) {
      // A null setter is an error only if the report declares USE variables.
      if (useVars == null) {
        cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Report execute error.",
            "expecting variables (see report template USE statement). Empty String is returned.",
            this);
        return new TypeDoublet(DataType.STRING, "");
      }
      if (i < useVars.length) {
        DataType dt = varHandler.getVar(use.elementAt(i).intValue()).t();
        TypeDoublet tmp = UFormatter.parseTD(useVars[i], dt);
        varHandler.setVar(use.elementAt(i).intValue(), tmp);
      } else {
        varHandler.setVar(use.elementAt(i).intValue(), new TypeDoublet());
      }
    }

    int i = 0;
    report = "";
    varHandler.setVar("$callReturn", "");
    // A negative index, such as the -1 of an unset next target, ends execution just as running
    // past the last segment does.
    while ((i < segments.size()) && (i >= 0) && !dbRoot.isHoldOn()) {
      try {
        // Inside loops, the innermost loop's current row ID is the row context for every snippet.
        if (currentRowID.size() > 0) {
          i = segments.elementAt(i).executeCode(readSocket, writeSocket, currentRowID.lastElement());
        } else {
          i = segments.elementAt(i).executeCode(readSocket, writeSocket, null);
        }
      } catch (Exception e) {
        cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Report execute error.",
            "caught exception " + e.toString() + " at " + segments.elementAt(i).toString(), this);
        resetLoops();
        // On an exception, the report text built so far is still returned.
        return new TypeDoublet(DataType.STRING, report);
      }
    }
    if (dbRoot.isHoldOn()) {
      resetLoops();
      cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Report execute abortion.",
          "Aborted report execution on user request.", this);
    }
    return new TypeDoublet(DataType.STRING, report);
  }

  private String getCharset() {
    return P.charSet.c(nc).stringValue();
  }

  private VarHandler getVarHandler() {
    return varHandler;
  }

  private String getName() {
    return name;
  }

  private Table getTable() {
    return currentTable;
  }

  @Override
  public String toString() {
    return "org.garnomex.org.c.uBase.Report: " + root.getTitle() + "" + name;
  }

  @Override
  public CfgHandle getCfg() {
    return cfg;
  }

  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    // does nothing than returning true for successful update
    return true;
  }

  @Override
  public void buildNativeSet() {
    cfg.buildNativeConfiguration(nc, P.values());
    cfg.setValueByString(cfg.getNativeDefault());
    init(null);
  }

  /**
   * minParts and maxParts count the space-separated parts, keyword included. maxParts is also the
   * split limit, so the last part keeps its spaces. Example: "set $a x + 1" splits into "set",
   * "$a", "x + 1".
   */
  private enum Keyword {
    BRACES("braces", 2, 2),

    USE("use", 3, 3),

    TABLE("table", 2, 2),

    FOR("for", 2, 3), IF("if", 2, 3), ELSE("else", 1, 1), END("end", 1, 1),

    SET("set", 3, 3), PUT("put", 3, 3), //
    ADD_ROW("add_row", 2, 2), DELETE_ROW("del_row", 2, 2),

    CALL("call", 2, 3), STORE("store", 2, 3),

    DESC("description", 2, 2), GUI("gui", 2, 3),

    SYSOUT("sysout", 2, 2), CLEAR("clear", 1, 1), REPLACE("replace", 2, 2),

    INVALID("?", 1, 2);

    final String word;
    final int minParts;
    final int maxParts;

    Keyword(String word, int minParts, int maxParts) {
      this.word = word;
      this.minParts = minParts;
      this.maxParts = maxParts;
    }

    String getWord() {
      return word;
    }

    int minParts() {
      return minParts;
    }

    int maxParts() {
      return maxParts;
    }

  }

  /**
   * The ordinal of each constant indexes the nc array filled by buildNativeConfiguration, so the
   * order of the constants must not change.
   */
  private enum P implements CfgHandle.CfgNativeParameter {

    charSet("charSet=$[DataType.string:0,UTF-8]"), //
    description("description=$[DataType.string:0,no description]"), //
    gui("gui=$[DataType.boolean:0,true]");//

    final String definition;

    private P(String definition) {
      this.definition = definition;
    }

    @Override
    public String getDefinition() {
      return definition;
    }

    /**
     * Simple receiver of configuration item from native cfg array.
     * 
     * @param nativeCinfiguration
     *          the array as provided
     * @return the configuration
     */
    @Override
    public CfgHandle c(CfgHandle[] nativeCinfiguration) {
      return nativeCinfiguration[ordinal()];
    }

  }

  class RepCodeOrTextSnippet {

    private static final String CALL_RETURN_VARNAME = "$callReturn";
    /**
     * LOOP_START and LOOP_END must be negative, so they can never equal a countdown value of 0 or
     * above.
     */
    private static final int LOOP_START = -2;
    private static final int LOOP_END = -1;
    // for end tasks and type information
    private final boolean isText;
    private final String codeSnippet;
    private final RepTextSnippet textSnippet;
    private final UbRoot root;

    // parent elements
    private final Table parentTable;
    private final Report parentReport;
    private final VarHandler varHandler;

    // variables
    private Keyword kw;
    /**
     * -1 targets stop execute's loop if they are never set.
     */
    private int jump = -1;
    private int next = -1;
    private int setVarInt;
    private int storeVarInt;
    private int callReturnVarInt;

    private UbRoot.FieldType fieldType;
    private TypeDoublet fieldLiteral;
    private DataType fieldFormat;
    private int fieldVarInt;
    private String fieldReferenceS;
    private Expression fieldExprn;
    private String putReferenceS;
    private UbRoot.FieldType putReferenceType;
    private String fieldVarName;
    private String compiledHTML = "";

    // temporary variables
    private boolean ifCondition;
    private TypeDoublet loopTypeDoublet;
    private Vector<Object> loopSet;
    private DataType loopSetDt;
    private int loopVarInt;
    private int loopCount = LOOP_START;
    private int loopSize;
    private Report callReport;
    private String callArgsS[];
    private Expression[] callArgExprns;

    /*
     * construction
     */

    /**
     * Create the new snippet, either text or code.
     * 
     * @param codeOrTextSnip
     *          the code or text snippet
     * @param isCode
     *          true, if code
     * @param parentReport
     *          the parent report
     * @param root
     *          the UbRoot
     * @param socket
     *          used to resolve values already at compile time.
     */
    RepCodeOrTextSnippet(String codeOrTextSnip, boolean isCode, Report parentReport, UbRoot root, Socket socket) {
      this.isText = !isCode;
      this.varHandler = parentReport.getVarHandler();
      this.parentTable = parentReport.getTable();
      this.parentReport = parentReport;
      this.root = root;
      if (isText) {
        textSnippet = new RepTextSnippet(codeOrTextSnip, parentReport);
        codeSnippet = null;
        this.compiledHTML = textSnippet.getCompiledHtml();
      } else {
        textSnippet = null;
        codeSnippet = codeOrTextSnip;
        compile(socket);
      }
    }

    /*
     * variable resolution and processing
     */

    /**
     * Detect the FieldType of the setter string and prepare the matching member
     * (format, variable, literal, reference or expression).
     * 
     * @param setterStr
     *          as the code for setting the value.
     * @return a HTML string with text formatting to display the effective field
     *         type.
     */
    private String setFieldTypeAndInitLiteral(String setterStr) {
      this.fieldType = UbRoot.detectFieldType(setterStr);
      switch (fieldType) {
      case FORMAT:
        // The first and last characters are the enclosing delimiters of the type name.
        this.fieldFormat = DataType.getType(setterStr.substring(1, setterStr.length() - 1));
        return setterStr;

      case VARIABLE:
        this.fieldVarName = null;
        // getVarIndexFull may return only the base variable when the name carries an index.
        this.fieldVarInt = varHandler.getVarIndexFull(setterStr);
        if (!varHandler.getVarName(fieldVarInt).equalsIgnoreCase(setterStr)) {
          /*
           * Not the basic variable name was found, probably, because an index had to
           * be appended.
           */
          int posIndex = setterStr.indexOf('$', 2);
          if (posIndex < 0) {
            parentReport.isValid = false;
            return "<font color=\"#C00000\"><b>" + setterStr + "</b></font>";
          } else {
            // Example: "$list$3" gives "$list" and index "3"; "$list$$i" gives "$list" and "$i".
            // The index must be an integer or a known variable.
            String nameS = setterStr.substring(0, posIndex);
            String iStr = setterStr.substring(posIndex + 1);
            if (varHandler.getVarIndex(nameS) < 0) {
              parentReport.isValid = false;
              return "<font color=\"#C00000\"><b>" + nameS + "</b></font>" + iStr;
            }
            if (!UFormatter.isInteger(iStr)) {
              if (varHandler.getVarIndex(iStr) < 0) {
                parentReport.isValid = false;
                return nameS + "<font color=\"#C00000\"><b>" + iStr + "</b></font>";
              }
            }
            this.fieldVarName = setterStr;
            return "<font color=\"#0000A0\">" + setterStr + "</font>";
          }
        }
        return "<font color=\"#0000A0\">" + setterStr + "</font>";

      case LITERAL:
        this.fieldLiteral = UFormatter.parseLiteralTD(setterStr, null);
        return setterStr.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

      case REFERENCE:
        this.fieldReferenceS = setterStr;
        // only references to a single column are allowed
        Reference tmpRef = new Reference(root, setterStr, varHandler, null, true);
        String compileRes;
        // Only single-column references are accepted; the temporary Reference is used just for
        // this check and is disposed below.
        if (tmpRef.getWidth() == 1)
          compileRes = tmpRef.getCompiledHtml();
        else {
          compileRes = "<font color=\"#C00000\"><b>" + fieldReferenceS + "!multiple locations not allowed"
              + "</b></font>";
        }
        tmpRef.disposeCfg();
        return compileRes;

      case LOCATION:
      case EXPRESSION:
        String expressionHandleDefinition = CfgUpdater
            .replaceParentUpdatePolicyInDefinition(UBaseItem.EXPRESSION.getDefaultDefinition(), 1);
        CfgHandle cfgFieldExprn = parentReport.getCfg().createChild(null, expressionHandleDefinition, null);
        // the expression is compiled from its string value
        cfgFieldExprn.setValueByString(setterStr);
        fieldExprn = (Expression) cfgFieldExprn.getConfiguredItem();
        fieldExprn.setSources(varHandler, parentTable);
        parentReport.getCfg().getJack().updater().update(fieldExprn.getCfg());
        return fieldExprn.getCompiledHtml();

      default:
        // no match
        parentReport.isValid = false;
        return "<font color=\"#C00000\"><b>" + setterStr + " (type could not be detected<)"
            + "</b></font>";
      }
    }

    /**
     * Resolve a reference with a time variable in its second element. A "$t_$"
     * followed by a DATE or DATE_TIME variable name is replaced by "$t_" and the
     * variable's time stamp, so that the value as of that time is read. A "$t_H"
     * reference is cut and ends with "$t_1" to get the full history.
     * 
     * @param referenceStr
     *          to be resolved
     * @return either a resolved string in case the resolution conditions were
     *         fulfilled. Or the original string in all else.
     */
    private String resolveOfTimeReference(String referenceStr) {
      if (!referenceStr.contains("$t"))
        return referenceStr;
      // Only the second "::" element is searched for time suffixes; a ':' inside it leaves the
      // reference as it is. Example: "tab::col$t_$$d::5" with $d a DATE becomes "tab::col$t_" plus
      // the reverse time stamp of $d, followed by "::5".
      String elements[] = referenceStr.split("::", 3);
      if (elements.length < 2)
        return referenceStr;
      if (elements[1].contains(":"))
        return referenceStr;
      // $t_H has to be evaluated first, because it may also contain the $t_$
      // variable.
      if (elements[1].contains(HISTORY_SPECIAL_SUFFIX)) {
        // Everything from $t_H on is dropped, the row part included. Example:
        // "tab::col$t_HchangedBy::5" becomes "tab::col$t_1".
        return referenceStr.substring(0, referenceStr.indexOf(HISTORY_SPECIAL_SUFFIX)) + HISTORY_ALL_SUFFIX;
      }
      int posTimeVar = elements[1].indexOf(HISTORY_TIME_VAR_SUFFIX);
      if (posTimeVar < 0)
        return referenceStr;

      // 4 is the length of "$t_$", so timeVar is the variable name that follows it.
      String timeVar = elements[1].substring(posTimeVar + 4);
      TypeDoublet td = varHandler.getVar(timeVar);
      if (td == null || !((td.t() == DataType.DATE) | (td.t() == DataType.DATE_TIME)))
        return referenceStr;

      Calendar tdc = (Calendar) td.o();
      // A DATE variable without a value reads the data as of the current time.
      if (tdc == null)
        tdc = GregorianCalendar.getInstance();
      // time stamp in reverse format
      String timestamp = UbRoot.reverseDateTimeString(tdc);
      elements[1] = elements[1].substring(0, posTimeVar) + HISTORY_TIME_STAMP_SUFFIX + timestamp;
      String returnStr = "";
      for (String e : elements)
        returnStr += "::" + e;
      return returnStr.substring(2);
    }

    /**
     * Resolve the field: Get the field's data from the several resource options:
     * format, variable, literal, reference or expression (including LOCATION).
     * 
     * @param rowPos
     *          the current position of the row (not the rowID).
     * @param socket
     *          for the resolution of dynamic fields.
     * @return the type doublet, containing the data
     */
    private TypeDoublet resolveField(int rowPos, Socket socket) {
      switch (fieldType) {
      case FORMAT:
        // A FORMAT field converts the SET variable to the format's type. If the type already
        // matches, a DATE or DATE_TIME variable is refreshed to the current time, and the variable
        // itself is returned.
        if (varHandler.getVar(setVarInt).t() != fieldFormat) {
          return new TypeDoublet(fieldFormat, UFormatter.convertDataType(varHandler.getVar(setVarInt), fieldFormat));
        } else {
          if ((fieldFormat == DataType.DATE) | (fieldFormat == DataType.DATE_TIME)) {
            varHandler.setVar(setVarInt, new TypeDoublet(fieldFormat, GregorianCalendar.getInstance()));
          }
          return varHandler.getVar(setVarInt);
        }

      case VARIABLE:
        if (fieldVarName != null) {
          return varHandler.getVar(fieldVarName);
        } else {
          if (fieldVarInt >= 0)
            return varHandler.getVar(fieldVarInt);
          else
            return null;
        }

      case LITERAL:
        return TypeDoublet.clone(fieldLiteral);

      case REFERENCE:
        String ofTimeRference = resolveOfTimeReference(fieldReferenceS);
        RawTable tabData = parentReport.getData(ofTimeRference, socket);
        if (tabData == null)
          return new TypeDoublet();
        if (tabData.getWidth() == 0)
          return new TypeDoublet();
        if (tabData.getHeight() < 1)
          return new TypeDoublet(tabData.getColDt(0));

        // A changed reference string means a time or history suffix was resolved. Only $t_H
        // references unpack the history object here; a time-stamped read falls through to the
        // normal cases below.
        if (!ofTimeRference.equals(fieldReferenceS)) {
          // was an of-time reference, thus cells with history are returned
          if (fieldReferenceS.contains(Report.HISTORY_SPECIAL_SUFFIX)) {
            if (!(tabData.getEntry(0, 0) instanceof TypeDoublet.ObjectWithHistory))
              return new TypeDoublet(tabData.getColDt(0));
            TypeDoublet.ObjectWithHistory owh = (TypeDoublet.ObjectWithHistory) tabData.getEntry(0, 0);
            if (fieldReferenceS.contains(HISTORY_VALUES_SUFFIX))
              return new TypeDoublet(tabData.getColDt(0).dvt(), owh.getValues());

            if (fieldReferenceS.contains(HISTORY_CHANGED_AT_SUFFIX))
              return new TypeDoublet(DataType.INT_VECTOR, owh.getChangedAts());
            if (fieldReferenceS.contains(HISTORY_CHANGED_BY_SUFFIX))
              return new TypeDoublet(DataType.INT_VECTOR, owh.getChangedBys());
            return new TypeDoublet(tabData.getColDt(0));
          }
        }

        // One row returns the single cell. Several rows return the whole first column, unless the
        // column type is itself a vector; then only the first cell is returned.
        if (tabData.getHeight() == 1) {
          return new TypeDoublet(tabData.getColDt(0), tabData.getEntry(0, 0), 0);
        } else {
          // length > 1
          if (tabData.getHeight() > 1) {
            if (tabData.getColDt(0).isVector()) {
              // the single value is a vector
              return new TypeDoublet(tabData.getColDt(0), tabData.getEntry(0, 0), 0);
            } else {
              return tabData.getColumn(0);
            }
          } else {
            return new TypeDoublet();
          }
        }

      case LOCATION:
      case EXPRESSION:
        return fieldExprn.computeExprn(rowPos, socket);

      default:
        return null;
      }
    }

    /*
     * --------------------------- compile and execute --------------------------
     */

    private void compile(Socket socket) {

      String[] split = codeSnippet.split(" ", 3);
      int parts = split.length;
      kw = Report.match(split[0]);
      // secnd is split with the keyword's limit, so for two-part keywords it holds the whole rest
      // of the line; secndOfTwo always does.
      String secnd = parts < 2 || kw.maxParts() < 2 ? null : codeSnippet.split(" ", kw.maxParts())[1];
      String secndOfTwo = parts < 2 ? null : codeSnippet.split(" ", 2)[1];
      String third = parts < 3 || kw.maxParts() < 3 ? null : codeSnippet.split(" ", kw.maxParts())[2];

      if (kw == Keyword.INVALID) {
        compiledHTML += "<font color=\"#C00000\"><b>" + codeSnippet + "{invalid keyword}" + "</b></font>";
        parentReport.isValid = false;
        return;
      }

      // check if all parts are filled.
      if (kw.minParts() > parts) {
        compiledHTML += "<font color=\"#C00000\"><b>" + split[0] + "{to few parts in statement}" + "</b></font>";
        parentReport.isValid = false;
        return;

      }
      compiledHTML += "<font color=\"#006060\"><b>" + kw.toString() + "</b></font>" + " ";
      // detail parsing of source
      switch (kw) {
      case FOR:
        assert (secnd != null);
        // A variable before a colon declares a loop variable. Example: "for $e:$list" declares $e
        // with the element type of $list at compile time. "for T::rowID" is a reference.
        if (secnd.split(":").length > 1 && UFormatter.isVariable(secnd.split(":")[0])) {
          String[] forSet = secnd.split(":");
          TypeDoublet set = varHandler.getVar(forSet[1]);
          if (set == null) {
            // The set variable is unknown here, so the loop variable is declared untyped and the
            // statement is marked as an error.
            compiledHTML += varHandler.setVar(forSet[0], new TypeDoublet()) + ":";
            this.loopVarInt = varHandler.getVarIndex(forSet[0]);
            compiledHTML += "<font color=\"#C00000\"><b>" + forSet[1] + "</b></font>";
            parentReport.isValid = false;
          } else {
            compiledHTML += varHandler.setVar(forSet[0], new TypeDoublet(set.t().dbt())) + ":";
            this.loopVarInt = varHandler.getVarIndex(forSet[0]);
            compiledHTML += setFieldTypeAndInitLiteral(forSet[1]) + " " + "<font color=\"#006060\"><b>" + "DO"
                + "</b></font>";
          }
        } else {
          compiledHTML += setFieldTypeAndInitLiteral(secnd) + " " + "<font color=\"#006060\"><b>" + "DO" + "</b></font>";
          this.loopVarInt = -1;
        }
        break;

      // Only a BOOLEAN expression is kept as condition. Any other second part leaves fieldExprn
      // null, and the IF then always takes its jump.
      case IF:
        compiledHTML += setFieldTypeAndInitLiteral(secnd) + " " + "<font color=\"#006060\"><b>" + "THEN"
            + "</b></font>";
        // special treatment of IF expressions, shall result in boolean.
        if (fieldType != UbRoot.FieldType.EXPRESSION)
          fieldExprn = null;
        else {
          if (fieldExprn.getDataType() != DataType.BOOLEAN)
            fieldExprn = null;
        }
        break;

      case CALL:
        // $callReturn is created at compile time, so its index is valid before any CALL is
        // executed.
        varHandler.setVar(CALL_RETURN_VARNAME, "");
        callReturnVarInt = varHandler.getVarIndex(CALL_RETURN_VARNAME);
        callReport = root.getReport(secnd);
        if (callReport == null) {
          compiledHTML += "<font color=\"#C00000\"><b>" + secnd + "</b></font>" + " ";
          parentReport.isValid = false;
        } else {
          compiledHTML += "<font color=\"#0000A0\">" + secnd + "</font>" + " ";
        }
        if (third != null) {
          // Arguments are kept as ';'-separated strings and resolved only when the CALL is
          // executed.
          callArgsS = UFormatter.splitSet(third, ';');
          compiledHTML += third;
        } else {
          callArgsS = new String[0];
        }
        break;

      case STORE:
        // STORE takes three forms. "store $p" writes the report text to the path held in $p.
        // "store $v path" writes the content of $v to path. "store path" writes the report text to
        // path.
        if (UFormatter.isVariable(secnd) && (third == null)) {
          storeVarInt = -1;
          compiledHTML += " " + setFieldTypeAndInitLiteral(secndOfTwo);
          break;
        }
        if (UFormatter.isVariable(secnd) && (third != null)) {
          storeVarInt = varHandler.getVarIndex(secnd);
          if (storeVarInt == -1) {
            compiledHTML += "<font color=\"#C00000\"><b>" + secnd + "</b></font>";
            parentReport.isValid = false;
          } else {
            compiledHTML += "<font color=\"#0000A0\">" + secnd + "</font>";
          }
          compiledHTML += " " + setFieldTypeAndInitLiteral(third);
          break;
        }
        storeVarInt = -1;
        compiledHTML += setFieldTypeAndInitLiteral(secndOfTwo);
        break;

      case SET:
        assert (secnd != null);
        if (secnd.equalsIgnoreCase(CALL_RETURN_VARNAME)) {
          cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Report compile warning.",
              "#WARNING: Discouraged setting of predefined variable: " + CALL_RETURN_VARNAME,
              parentReport);
        }
        // SET is evaluated once at compile time, with the compile socket, so the variable gets a
        // type for the statements compiled after it. A vector FORMAT starts as an empty vector
        // instead.
        TypeDoublet td = new TypeDoublet();
        compiledHTML += varHandler.setVar(secnd, td) + " ";
        this.setVarInt = varHandler.getVarIndex(secnd);
        if (third == null)
          third = "SET_statementWithThirdElementNull";
        compiledHTML += setFieldTypeAndInitLiteral(third);
        if ((fieldType == UbRoot.FieldType.FORMAT) && fieldFormat.isVector()) {
          td = new TypeDoublet(fieldFormat, new Vector<Object>());
        } else {
          td = resolveField(-1, socket);
        }
        varHandler.setVar(secnd, td);
        if (root.debug) {
          cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report compile debug.",
              "Compile debug message, Current varSet\n" + varHandler.varsStr(), parentReport);
        }

        break;

      case PUT:
        setFieldTypeAndInitLiteral(secnd);
        compiledHTML += setFieldTypeAndInitLiteral(secnd) + " ";
        this.putReferenceS = secnd;
        // The reference type must be saved here, because the next setFieldTypeAndInitLiteral call
        // for the value overwrites fieldType.
        this.putReferenceType = fieldType;
        if (third == null)
          third = "PUT_statementWithThirdElementNull";
        compiledHTML += setFieldTypeAndInitLiteral(third);
        if (root.debug) {
          cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report compile debug.",
              "Compile debug message, PUT to " + fieldType, parentReport);
        }
        break;

      case ADD_ROW:
        // The row variable stays INT -1 until a row is actually added.
        td = new TypeDoublet(DataType.INT, -1L);
        compiledHTML += varHandler.setVar(secnd, td) + " ";
        this.setVarInt = varHandler.getVarIndex(secnd);
        // ADD_ROW and DELETE_ROW act on the table of the latest TABLE statement compiled before
        // them.
        this.fieldReferenceS = Report.this.currentTable.getName();
        if (root.debug) {
          cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report compile debug.",
              "Compile debug message, ADD. Current varSet\n" + varHandler.varsStr(), parentReport);
        }
        break;

      case DELETE_ROW:
        setFieldTypeAndInitLiteral(secnd);
        compiledHTML += setFieldTypeAndInitLiteral(secnd);
        this.fieldReferenceS = Report.this.currentTable.getName();
        if (root.debug) {
          cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report compile debug.",
              "Compile debug message, DELETE of " + fieldType, parentReport);
        }
        break;

      case REPLACE:
      case SYSOUT:
        compiledHTML += setFieldTypeAndInitLiteral(secnd);
        break;

      default:
        break;
      }
    }

    /**
     * Execute the code. Returns the index of the next code segment.
     * 
     * @param readSocket
     *          to read from
     * @param writeSocket
     *          to write to, may be null
     * @param rowID
     *          of the current row within a loop, else null
     * @return the new index of the next code segment to execute.
     */
    int executeCode(Socket readSocket, Socket writeSocket, Long rowID) {
      // The table was captured when this snippet was compiled, so a later TABLE statement does not
      // change it.
      int rowPos = (parentTable == null) ? -1 : parentTable.rowPosition(rowID);
      if (isText) {
        parentReport.appendToReport(textSnippet.resolve(rowPos, readSocket));
        return next;
      } else {
        switch (kw) {

        case CLEAR:
        case REPLACE:
        case SET:
        case PUT:
        case ADD_ROW:
        case DELETE_ROW:
        case SYSOUT:
        case BRACES:
        case DESC:
        case GUI:
        case USE:

        case TABLE:
        case INVALID:
          break;
        case END:
          return next;

        case ELSE:
          /*
           * Jump to next end. The variable dependencies have been fixed by the time the
           * ELSE was compiled.
           */
          return jump;

        // FOR runs as a state machine kept in this snippet: LOOP_START means not yet entered; the
        // set is resolved only on first entry; every later visit comes back through END's next
        // target and takes the next element. Example with a three-element vector: loopSize is 2,
        // loopCount goes 2, 1, 0, then -1 (LOOP_END) closes the loop.
        case FOR:
          if (loopCount == LOOP_START) {
            loopTypeDoublet = resolveField(rowPos, readSocket);
            assert (loopTypeDoublet != null);
            if (loopTypeDoublet.t().isVector() && (loopTypeDoublet.o() != null)) {
              loopSet = (Vector<Object>) loopTypeDoublet.o();
              loopSetDt = loopTypeDoublet.t().dbt();
              // An empty vector gives loopSize -1, so loopCount is LOOP_END at once: the loop is
              // opened and closed again on this visit and the body is skipped through jump.
              loopSize = loopSet.size() - 1;
              loopCount = loopSize;
              parentReport.openLoop();
            } else {
              // A null value skips the body without opening a loop on the report; any other
              // non-vector value is treated as a one-element set.
              if (loopTypeDoublet.o() == null) {
                // skip empty FOR loops
                loopCount = LOOP_START;
                return jump;
              } else {
                // execute FOR loop for single element
                loopSet = new Vector<Object>();
                loopSet.add(loopTypeDoublet.o());
                loopSetDt = loopTypeDoublet.t().dbt();
                loopSize = 0;
                loopCount = 0;
                parentReport.openLoop();
              }
            }
          } // near loop start
          if (loopCount == LOOP_END) {
            /*
             * All elements are processed: close the loop on the report and leave it.
             */
            parentReport.closeLoop();
            // reset the loop start marking, so that the loop can run again when
            // visited again from outside.
            loopCount = LOOP_START;
            return jump;
          }
          // Counting loopCount down while indexing with loopSize - loopCount visits the elements
          // in order: with loopSize 2 the indices are 0, 1, 2.
          Object nextElementLoop = loopSet.elementAt(loopSize - loopCount);
          // Only INT element sets are taken as row IDs; they reposition every snippet running
          // inside the loop, because execute passes the top of currentRowID to each of them.
          if (loopSetDt == DataType.INT) {
            // Set position on rows
            parentReport.setCurrentRowID((Long) nextElementLoop);
          }
          if (loopVarInt >= 0)
            varHandler.setVar(loopVarInt, new TypeDoublet(loopSetDt, nextElementLoop));
          loopCount--;
          break;

        case IF:
          if (fieldExprn == null) {
            // visibly false
            ifCondition = false;
          } else {
            TypeDoublet td = fieldExprn.computeExprn(rowPos, readSocket);
            if (td.t() == DataType.BOOLEAN) {
              ifCondition = ((Long) td.o()) == 1;
            }
          }
          if (ifCondition)
            // true, continue with THEN branch
            break;
          else
            return jump;

        case CALL:
          // Arguments are formatted with "lst", joined by ';' and the last ';' is removed,
          // matching the called report's USE setter. Example: 3 and "x" give "3;x".
          int noArgs = callArgsS == null ? 0 : callArgsS.length;
          String callArgs = "";
          // set value of all variables to resolved fieldS
          if (callArgExprns == null)
            callArgExprns = new Expression[noArgs];
          for (int i = 0; i < noArgs; i++) {
            // This overwrites the field members of this snippet for each argument. That works only
            // because a CALL snippet uses them nowhere else.
            if (callArgExprns[i] == null) {
              setFieldTypeAndInitLiteral(callArgsS[i]);
              if (fieldType == UbRoot.FieldType.EXPRESSION || fieldType == UbRoot.FieldType.LOCATION)
                callArgExprns[i] = fieldExprn;
            } else {
              fieldType = UbRoot.FieldType.EXPRESSION;
              fieldExprn = callArgExprns[i];
            }
            TypeDoublet callArg = resolveField(rowPos, readSocket);
            assert (callArg != null);
            callArgs += UFormatter.format(callArg.o(), callArg.t(), "lst") + ";";
          }
          // Without a resolved report the arguments are still evaluated, but nothing is called.
          if (callReport == null)
            return next;
          if (callArgs.isEmpty()) {
            varHandler.setVar(callReturnVarInt, callReport.execute(readSocket, writeSocket, ""));
          } else {
            varHandler.setVar(callReturnVarInt,
                callReport.execute(readSocket, writeSocket, callArgs.substring(0, callArgs.length() - 1)));
          }
          break;

        case STORE:
          if (root.isReadOnly()) {
            parentReport.getCfg().getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Read only error.",
                "Failed to store report data. Data base is read only.", parentReport);
          } else {
            // The file name comes from the literal if there is one, else from the expression, else
            // from the variable.
            TypeDoublet pathTD = fieldLiteral == null
                ? (fieldExprn == null ? varHandler.getVar(fieldVarInt) : fieldExprn.computeExprn(-1, null))
                : fieldLiteral;
            String pathExprnS = parentReport.getDirPathName();
            File f = new File(pathExprnS);
            if (!f.exists())
              f.mkdirs();
            // The name is appended only when the report directory exists as a directory; otherwise
            // the directory path itself is used.
            if (f.isDirectory())
              pathExprnS += File.separator + pathTD.o();
            // -1 means the report text is stored. A variable is written only if it is string
            // typed, a BLOB_IMAGE or a BLOB; other types write nothing.
            if (storeVarInt == -1) {
              TextResource.setContents(new File(pathExprnS), parentReport.getReport(), parentReport.getCharset(), false);
            } else {
              TypeDoublet toStore = varHandler.getVar(storeVarInt);
              if (toStore.t().dst() == DataType.Dst.STRING) {
                TextResource.setContents(new File(pathExprnS), (String) toStore.o(), parentReport.getCharset(), false);
              } else {
                if (toStore.t() == DataType.ITEM) {
                  CfgItem cfgItem = (CfgItem) toStore.o();
                  ItemFactory.Item item = cfgItem.getCfg().getType();
                  if (item == UBaseItem.BLOB_IMAGE) {
                    ((Blob_Image) cfgItem).store(pathExprnS);
                  } else {
                    if (item == UBaseItem.BLOB) {
                      ((Blob) cfgItem).storeToFile(pathExprnS);
                    }
                  }
                }
              }
            }
          }
          break;

        default:
          break;
        } // switch

        // statements executed outside the switch
        if (kw.equals(Keyword.SET)) {
          varHandler.setVar(setVarInt, resolveField(rowPos, readSocket));
          if (root.debug) {
            cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report debug message.",
                "Current varSet\n" + varHandler.varsStr(), parentReport);
          }
        } else {
          if (kw.equals(Keyword.PUT)) {
            String result;
            if (writeSocket == null) {
              // no write access
              cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Report execute error.",
                  "PUT statement, but no write access provided " + "(Use EXECUTE instead of CALL).", parentReport);
            } else {
              String refStr = putReferenceS;
              if (putReferenceType == UbRoot.FieldType.LOCATION) {
                assert (parentTable != null);
                // A LOCATION target is completed to "table::column::rowID" for the current row.
                refStr = parentTable.getName() + "::" + putReferenceS + "::" + parentTable.getRowID(rowPos);
              }
              result = parentReport.putData(refStr, UFormatter.format(resolveField(rowPos, readSocket)), writeSocket);
              if (root.debug) {
                cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report debug message.",
                    "(Report." + "executeCode '" + codeSnippet + "'. Current varSet\n" + varHandler.varsStr()
                        + (result.isEmpty() ? "" : result + "\n"),
                    parentReport);
              }
            }
          } else {
            if (kw.equals(Keyword.ADD_ROW)) {
              String result;
              if (writeSocket == null) {
                // no write access
                cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Report execute error.",
                    "ADD statement, but no write access provided.", parentReport);
              } else {
                result = parentReport.addRow(fieldReferenceS, writeSocket);
                // The add response is parsed as the INT row ID of the new row.
                varHandler.setVar(setVarInt, UFormatter.parseTD(result, DataType.INT));
                if (root.debug) {
                  cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report debug message.",
                      "(Report." + "executeCode '" + codeSnippet + "'. Current varSet\n" + varHandler.varsStr()
                          + (result.isEmpty() ? "" : result + "\n"),
                      parentReport);
                }
              }
            } else {
              if (kw.equals(Keyword.DELETE_ROW)) {
                String msg;
                if (writeSocket == null) {
                  // no write access
                  cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Report execute error.",
                      "DEL statement, but no write access provided.", parentReport);
                } else {
                  TypeDoublet td = resolveField(rowPos, readSocket);
                  msg = "Error: value provided as rowID is no integer.";

                  assert (td != null);
                  // Only an INT value deletes a row; otherwise the default message is kept.
                  if (td.t() == DataType.INT)
                    msg = parentReport.delRow(fieldReferenceS, (Long) td.o(), writeSocket);
                  if (root.debug) {
                    cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Report debug message.",
                        "(Report." + "executeCode '" + codeSnippet + "'. Deleted row. Message:\n" + msg + "\n",
                        parentReport);
                  }
                }
              } else {
                if (kw.equals(Keyword.CLEAR)) {
                  parentReport.clear();
                } else {
                  if (kw.equals(Keyword.REPLACE)) {
                    // The REPLACE argument is used as the prefix literal.
                    parentReport.replace(fieldLiteral.toString());
                  } else {
                    if (kw.equals(Keyword.SYSOUT)) {
                      cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_REPORT_SYSOUT, "Report execute message.",
                          "(" + parentReport.getName() + ")$: " + UFormatter.format(resolveField(rowPos, readSocket)),
                          parentReport);
                    } else {
                      // nop, other keywords do not need further handling
                    }
                  }
                }
              }
            }
          }
        }
      }
      return next;
    } // executeCode

    /**
     * Get the content of the call return variable $callReturn.
     * 
     * @return the type free content of the return value variable.
     */
    TypeDoublet getCallReturn() {
      return varHandler.getVar(RepCodeOrTextSnippet.CALL_RETURN_VARNAME);
    }

    private void setJumpTarget(int jumpTarget) {
      jump = jumpTarget;
    }

    private void setNextTarget(int nextTarget) {
      next = nextTarget;
    }

    private String getCompiledHtml() {
      return compiledHTML;
    }

    @Override
    public String toString() {
      if (isText)
        return textSnippet.firstLine();
      else
        return codeSnippet;
    }
  }

  /**
   * A text snippet of the report: plain text with fields enclosed in "{}"
   * braces, each field being an expression resolved at execution time.
   */
  private class RepTextSnippet {

    /*
     * parent elements
     */
    private final String textSnippet;
    private final Report parentReport;

    /**
     * texts.elementAt(i) is the text in front of fields.elementAt(i). One extra trailing text may
     * follow the last field.
     */
    private final Vector<Expression> fields = new Vector<Expression>();
    private final Vector<String> texts = new Vector<String>();
    private String compiledHTML;

    private RepTextSnippet(String textSnip, Report parentReportSetter) {
      textSnippet = textSnip;
      parentReport = parentReportSetter;
      compile();
    }

    /**
     * Replace the brace replacement strings set by the BRACES statement by { and
     * }.
     * 
     * @param in
     *          the text
     * @return the text with replacements, or the unchanged text if no
     *         replacement is set or the replacement fails.
     */
    private String replaceOpenBrackets(String in) {
      if (Report.this.openBraceReplacement.isEmpty())
        return in;

      try {
        // replaceAll treats both replacement strings as regular expressions. A pattern that does
        // not compile makes the catch return the text unchanged, and both replacements are then
        // dropped.
        String ret = in.replaceAll(Report.this.openBraceReplacement, FIELD_OPENER) //
            .replaceAll(Report.this.closeBraceReplacement, FIELD_CLOSER);

        return ret;
      } catch (Exception e) {
        return in;
      }
    }

    private void compile() {
      this.compiledHTML = "";
      if (this.textSnippet == null)
        return;
      if (this.textSnippet.isEmpty())
        return;
      // A snippet starting with {none} is output as plain text: its braces are not parsed as
      // fields.
      boolean plaintext = this.textSnippet.startsWith(PLAIN_TEXT_TAG);
      if (plaintext) {
        this.compiledHTML += "<font color=\"#A0A0A0\"><b>" + PLAIN_TEXT_TAG + "</b></font>";
      }
      String remainder = plaintext ? this.textSnippet.substring(PLAIN_TEXT_TAG.length()) : this.textSnippet;

      while (!remainder.isEmpty()) {
        int posOC = remainder.indexOf(FIELD_OPENER);
        if (posOC >= 0 && !plaintext) {
          String[] returned = clauseSegmentation(remainder, false);
          // An unclosed field ends compilation of this snippet: the texts and fields found so far
          // are kept and the rest of the text is dropped.
          if (returned == null) {
            // field not properly closed
            return;
          }
          /*
           * process the text part of the segment, without the field "{}".
           */
          texts.add(replaceOpenBrackets(returned[0]));
          this.compiledHTML += "<font color=\"#B0B0B0\">"
              + texts.lastElement().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</font>";

          /*
           * process the field part of the segment.
           */
          String ref = returned[1];

          String fExprHandleDefinition = CfgUpdater.replaceParentUpdatePolicyInDefinition(
              UBaseItem.EXPRESSION.getDefaultDefinition(), 0);
          CfgHandle cfgFieldExprn = parentReport.getCfg().createChild(null, fExprHandleDefinition, null);

          // this method sets the preset value of the field expression
          // to the string value, triggering the construction of the
          // compiled expression
          cfgFieldExprn.setValueByString(ref);
          Expression fieldExprn = (Expression) cfgFieldExprn.getConfiguredItem();
          fieldExprn.setSources(parentReport.getVarHandler(), parentReport.getTable());
          parentReport.getCfg().getJack().updater().update(fieldExprn.getCfg());

          // The field's compiled HTML is wrapped in braces again for display.
          this.compiledHTML += FIELD_OPENER + fieldExprn.getCompiledHtml() + FIELD_CLOSER;
          fields.add(fieldExprn);

          remainder = returned[2];
        } else {
          if (!remainder.isEmpty())
            texts.add(replaceOpenBrackets(remainder));
          this.compiledHTML += "<font color=\"#B0B0B0\">"
              + texts.lastElement().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</font>";
          remainder = "";
        }
      }
    }

    private String resolve(int rowPos, Socket socket) {
      String ret = "";
      for (int i = 0; i < fields.size(); i++) {
        ret += texts.elementAt(i);
        TypeDoublet fieldResolved = fields.elementAt(i).computeExprn(rowPos, socket);
        // STRING results are appended unformatted; all other types go through UFormatter.format.
        if (fieldResolved.t() == DataType.STRING)
          ret += fieldResolved.o();
        else
          ret += UFormatter.format(fieldResolved);
      }
      if (texts.size() > fields.size())
        ret += texts.lastElement();
      return ret;
    }

    private String firstLine() {
      if (textSnippet == null)
        return "";
      // Used in error messages to identify a text segment by its first line.
      if (textSnippet.split("\n").length == 0)
        return "";
      return textSnippet.split("\n")[0] + "  ...";
    }

    private String getCompiledHtml() {
      return compiledHTML;
    }

  }

}
