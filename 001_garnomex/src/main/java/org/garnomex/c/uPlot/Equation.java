package org.garnomex.c.uPlot;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.Calc;
import org.garnomex.c.uUtils.UFormatter;

public class Equation implements CfgItem, CfgItem.WithNativeSet {

  public enum MathFunction implements ItemFactory.Item {
    NOP, // used for an empty function text
    SIN, COS, TAN, ATAN, SQRT, EXP, LOG, ABS, PHI, TRUNC, RE, IM;

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;
    private final String name;

    private MathFunction() {
      name = name().toLowerCase();
      set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
      attr = ItemFactory.getInstance().new EFAttributes(this, null);
    }

    /**
     * Matches case-insensitively; an unknown name gives null, which applyFc treats like NOP.
     */
    public static ItemFactory.Item getFcId(String name) {
      for (MathFunction dfi : MathFunction.values()) {
        if (dfi.name.equalsIgnoreCase(name)) {
          return dfi;
        }
      }
      return null;
    }

    @Override
    public String getEnumId() {
      return set.getName() + "." + name;
    }

    @Override
    public ItemFactory.EFSet getSet() {
      return set;
    }

    @Override
    public ItemFactory.Item[] getKinValues() {
      return getDeclaringClass().getEnumConstants();
    }

    @Override
    public String getDefaultDefinition() {
      return attr.getDefaultDefinition();
    }

    @Override
    public UImageIF getIcon(Jack jack, int width, boolean isLink) {
      return attr.getIcon(jack, width, isLink);
    }
  }

  private static int constantID(char chkChar) {
    for (int i = 0; i < cChars.length; i++) {
      if (cChars[i] == chkChar) {
        return i;
      }
    }
    return -1;
  }

  private static int variableID(char chkChar) {
    for (int i = 0; i < vChars.length; i++) {
      if (vChars[i] == chkChar) {
        return i;
      }
    }
    return -1;
  }

  private static boolean isOperand(char chkChar) {
    return chkChar == '+' || chkChar == '-' || chkChar == '*' || chkChar == '/' || chkChar == '%'
        || chkChar == '^' || chkChar == '&' || chkChar == '|' || chkChar == '#' || chkChar == '<'
        || chkChar == '>' || chkChar == '=';
  }

  private static boolean limitsIdentifier(char chkChar) {
    return chkChar == '(' || chkChar == ')' || isOperand(chkChar);
  }

  /**
   * Higher binds tighter: ^ above * / %, above + -, above &, above | #, above comparisons; any
   * other character is -1.
   */
  private static int rankO(char a) {
    if (a == '^') {
      return 5;
    } else if (a == '*' || a == '%' || a == '/') {
      return 4;
    } else if (a == '+' || a == '-') {
      return 3;
    } else if (a == '&') {
      return 2;
    } else if (a == '|' || a == '#') {
      return 1;
    } else if (a == '<' || a == '>' || a == '=') {
      return 0;
    } else {
      return -1;
    }
  }

  private static boolean operandAhigherThanB(char a, char b) {
    return (rankO(a) > rankO(b));
  }

  /**
   * Cuts the first atomic equation off a cleaned expression: past the first L, C or V reference
   * and its closing brackets, up to the next operator. "+sin(V3)*L0" gives "+sin(V3)" and "*L0";
   * with no reference the whole string is taken.
   */
  private static String[] splitAe(String cleanedEquation) {

    // Scanning starts at 1 to skip the piece's own leading operator.
    int lp = 1;
    int cutAt = 0;
    while (lp < (cleanedEquation.length() - 1) && cutAt == 0) {
      char c = cleanedEquation.charAt(lp);
      if (c == LITERAL_CHAR || c == CONSTANT_CHAR || c == VARIABLE_CHAR) {
        cutAt = lp + 1;
        while (cutAt < cleanedEquation.length() && !isOperand(cleanedEquation.charAt(cutAt))) {
          cutAt++;
        }
      } else {
        lp++;
      }
    }
    if (cutAt == 0) {
      cutAt = cleanedEquation.length();
    }

    String ae = cleanedEquation.substring(0, cutAt);
    String remainder = cleanedEquation.substring(cutAt);
    String result[] = new String[] { ae, remainder};
    return result;
  }

  private final CfgHandle cfg;
  private final CfgHandle[] nc;

  private enum P implements CfgHandle.CfgNativeParameter {

    aexprnList("aexprnList=$[DataType.string:0,]"),
    allLiterals("allLiterals=$[DataType.string:0,]"), a("a=$[DataType.real:1,2.0]"),
    b("b=$[DataType.real:1,0.0]"), q("q=$[DataType.real:1,0.0]"),
    c("c=$[DataType.complex:1,0.0:0.0]"), d("d=$[DataType.complex:1,0.0:0.0]");

    final String definition;

    private P(String definition) {
      this.definition = definition;
    }

    @Override
    public String getDefinition() {
      return definition;
    }

    @Override
    public CfgHandle c(CfgHandle[] nativeCinfiguration) {
      // The slot is the ordinal, so nc must hold the parameters in declaration order, as
      // buildNativeSet passes P.values().
      return nativeCinfiguration[ordinal()];
    }
  }

  /* computation components */
  private static final int MAX_NO_LITERALS = 256;
  private static final char LITERAL_CHAR = 'L';
  private final double literalsSet[][] = new double[MAX_NO_LITERALS][2];
  private int literalsCount = 0;
  private static final char cChars[] = { 'a', 'b', 'q', 'c', 'd', 's', 'i', 'p'};
  private final static char CONSTANT_CHAR = 'C';
  private final double constantsSet[][] = new double[cChars.length][2]; // real [0], imaginary [1]
  private static final char vChars[] = { 'f', 'k', 't', 'x', 'y', 'z'};
  private final static char VARIABLE_CHAR = 'V';
  private double variablesSet[][]; // result [0]
  private AtomicEqun aEqun[];
  private int firstAe = 0;
  private int noOfAe = 0;
  private final MathFunction mfDefault = MathFunction.NOP;

  /**
   * Rebuilds literals, atomic equations and the evaluation chain from the configured text and
   * evaluates once.
   */
  private void compileEquation() {
    if (cfg.isNullValue()) {
      return;
    }

    // reset the help data.
    P.aexprnList.c(nc).setValueByString("");
    P.allLiterals.c(nc).setValueByString("");
    literalsCount = 0;
    String cleanedExprn = cleanUpAndReplace(cfg.stringValue());

    createAtomicEquations(cleanedExprn);

    // Order follows vChars: f, k, t, x, y, z; all start at 1+0i.
    variablesSet = new double[][] { { 1, 0}, { 1, 0}, { 1, 0}, { 1, 0}, { 1, 0}, { 1, 0}};
    computeEquationFirstRun();
  }

  Equation(CfgHandle cfg) {
    // 'i' is the imaginary unit 0+1i and 'p' is pi; updateItem never writes these two.
    constantsSet[6][0] = 0d;
    constantsSet[6][1] = 1d;
    constantsSet[7][0] = Math.PI;
    constantsSet[7][1] = 0d;
    this.cfg = cfg;
    nc = new CfgHandle[P.values().length];
  }

  private boolean isFirstCharNumber(char a) {
    return (a >= '0' && a <= '9') || a == '.';
  }

  private boolean isPlusMinus(char a) {
    return a == '+' || a == '-';
  }

  private boolean isCpxSep(char a) {
    return a == '@' || a == ':';
  }

  private boolean charOfNumLiteral(char c, char prevc) {
    return isFirstCharNumber(c) || (c == 'e' && prevc >= '0' && prevc <= '9')
        || (prevc == 'e' && isPlusMinus(c)) || (isCpxSep(c) && prevc >= '0' && prevc <= '9')
        || isCpxSep(prevc) & isPlusMinus(c);
  }

  private String replaceLiterals(String step0exprn) {
    char c = ' ', cOrig = ' ', nextc, prevc = c;
    boolean nowInLiteral = false;
    // Everything outside literals is lower-cased, so function names can never contain the
    // upper-case reference markers L, C and V; literal text keeps its original case for parsing.
    String step1exprn = step0exprn.toLowerCase();
    String step2exprn = "";
    String currentLiteral = "";
    for (int lc = 0; lc < step1exprn.length(); lc++) {
      prevc = c;
      c = step1exprn.charAt(lc);
      cOrig = step0exprn.charAt(lc);
      nextc = (lc + 1 < step1exprn.length()) ? step1exprn.charAt(lc + 1) : '\n';
      if (!nowInLiteral) {
        // A literal starts at a digit or '.' after an operator or '(', or at a sign right after an
        // operator and before a digit or '.', so in "x*-3" the literal is "-3"; in "x*-x" the sign
        // stays for compileAe.
        if ((isFirstCharNumber(c) && (isOperand(prevc) || prevc == '(')) //
            || (isPlusMinus(c) && isOperand(prevc) && isFirstCharNumber(nextc))) { //
          // a numeric literal starts here.
          nowInLiteral = true;
          currentLiteral = "";
        } else {
          step2exprn = step2exprn + c;
        }
      }
      if (nowInLiteral) {
        currentLiteral = currentLiteral + cOrig;
        // The literal goes on while the next character fits a number: digits, '.', 'e' after a
        // digit, a sign after 'e', a complex separator '@' or ':' after a digit, and a sign after
        // that separator.
        if (!charOfNumLiteral(nextc, c)) {
          // end of literal reached: store its value and put a reference into the expression.
          String thisLiteral = LITERAL_CHAR + Integer.toString(literalsCount);
          step2exprn = step2exprn + thisLiteral;
          if (UFormatter.isComplex(currentLiteral)) {
            literalsSet[literalsCount] = UFormatter.toComplex(currentLiteral);
          } else {
            literalsSet[literalsCount][0] = Double.parseDouble(currentLiteral);
            literalsSet[literalsCount][1] = 0;
          }
          literalsCount++;
          // allLiterals lists the replacements for display, e.g. "L0=2; L1=3.5; ".
          P.allLiterals.c(nc)
              .setValueByString(P.allLiterals.c(nc).stringValue() + thisLiteral + "=" + currentLiteral + "; ");
          nowInLiteral = false;
        }
      }
    }
    return step2exprn;
  }

  /**
   * clean up the edited String and bracket it. Elements of the equation are represented as constant
   * references (Cxx), literal references (Lxx) or variable references (Vxx).
   * 
   * @param fullEquation
   *          the user input.
   * @return the equation as String only with references.
   */
  private String cleanUpAndReplace(String fullEquation) {

    // ensure that there are the same number of opening brackets ( as closing brackets.
    String step0exprn = ":" + fullEquation + ":";
    // The ':' added on both sides keeps split from dropping empty pieces at the ends, so a leading
    // '(' or trailing ')' is still counted; "sin(x)" gives 1 opener and 1 closer.
    int openBs = step0exprn.split("\\(").length - 1;
    int closeBs = step0exprn.split("\\)").length - 1;
    step0exprn = fullEquation.replace(" ", "");
    // Missing openers are put in front and missing closers at the end, so "sin(x" becomes
    // "sin(x)".
    for (int i = openBs; i < closeBs; i++) {
      step0exprn = "(" + step0exprn;
    }
    for (int i = closeBs; i < openBs; i++) {
      step0exprn = step0exprn + ")";
    }

    if (step0exprn.isEmpty()) {
      return "";
    }

    // Every atomic equation starts with its operator, so an unsigned expression gets a leading
    // '+'; compileAe reads the operator from the first character. The first term's operator is
    // never applied, so a leading '-' is taken from 0: "-x^2" becomes "+0-x^2".
    if (step0exprn.charAt(0) == '-') {
      step0exprn = "0" + step0exprn;
    }
    if ((step0exprn.charAt(0) != '+') & (step0exprn.charAt(0) != '-')) {
      step0exprn = "+" + step0exprn;
    }

    // Literals are replaced before splitting, so signs and 'e' inside numbers such as "1.5e-3" or
    // "1:-2" are never taken as operators.
    String step2exprn = replaceLiterals(step0exprn);

    // 4. remove spaces
    step2exprn = step2exprn.trim();
    if (step2exprn.isEmpty()) {
      return "";
    }
    // The trim above leaves no space at index 0, which this loop, stopping at index 0, would not
    // remove.
    int indexOfSpace = step2exprn.indexOf(" ");
    while (indexOfSpace > 0) {
      step2exprn = step2exprn.substring(0, indexOfSpace) + step2exprn.substring(indexOfSpace + 1);
      indexOfSpace = step2exprn.indexOf(" ");
    }

    // 5. make sure, the first is a sign.
    if ((step2exprn.charAt(0) != '+') & (step2exprn.charAt(0) != '-')) {
      step2exprn = "+" + step2exprn;
    }

    // step 6 replaces all constant and variable names by respective references.
    char c = ' ', prevc, nextc;
    String step3exprn = "";
    for (int lc = 0; lc < step2exprn.length(); lc++) {
      c = step2exprn.charAt(lc);
      nextc = (lc + 1 < step2exprn.length()) ? step2exprn.charAt(lc + 1) : ')';
      prevc = (lc > 0) ? step2exprn.charAt(lc - 1) : '(';
      int cID = constantID(c);
      int vID = variableID(c);
      // step is done for names, which are not part of functions.
      if (((cID >= 0) || (vID >= 0)) && limitsIdentifier(prevc) && limitsIdentifier(nextc)) {
        String thisRef = cID >= 0 ? CONSTANT_CHAR + Integer.toString(cID)
            : VARIABLE_CHAR + Integer.toString(vID);
        step3exprn = step3exprn + thisRef;
      } else {
        step3exprn = step3exprn + c;
      }
    }
    return step3exprn.trim();
  }

  /**
   * The list keeps text order; index 0 is the leading term, which is never applied and collects
   * the result.
   */
  private void createAtomicEquations(String cleanedExprn) {
    String[] tmpStr = new String[] { "", cleanedExprn};
    Vector<AtomicEqun> tmpAeSet = new Vector<AtomicEqun>();

    // Run through input and break down to atomic equations.
    while (tmpStr[1].length() > 0) {
      tmpStr = splitAe(tmpStr[1]);
      AtomicEqun tmpAe = new AtomicEqun(tmpStr[0]);
      tmpAeSet.add(tmpAe);
    }

    // Copy elements of atomic equation set into an array.
    aEqun = new AtomicEqun[tmpAeSet.size()];
    for (int i = 0; i < tmpAeSet.size(); i++) {
      aEqun[i] = tmpAeSet.elementAt(i);
    }
    noOfAe = aEqun.length;
    // Only the last atomic equation is marked; the mark passes to each target through takeLast and
    // makes nowClauseCloser end the remaining clause.
    aEqun[noOfAe - 1].setLast();
  }

  /**
   * Compute the next atomic equation considering the brackets and the operand ranks.
   * 
   * @return the index of the list of atomic equations, 0 if all are applied.
   */
  private int nextAe() {
    // special case of equation consisting of only one atomic equation.
    if (noOfAe == 1) {
      // With one atomic equation there is nothing to combine; its value stays in aEqun[0].
      return 0;
    }

    // general case of multiple atomic equations, where the first AE is 1.
    int lae;
    // Picks the first unapplied atomic equation from index 1 that has no open bracket pending and
    // is not followed by an unapplied one with a higher-ranked operator, unless it closes its
    // clause. For "+L0+L1*L2" this yields 2 (L1*L2), then 1 (into L0), then 0.
    for (lae = 1; lae < noOfAe - 1; lae++) {
      int nextUnapplied = lae + 1;
      while ((nextUnapplied < noOfAe) && (aEqun[nextUnapplied].wasApplied)) {
        nextUnapplied++;
      }
      // Ranks compare strictly, so equal ranks run left to right: 2^3^2 gives (2^3)^2 = 64.
      boolean nextOperandHigher = (nextUnapplied < noOfAe)
          && operandAhigherThanB(aEqun[nextUnapplied].operand, aEqun[lae].operand);
      if ((aEqun[lae].wasApplied)//
          || (nextOperandHigher & !aEqun[lae].nowClauseCloser())//
          || aEqun[lae].nowClauseOpener()) {
        continue;
      } else {
        break;
      }
    }

    // if the last was applied, the iteration used up all possibilities and arrives at 0.
    if ((lae == noOfAe - 1 & aEqun[noOfAe - 1].wasApplied)) {
      return 0;
    } else {
      return lae;
    }
  }

  /**
   * Returns the AE *before* the thisAe, which was not yet applied.
   * 
   * @param thisAe
   *          the current AE.
   * @return - the number of the AE, to which the result of thisAe is to be stored.
   */
  private int targetAe(int thisAe) {
    // Falls back to 0, the leading term, when all earlier ones are applied; index 0 itself is
    // never applied.
    int nae = thisAe - 1;
    while ((nae > 0) & (aEqun[nae].wasApplied)) {
      nae--;
    }
    return nae;
  }

  /**
   * Evaluates once while recording the order: each step stores its target and successor so
   * computeEquation can replay the chain without nextAe. The order depends only on operators and
   * brackets, not on values. The result is not copied into f here.
   */
  private void computeEquationFirstRun() {
    // initialize the values of the atomic equations from literals, constants and variables.
    for (int lae = 0; lae < noOfAe; lae++) {
      double argSetter[];
      char argc = aEqun[lae].argChar;
      if (argc == LITERAL_CHAR) {
        argSetter = literalsSet[aEqun[lae].argRef];
      } else if (argc == CONSTANT_CHAR) {
        argSetter = constantsSet[aEqun[lae].argRef];
      } else if (argc == VARIABLE_CHAR) {
        argSetter = variablesSet[aEqun[lae].argRef];
      } else {
        argSetter = new double[] { 0d, 0d};
      }
      // init copies the values into the atomic equation's own arg, so evaluation does not change
      // literals, constants or variables; it also resets the bracket counters and the applied
      // flag.
      aEqun[lae].init(argSetter);
    }
    // now initialize the chain of atomic equations
    firstAe = nextAe();
    int lae = firstAe;
    P.aexprnList.c(nc).setValueByString("");
    while (lae > 0) {
      aEqun[lae].setTargetAe(targetAe(lae));
      String nowActualEqStr = aEqun[aEqun[lae].targetAe].atomicEquationStr.substring(1);
      String nextActualEqStr = aEqun[lae].atomicEquationStr;
      // Each step is logged as the target text without its operator followed by the applied text,
      // e.g. "L0+L1; ".
      P.aexprnList.c(nc)
          .setValueByString(P.aexprnList.c(nc).stringValue() + nowActualEqStr + nextActualEqStr + "; ");
      // apply now
      int targetAe = aEqun[lae].targetAe;
      aEqun[lae].apply(aEqun[targetAe].arg);
      // hand over the closing brackets to the target
      int closeBsForHandOver = aEqun[lae].currentCloseBs;
      aEqun[targetAe].takeCloseBs(closeBsForHandOver);
      // hand over the last information to the target.
      if (aEqun[lae].currentLast) {
        aEqun[targetAe].takeLast();
      }
      // find next equation to compute.
      aEqun[lae].setNextAe(nextAe());

      // step to next equation.
      lae = aEqun[lae].nextAe;
    }
  }

  public double[] f() {
    return variablesSet[0];
  }

  public int k() {
    // k is the real part cast to int.
    return (int) (variablesSet[1][0]);
  }

  public double t() {
    return (variablesSet[2][0]);
  }

  public double x() {
    return (variablesSet[3][0]);
  }

  public double y() {
    return (variablesSet[4][0]);
  }

  public double[] z() {
    return variablesSet[5];
  }

  public void f(double[] f) {
    variablesSet[0][0] = f[0];
    variablesSet[0][1] = f[1];
  }

  public void k(int k) {
    variablesSet[1][0] = k;
  }

  public void t(double t) {
    variablesSet[2][0] = t;
  }

  public void x(double x) {
    // x and y also set the real and imaginary part of z, and z sets both x and y, so the three
    // stay consistent.
    variablesSet[3][0] = x;
    variablesSet[5][0] = x;
  }

  public void y(double y) {
    variablesSet[4][0] = y;
    variablesSet[5][1] = y;
  }

  /**
   * Set Re(z) to z[0] and Im(z) to z[1].
   * 
   * @param z
   *          the complex value as {real, imaginary}.
   */
  public void z(double[] z) {
    variablesSet[3][0] = z[0];
    variablesSet[4][0] = z[1];
    variablesSet[5][0] = z[0];
    variablesSet[5][1] = z[1];
  }

  public void clear() {
    for (int i = 0; i < variablesSet.length; i++) {
      variablesSet[i][0] = 0;
      variablesSet[i][1] = 0;
    }
  }

  public void setComplex(boolean isComplex) {
    // Exactly one group, the real a, b, q or the complex c, d, gets mode 0 and the other gets mode
    // 2.
    int realEditMode = isComplex ? 0 : 2;
    int complexEditMode = isComplex ? 2 : 0;
    P.a.c(nc).setEditMode(realEditMode);
    P.b.c(nc).setEditMode(realEditMode);
    P.q.c(nc).setEditMode(realEditMode);
    P.c.c(nc).setEditMode(complexEditMode);
    P.d.c(nc).setEditMode(complexEditMode);
  }

  /**
   * Replays the chain recorded by computeEquationFirstRun, which only compileEquation rebuilds;
   * the result goes to f, so an equation using f reads the previous result.
   */
  public void computeEquation() {
    // initialize the values of the atomic equations from literals, constants and
    // already computed variables.
    for (int lae = 0; lae < noOfAe; lae++) {
      double argSetter[];
      char argc = aEqun[lae].argChar;
      if (argc == LITERAL_CHAR) {
        argSetter = literalsSet[aEqun[lae].argRef];
      } else if (argc == CONSTANT_CHAR) {
        argSetter = constantsSet[aEqun[lae].argRef];
      } else if (argc == VARIABLE_CHAR) {
        argSetter = variablesSet[aEqun[lae].argRef];
      } else {
        argSetter = new double[] { 0d, 0d};
      }
      aEqun[lae].init(argSetter);
    }

    // now compute the chain of atomic equations
    int lae = firstAe;
    while (lae > 0) {
      // apply now
      int targetAe = aEqun[lae].targetAe;
      aEqun[lae].apply(aEqun[targetAe].arg);
      // hand over the closing brackets to the target
      int closeBsForHandOver = aEqun[lae].currentCloseBs;
      aEqun[targetAe].takeCloseBs(closeBsForHandOver);
      // hand over the last information to the target.
      if (aEqun[lae].currentLast) {
        aEqun[targetAe].takeLast();
      }
      // step to next equation.
      lae = aEqun[lae].nextAe;
    }

    // finally, store the result in [0]
    variablesSet[0][0] = aEqun[0].arg[0];
    variablesSet[0][1] = aEqun[0].arg[1];
  }

  @Override
  public String toString() {
    return "org.garnomex.org.c.uMath.Equation: " + cfg.stringValue();
  }

  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    // Constants are set before compiling because the first run reads them. a, b and q are real; c
    // goes to index 3 and d to indices 4 and 5, so 's' carries the value of d.
    constantsSet[0][1] = 0d;
    constantsSet[1][1] = 0d;
    constantsSet[2][1] = 0d;
    constantsSet[0][0] = P.a.c(nc).doubleValue();
    constantsSet[1][0] = P.b.c(nc).doubleValue();
    constantsSet[2][0] = P.q.c(nc).doubleValue();
    double[] constant = P.c.c(nc).cpxValue();
    constantsSet[3][0] = constant[0];
    constantsSet[3][1] = constant[1];
    constant = P.d.c(nc).cpxValue();
    constantsSet[4][0] = constant[0];
    constantsSet[4][1] = constant[1];
    constantsSet[5][0] = constant[0];
    constantsSet[5][1] = constant[1];

    compileEquation();

    cfg.triggerItemChangedEvent();
    return true;
  }

  @Override
  public void buildNativeSet() {
    cfg.buildNativeConfiguration(nc, P.values());
    // initialize with default values;
    cfg.setValueByString(cfg.getNativeDefault());
    // Both lists are derived on every compile.
    P.allLiterals.c(nc).setTransient(true);
    P.aexprnList.c(nc).setTransient(true);
  }

  @Override
  public CfgHandle getCfg() {
    return cfg;
  }

  private class AtomicEqun {

    private final String atomicEquationStr;
    private char operand = '+';
    private String fcText[];
    private MathFunction fcID[];
    private boolean fcNegative[];
    private final double arg[];
    private int argRef = -1;
    private char argChar;
    private boolean argNegative = false;
    private boolean last = false;
    private boolean currentLast = false;
    private int closeBs = 0;
    private int currentCloseBs = 0;
    private int openBs = 0;
    private int currentOpenBs = 0;
    private int targetAe = -1;
    private boolean wasApplied;
    private int nextAe = -1;

    AtomicEqun(String atomicEquationStrSetter) {
      atomicEquationStr = atomicEquationStrSetter;
      arg = new double[] { 0d, 0d};
      compileAe();
    }

    /**
     * "+sin(cos(V3))" gives operator '+', functions "sin" and "cos", 2 openers, 2 closers and
     * argument V3; "*L0" gives no functions and argument L0.
     */
    private void compileAe() {
      targetAe = -1;
      nextAe = -1;
      // break up each string into the pieces before the first bracket.
      String aeStr = atomicEquationStr;
      operand = aeStr.charAt(0);
      String fcTxt[] = aeStr.split("\\(");
      openBs = fcTxt.length - 1;
      fcText = new String[openBs];
      fcNegative = new boolean[openBs];
      // The text before each '(' names that bracket's function; a bare '-' means a negated plain
      // bracket, and a leading operator is stripped. The first piece starts with this atomic
      // equation's operator, which apply uses; only after a '(' or after that operator does '-'
      // mark negation.
      for (int lf = fcText.length - 1; lf >= 0; lf--) {
        if (fcTxt[lf].isEmpty()) {
          fcText[lf] = MathFunction.NOP.name();
          fcNegative[lf] = false;
        } else if (fcTxt[lf].equalsIgnoreCase("-")) {
          fcText[lf] = MathFunction.NOP.name();
          fcNegative[lf] = (lf > 0);
        } else if (isOperand(fcTxt[lf].charAt(0))) {
          fcNegative[lf] = (lf > 0) && (fcTxt[lf].charAt(0) == '-');
          fcText[lf] = fcTxt[lf].substring(1, fcTxt[lf].length());
          // A sign after the operator negates the function or bracket, as in "*-sin(V3)".
          if (lf == 0 && !fcText[lf].isEmpty() && isPlusMinus(fcText[lf].charAt(0))) {
            fcNegative[lf] = fcText[lf].charAt(0) == '-';
            fcText[lf] = fcText[lf].substring(1);
          }
        } else {
          fcNegative[lf] = false;
          fcText[lf] = fcTxt[lf];
        }
      }
      // care for the closing brackets in the last part.
      closeBs = 0;
      String ending = fcTxt[fcTxt.length - 1];
      // Trailing ')' are counted off the last piece; these are the clauses this atomic equation
      // closes.
      while ((ending.lastIndexOf(")") > 0) && !ending.isEmpty()) {
        ending = ending.substring(0, ending.length() - 1);
        closeBs++;
      }
      // check the operand. The convention is: the operand is part of the clause, not the
      // following literal token.
      // Only a piece without '(' still has its operator in front of the reference; after a '('
      // the character is the argument's sign, as in "*(-V3)".
      argNegative = (openBs > 0) && (ending.charAt(0) == '-');
      if (isOperand(ending.charAt(0))) {
        ending = ending.substring(1);
      }
      // A sign after the operator belongs to the argument, as in "*-V3".
      if (isPlusMinus(ending.charAt(0))) {
        argNegative = ending.charAt(0) == '-';
        ending = ending.substring(1);
      }
      argRef = Integer.parseInt(ending.substring(1));
      argChar = ending.charAt(0);
    }

    /**
     * More brackets opened than closed: the content is incomplete and must wait for later atomic
     * equations.
     */
    boolean nowClauseOpener() {
      return currentCloseBs < currentOpenBs;
    }

    /**
     * Closing more than it opened, or being last, ends the surrounding clause.
     */
    boolean nowClauseCloser() {
      return currentCloseBs > currentOpenBs || currentLast;
    }

    void setTargetAe(int targetAeSetter) {
      targetAe = targetAeSetter;
    }

    void setNextAe(int nextAeSetter) {
      nextAe = nextAeSetter;
    }

    void setLast() {
      last = true;
    }

    void takeCloseBs(int closeBsToTake) {
      currentCloseBs = currentCloseBs + closeBsToTake;
      applyFunctions();
    }

    void takeLast() {
      currentLast = true;
    }

    void init(double[] arg) {
      if (argNegative) {
        this.arg[0] = -arg[0];
        this.arg[1] = -arg[1];
      } else {
        this.arg[0] = arg[0];
        this.arg[1] = arg[1];
      }
      // reset counters and the applied flag.
      currentCloseBs = closeBs;
      currentOpenBs = openBs;
      currentLast = last;
      wasApplied = false;
      // as the argument contains now everything, all brackets can be applied.
      applyFunctions();
    }

    /**
     * Used only when the imaginary part is 0. fcNegative is applied after the function, so
     * "-sin(x)" negates sin(x).
     */
    void applyFcReal(MathFunction IDofFcToApply, boolean fcNegative, boolean argNegative) {
      // The argument's own sign was applied once by init.
      switch (IDofFcToApply) {
        case SIN :
          arg[0] = Math.sin(arg[0]);
          break;
        case COS :
          arg[0] = Math.cos(arg[0]);
          break;
        case TAN :
          arg[0] = Math.tan(arg[0]);
          break;
        case ATAN :
          arg[0] = Math.atan(arg[0]);
          break;
        case SQRT :
          // A negative real gets the complex root.
          if (arg[0] >= 0) {
            arg[0] = Math.sqrt(arg[0]);
          } else {
            Calc.csqrtv(arg);
            if (fcNegative) {
              arg[1] = -arg[1];
            }
          }
          break;
        case EXP :
          // At or above Calc.EXPLIM the result is capped at Double.MAX_VALUE instead of
          // overflowing.
          if (arg[0] < Calc.EXPLIM) {
            arg[0] = Math.exp(arg[0]);
          } else {
            arg[0] = Double.MAX_VALUE;
          }
          break;
        case LOG :
          // log of 0 gives NaN; a negative real switches to the complex logarithm.
          if (arg[0] > 0) {
            arg[0] = Math.log(arg[0]);
          } else if (arg[0] == 0) {
            arg[0] = Double.NaN;
          } else {
            Calc.clogv(arg);
            if (fcNegative) {
              arg[1] = -arg[1];
            }
          }
          break;
        case ABS :
          arg[0] = Math.abs(arg[0]);
          break;
        case PHI :
          arg[0] = arg[0] < 0 ? Math.PI : 0;
          break;
        case TRUNC :
          arg[0] = arg[0] < 0 ? Math.ceil(arg[0]) : Math.floor(arg[0]);
          break;
        case RE :
          arg[1] = 0;
          break;
        case IM :
          arg[0] = arg[1];
          break;
        default :
      }
      if (fcNegative) {
        arg[0] = -arg[0];
      }
    }

    private void applyFcComplex(MathFunction IDofFcToApply, boolean fcNegative, boolean argNegative) {
      switch (IDofFcToApply) {
        case SIN :
          Calc.csinv(arg);
          break;
        case COS :
          Calc.ccosv(arg);
          break;
        case TAN :
          Calc.ctanv(arg);
          break;
        case ATAN :
          Calc.catanv(arg);
          break;
        case SQRT :
          Calc.csqrtv(arg);
          break;
        case EXP :
          Calc.cexpv(arg);
          break;
        case LOG :
          Calc.clogv(arg);
          break;
        case ABS :
          arg[0] = Calc.cabs(arg);
          arg[1] = 0d;
          break;
        case PHI :
          arg[0] = Calc.cphi(arg);
          arg[1] = 0d;
          break;
        case TRUNC :
          arg[0] = arg[0] < 0 ? Math.ceil(arg[0]) : Math.floor(arg[0]);
          arg[1] = arg[1] < 0 ? Math.ceil(arg[1]) : Math.floor(arg[1]);
          break;
        case RE :
          arg[1] = 0;
          break;
        case IM :
          arg[0] = arg[1];
          arg[1] = 0;
          break;
        default :
      }
      if (fcNegative) {
        arg[0] = -arg[0];
        arg[1] = -arg[1];
      }
    }

    private void applyFc(MathFunction idOfFcToApply, boolean fcNegative, boolean argNegative) {
      if ((idOfFcToApply == mfDefault) || (idOfFcToApply == null)) {
        // No function: only a negated plain bracket, as in "2*(-(x))", changes the value.
        if (fcNegative) {
          arg[0] = -arg[0];
          arg[1] = -arg[1];
        }
        return;
      }
      // A value with zero imaginary part is treated as real; functions of a negative real such as
      // sqrt can still give complex results.
      if (arg[1] == 0) {
        applyFcReal(idOfFcToApply, fcNegative, argNegative);
      } else {
        applyFcComplex(idOfFcToApply, fcNegative, argNegative);
      }
    }

    /**
     * Each pair of open and close counters uses up the innermost open function, highest index
     * first: in "+sin(cos(V3))" cos runs before sin. Names are resolved once and cached in fcID;
     * unknown names resolve to null and are skipped.
     */
    private void applyFunctions() {
      if (fcID == null) {
        fcID = new MathFunction[fcText.length];
      }
      // now apply the lowest clause
      while ((currentOpenBs > 0) && (currentCloseBs > 0)) {
        currentOpenBs--;
        currentCloseBs--;
        if (fcID[currentOpenBs] == null) {
          fcID[currentOpenBs] = (MathFunction) MathFunction.getFcId(fcText[currentOpenBs]);
        }
        applyFc(fcID[currentOpenBs], fcNegative[currentOpenBs], argNegative);
      }
    }

    /**
     * The target is changed in place and this atomic equation is marked applied.
     */
    private void apply(double[] target) {
      if (operand == '+') {
        target[0] = target[0] + arg[0];
        target[1] = target[1] + arg[1];
      } else if (operand == '-') {
        target[0] = target[0] - arg[0];
        target[1] = target[1] - arg[1];
      } else if (operand == '*') {
        Calc.mv(target, arg);
      } else if (operand == '/') {
        Calc.dv(target, arg);
      } else if (operand == '%') {
        Calc.modv(target, arg);
      } else if (operand == '^') {
        // 0^0 gives 1 and 0 to any other power stays 0; otherwise the power is
        // exp(arg*log(target)), which also covers complex values.
        if ((target[0] == 0) & (target[1] == 0)) {
          if ((arg[0] == 0) & (arg[1] == 0)) {
            target[0] = 1;
          }
        } else {
          Calc.clogv(target);
          Calc.mv(target, arg);
          Calc.cexpv(target);
        }
      } else if (operand == '&' || operand == '|' || operand == '#') {
        // Logical and, or, exclusive or: a value other than 0 is true; the result is 1 or 0.
        boolean t = (target[0] != 0) || (target[1] != 0);
        boolean a = (arg[0] != 0) || (arg[1] != 0);
        target[0] = (operand == '&' ? t & a : operand == '|' ? t | a : t ^ a) ? 1 : 0;
        target[1] = 0;
      } else if (operand == '<' || operand == '>' || operand == '=') {
        // Comparisons give 1 or 0; '<' and '>' compare the real parts.
        boolean r = (operand == '<') ? target[0] < arg[0]
            : (operand == '>') ? target[0] > arg[0] : (target[0] == arg[0]) && (target[1] == arg[1]);
        target[0] = r ? 1 : 0;
        target[1] = 0;
      }
      wasApplied = true;
    }

    @Override
    public String toString() {
      return "org.garnomex.c.uMath.Equation$AtomicEqun: " + atomicEquationStr + ", arg = [" + arg[0] + "," + arg[1]
          + "]";
    }
  }
}
