package org.garnomex.c.uUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;

/**
 * Universal text formatter, parser and converter. The class provides basic functions to parse numbers and convert
 * datatypes.
 */
public abstract class UFormatter {

  /**
   * The newline code used for descriptors.
   */
  public static final String NLC_DESCRIPTOR = "\\d";

  /**
   * The newline code used for statements.
   */
  public static final String NLC_STATEMENT = "\\r";

  /**
   * The newline code used for lists.
   */
  private static final String NLC_LIST = "\\n";

  /**
   * The false condition as long.
   */
  public static final long BOOLEAN_FALSE = 0;

  /**
   * The truth condition as long.
   */
  public static final long BOOLEAN_TRUE = 1;

  /**
   * The false condition as string.
   */
  private static final String BOOLEAN_FALSE_STR = "false";

  /**
   * The truth condition as string.
   */
  private static final String BOOLEAN_TRUE_STR = "true";

  /**
   * The separator between real and imaginary part of a complex value as character.
   */
  public static final char CPX_SEPARATOR_RE_IM = ':';

  /**
   * The separator between real and imaginary part of a complex value as string.
   */
  public static final String CPX_SEPARATOR_RE_IM_STR = String
      .valueOf(CPX_SEPARATOR_RE_IM);

  /**
   * The separator between absolute value and phase of a complex value as character.
   */
  public static final char CPX_SEPARATOR_ABS_PHI = '@';

  /**
   * The separator between absolute value and phase of a complex value as string.
   */
  private static final String CPX_SEPARATOR_ABS_PHI_STR = String
      .valueOf(CPX_SEPARATOR_ABS_PHI);

  /**
   * Millisecond offset added to Java epoch milliseconds when converting between calendar values and day counts.
   */
  private static final long YEAR_0_OFFSET = 62167395599089L;

  /**
   * Each day has 86400 seconds.
   */
  private static final long SECONDS_PER_DAY = 86400L;

  /**
   * Decide whether the character {@code chk} is valid beginning an identifier. By definition, valid identifiers start
   * with either an [a-z], [A-Z] or [_].
   * 
   * @param chk
   *          char to check
   */
  public static boolean isFirstIdentifierChar(char chk) {
    // & binds tighter than ||, so each pair of bounds is tested together. For chars the
    // non-short-circuit & gives the same result as &&.
    return (chk >= 'a') & (chk <= 'z') || (chk >= 'A') & (chk <= 'Z')
        || (chk == '_');
  }

  /**
   * Decide whether the character {@code chk} is valid inside an identifier after the first one. By definition, any
   * character of a valid indentifier is either an [a-z], [A-Z], [0-9] or [_].
   * 
   * @param chk
   *          char to check
   */
  public static boolean isConsecIdentifierChar(char chk) {
    return (chk >= 'a') && (chk <= 'z') || (chk >= 'A') && (chk <= 'Z')
        || (chk >= '0') && (chk <= '9') || (chk == '_');
  }

  /**
   * Decide whether the character {@code chk} is valid beginning a variable. By definition, valid variable names start
   * with $.
   * 
   * @param chk
   *          char to check
   */
  public static boolean isFirstVariableChar(char chk) {
    return chk == '$';
  }

  /**
   * Check whether the string is an integer, a real or a complex number.
   * 
   * @param chk
   *          String value to be checked.
   * @return true or false, depending on success in parsing.
   */
  public static boolean isNumber(String chk) {
    if ((chk == null) || chk.isEmpty())
      return false;
    return isInteger(chk) || isReal(chk) || isComplex(chk);
  }

  /**
   * Check whether the string has three integer parts separated by "." or "-".
   * 
   * @return true if the string represents a date.
   */
  public static boolean isDate(String chk) {
    if (!chk.contains(".") && !chk.contains("-"))
      return false;
    // The dot is escaped because String.split takes a regular expression, where a bare "." matches
    // any character. When both separators occur, the dot wins.
    String[] tmj = (chk.contains(".")) ? chk.split("\\.") : chk.split("-");
    if (tmj.length != 3)
      return false;
    // Each part must be an integer, optionally signed, so "2018-02" or "2018-02-04x" are rejected.
    // A null argument throws.
    for (String s : tmj)
      if (!isInteger(s))
        return false;
    return true;
  }

  /**
   * Check whether the string has three integer parts separated by ":".
   * 
   * @return true if the string represents a time string.
   */
  private static boolean isTime(String chk) {
    if (!chk.contains(":"))
      return false;
    String[] hms = chk.split(":");
    if (hms.length != 3)
      return false;
    // Seconds must be integers here, so "12:30:15.5" is rejected, although parseSingleTIME reads
    // it.
    for (String s : hms)
      if (!isInteger(s))
        return false;
    return true;
  }

  /**
   * Check whether the string is a date followed by a blank and a time.
   * 
   * @return true if the string represents a datetime string.
   */
  public static boolean isDateTime(String chk) {
    if (!chk.contains(" "))
      return false;
    // With limit 2, everything after the first blank is the time part, so "2018-02-04 12:30:00"
    // passes but a second blank makes the time check fail.
    String[] dt = chk.split(" ", 2);
    return isDate(dt[0]) && isTime(dt[1]);
  }

  /**
   * Determine the radix of an unsigned integer encoded as {@code <int>}, {@code 0x<hex>} or {@code $<hex>}.
   * 
   * @param chk
   *          the string to be checked.
   * @return 16 for a hexadecimal integer, 10 for a decimal integer, 0 if it is no integer.
   */
  private static int intRadix(String chk) {
    if (chk == null)
      return 0;
    // "0x1F" and "$1F" give 16, "31" gives 10. "0b1", a bare "0x" and values beyond the long range
    // give 0. Binary notation is not recognized here, although parseSingleINT reads it.
    int radix = 16;
    if (chk.startsWith("0x"))
      chk = chk.substring(2);
    else if (chk.startsWith("$"))
      chk = chk.substring(1);
    else
      radix = 10;
    try {
      Long.parseLong(chk, radix);
    } catch (NumberFormatException e) {
      radix = 0;
    }
    return radix;
  }

  /**
   * Integer check of a string, allowing a leading + or -.
   */
  public static boolean isInteger(String chk) {
    // One leading sign is removed before the radix test.
    String num = (chk.startsWith("+") || chk.startsWith("-")) ? chk.substring(1) : chk;
    return intRadix(num) != 0;
  }

  /**
   * Check, if the text string qualifies as vector of integer or not. This is done by a full parsing.
   * 
   * @param chk
   *          String to be parsed.
   * @return true, if it is bracketed and at least one element parses to a Long.
   */
  public static boolean isIntVector(String chk) {
    if ((chk == null) || (chk.length() < 2))
      return false;

    if ((chk.charAt(0) != '[') || (chk.charAt(chk.length() - 1) != ']'))
      return false;
    @SuppressWarnings("unchecked")
    Vector<Long> vl = (Vector<Long>) parse(chk, DataType.INT_VECTOR);
    if (vl == null)
      return false;
    // One parsable element is enough, so "[1,x]" counts as an integer vector while "[x]" does not.
    for (Long l : vl) {
      if (l != null)
        return true;
    }
    return false;
  }

  /**
   * Read an integer encoded as {@code <int>} or as {@code 0x<int>} or as {@code $<int>}.
   * 
   * @param chk
   *          the string to be transformed.
   * @return long value or Long.MIN_VALUE, if it is no integer.
   */
  public static long toInteger(String chk) {
    // Long.MIN_VALUE marks failure, so a genuine input of that value cannot be told apart from a
    // non-integer.
    int radix = intRadix(chk);
    if ((chk != null) && ((radix != 0))) {
      if (radix == 16)
        if (chk.startsWith("0x"))
          chk = chk.substring(2);
        else if (chk.startsWith("$"))
          chk = chk.substring(1);
      return Long.parseLong(chk, radix);
    } else
      return Long.MIN_VALUE;
  }

  /**
   * The check for a real is the successful parsing.
   * 
   * @param realToCheck
   *          String value to be checked.
   * @return true, if it was a parsable real or not.
   * 
   */
  private static boolean isReal(String realToCheck) {
    Double res = toReal(realToCheck);
    return !res.isNaN();
  }

  /**
   * Convert a string to a double. Blanks are removed, and both "." and "," are tried as decimal separator.
   * 
   * @param realToRead
   *          A real or an integer string to be interpreted as real.
   * @return the double value or Double.NaN, if it could not be parsed.
   */
  private static double toReal(String realToRead) {
    // This requires a non-null string. Blanks are removed before parsing, so "1 234.5" reads as
    // 1234.5.
    String toRead = realToRead.replace(" ", ""); // allow blanks inside for
                                                 // better readability
    double ret;
    try {
      // Double.parseDouble also accepts forms like "NaN", "Infinity" and a trailing d or f. isReal
      // still reports "NaN" as not real because the result is NaN.
      ret = Double.parseDouble(toRead);
    } catch (Exception e) {
      // the relative position of the first point and comma decides which one
      // is the decimal separator
      int posDot = toRead.indexOf('.');
      int posComma = toRead.indexOf(',');
      // The later of the first dot and the first comma is taken as the decimal separator, and the
      // other one is removed. "1.234,5" and "1,234.5" both give 1234.5, and with neither present
      // the string is unparsable and gives NaN.
      if (posDot < posComma) {
        try {
          ret = Double
              .parseDouble(toRead.replace(".", "").replace(',', '.'));
        } catch (Exception e2) {
          return Double.NaN;
        }
      } else {
        try {
          ret = Double.parseDouble(toRead.replace(",", ""));
        } catch (Exception e2) {
          return Double.NaN;
        }
      }
    }
    return ret;
  }

  /**
   * Split a complex number into its two parts, real and imaginary or absolute and phase. It is not checked, whether
   * the split values can be parsed at all.
   * 
   * @param inStr
   *          string to be split.
   * @return the split input string, or two empty strings if no separator was found.
   */
  private static String[] splitComplex(String inStr) {
    inStr = inStr.trim();
    // Without a separator both parts are empty. Empty strings do not parse as reals, so isComplex
    // then reports false.
    String tmp[] = new String[] { "", "" };
    // A separator at index 0 does not count, so a leading ':' or '@' gives no split. Re:im is
    // tried first, so "1:2@3" splits into "1" and "2@3".
    if (inStr.indexOf(CPX_SEPARATOR_RE_IM) > 0)
      return inStr.split(CPX_SEPARATOR_RE_IM_STR, 2);
    if (inStr.indexOf(CPX_SEPARATOR_ABS_PHI) > 0)
      return inStr.split(CPX_SEPARATOR_ABS_PHI_STR, 2);
    return tmp;
  }

  /**
   * Test, whether a candidate string is a complex.
   * 
   * @param inStr
   *          string to be tested.
   * @return true, if it is a complex, else false.
   */
  public static boolean isComplex(String inStr) {
    String[] split = splitComplex(inStr);
    return isReal(split[0]) && isReal(split[1]);
  }

  /**
   * Read a complex number in re:im or in abs@phi notation and return the complex value. A malformed number is converted
   * into the complex zero.
   * 
   * @param inStr
   *          String to be converted.
   * @return a double array containing the complex re and im values or, if the parsing failed, zero for both values.
   */
  public static double[] toComplex(String inStr) {
    String[] split = splitComplex(inStr);
    double[] ret = new double[2];
    double[] tmp = new double[2];
    if (isReal(split[0]) && isReal(split[1])) {
      if (inStr.indexOf(CPX_SEPARATOR_RE_IM) > 0) {
        ret[0] = toReal(split[0]);
        ret[1] = toReal(split[1]);
      } else {
        tmp[0] = toReal(split[0]);
        tmp[1] = toReal(split[1]);
        ret[0] = tmp[0] * Math.cos(tmp[1]);
        ret[1] = tmp[0] * Math.sin(tmp[1]);
      }
    } else {
      // A malformed value silently becomes the complex zero, so callers cannot tell "0:0" from bad
      // input.
      ret[0] = 0.0;
      ret[1] = 0.0;
    }
    return ret;
  }

  /**
   * Check, whether a character string qualifies as potential identifier or not.
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it can be an identifier ([_]|[a-z]|[A-Z])([_]|[a-z]|[A-Z]|[0-9])* .
   */
  public static boolean isIdentifier(String checkThis) {
    if (checkThis.isEmpty())
      return false;
    if (!isFirstIdentifierChar(checkThis.charAt(0)))
      return false;
    for (int i = 1; i < checkThis.length(); i++)
      if (!isConsecIdentifierChar(checkThis.charAt(i)))
        return false;
    return true;
  }

  /**
   * Check, whether a character string qualifies as potential variable name or not.
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it can be a variable ($)([$]|[_]|[a-z]|[A-Z]|[0-9])* .
   */
  public static boolean isVariable(String checkThis) {
    if (checkThis.isEmpty())
      return false;
    if (!isFirstVariableChar(checkThis.charAt(0)))
      return false;
    // A lone "$" passes, since the loop then has nothing to check; further '$' characters are
    // allowed after the first.
    for (int i = 1; i < checkThis.length(); i++)
      if ((checkThis.charAt(i) != '$') && !isConsecIdentifierChar(checkThis.charAt(i)))
        return false;
    return true;
  }

  /**
   * Test on a type code. The checked expression has to have the syntax 'NAME' and the name must be a known DataType
   * element.
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it is a type code.
   */
  public static boolean isTypeCode(String checkThis) {
    if (checkThis.length() < 2)
      return false;
    // The name between the single quotes is looked up as "DataType." plus the name in the item
    // factory. Only names found there count.
    if (((checkThis.charAt(0) == '\'') & (checkThis.charAt(checkThis.length() - 1) == '\''))) {
      ItemFactory.Item item = ItemFactory.getInstance().getElement(
          "DataType." + checkThis.substring(1, checkThis.length() - 1));
      return item != null;
    }
    return false;
  }

  /**
   * Formal test on a format code. The format code is a string in quotation marks containing the format descriptor
   * String.
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it has the matching syntax "...".
   */
  public static boolean isFormatCode(String checkThis) {
    return checkThis.length() >= 2
        && ((checkThis.charAt(0) == '"') & (checkThis.charAt(checkThis.length() - 1) == '"'));
  }

  /**
   * Check on a string literal: a single line in quotation marks, with inner quotation marks escaped by a backslash.
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it is a string literal in quotation marks.
   */
  public static boolean isStringLiteral(String checkThis) {
    if (checkThis.length() < 2)
      return false;
    if (!checkThis.startsWith("\"") || !checkThis.endsWith("\""))
      return false;
    if (checkThis.contains("\n") || checkThis.contains("\r"))
      return false;
    boolean nextIsEscaped = false;
    // nextIsEscaped is true only after an odd run of backslashes, so "a\\" ends with a real
    // closing quotation mark, while "abc\" has its closing mark escaped and fails the check below.
    for (int i = 1; i < checkThis.length() - 1; i++) {
      char c = checkThis.charAt(i);
      if ((c == '"') && !nextIsEscaped)
        return false;
      nextIsEscaped = (c == '\\') && !nextIsEscaped;
    }
    return (checkThis.charAt(checkThis.length() - 1) == '"') && !nextIsEscaped;
  }

  /**
   * A vector literal starts with "[" and ends with "]".
   * 
   * @param checkThis
   *          String to be checked.
   * @return true, if it is a vector literal in brackets.
   */
  public static boolean isVectorLiteral(String checkThis) {
    return !checkThis.startsWith("[") | !checkThis.endsWith("]") ? false : true;
  }

  /**
   * Split a set of values as part of an input line. The delimiter is ignored between quotation marks. A quotation mark
   * preceded by a backslash does not open or close a quoted section. Blanks and newlines following a delimiter are
   * skipped. Each element is decoded as STRING element.
   * 
   * @param inStr
   *          the string to be split.
   * @param delimiter
   *          A single char delimiter.
   * @return the split set, an empty array for an empty input and null for a null input.
   */
  public static String[] splitSet(String inStr, char delimiter) {
    if (inStr == null)
      return null;
    if (inStr.isEmpty())
      return new String[0];
    String delimiterStr = String.valueOf(delimiter);
    // The appended delimiter flushes the last element inside the loop. The trailing blank keeps
    // the read of the character after that delimiter in range.
    String parseStr = inStr + delimiterStr + " ";
    Vector<String> list = new Vector<>();
    String element = "";
    int lc = 0;
    char b = ' ';
    boolean inBetweenQuotes = false;
    while (lc < parseStr.length()) {
      char c = parseStr.charAt(lc);
      if (((c == delimiter) && !inBetweenQuotes)) {
        boolean added = false;
        while ((lc < parseStr.length())
            && ((c == delimiter) || (c == ' ') || (c == '\n'))) {
          // A run of delimiters yields one element per delimiter, so "a,,b" gives "a", "" and "b".
          // Blanks and newlines after a delimiter are skipped. When the delimiter is itself a
          // blank or newline, a run of them counts as one.
          if ((c == delimiter) && (!added || ((c != ' ') && (c != '\n')))) {
            // Each element passes through decodeElement, so quoted elements come back unescaped,
            // while STRING parsing leaves the text as it is.
            list.add((String) UFormatter.parseElement(element, DataType.STRING,
                delimiterStr)); // enforce escaping
            element = "";
            added = true;
          }
          lc++;
          if (lc < parseStr.length())
            c = parseStr.charAt(lc);
          if (lc > 0)
            b = parseStr.charAt(lc - 1);
        }
      } else {
        element += c;
        // A quotation mark toggles quoting only if the previous character is not a backslash, so
        // \" inside an element does not end the quoted section.
        if ((c == '\"') && (b != '\\'))
          inBetweenQuotes = !inBetweenQuotes;
        lc++;
        b = c;
      }
    }
    // Only an unterminated quoted section leaves text behind. It has swallowed the appended
    // delimiter and blank; the blank is cut and a closing quotation mark is added.
    if (!element.isEmpty() && inBetweenQuotes)
      list.add(element.substring(0, element.length() - 1) + "\"");
    else if (!element.isEmpty())
      list.add(element.substring(0, element.length() - 1));
    // convert to string[]
    String[] ret = new String[list.size()];
    for (int i = 0; i < list.size(); i++)
      ret[i] = list.elementAt(i);
    return ret;
  }

  /**
   * The conversion from Long to Boolean.
   * 
   * @param intToRead
   *          Integer to be converted.
   * @return true, if this Integer was bigger than zero.
   */
  public static boolean integerToBoolean(Long intToRead) {
    if (intToRead == null)
      return false;
    return (intToRead > 0);
  }

  /**
   * The conversion from Boolean to an Long value of 1L for true and 0L for false.
   * 
   * @param b
   *          Boolean to be converted.
   * @return the usual C integer, with true=1 and false=0.
   */
  public static Long booleanToInteger(boolean b) {
    return b ? Long.valueOf(1L) : Long.valueOf(0L);
  }

  /**
   * Write a string to a lexical transcription, character by character.
   * 
   * @param stringToTranscribe
   *          the string to transcribe.
   * @return the transcribed string, empty for null input.
   */
  public static String toLexical(String stringToTranscribe) {
    if (stringToTranscribe == null)
      return "";
    StringBuilder stringBuilder = new StringBuilder();
    for (char c : stringToTranscribe.toCharArray())
      stringBuilder.append(ConvertText.charTransscript(c));
    return new String(stringBuilder);
  }

  /**
   * Write a string to a lexical transcription, character by character. The language code is looked up, but the
   * transcription itself does not depend on it.
   * 
   * @param stringToTranscribe
   *          the string to transcribe.
   * @param languageCode
   *          the code of the language for which the transcription is requested.
   * @return the transcribed string, empty for null input.
   */
  public static String toLexical(String stringToTranscribe, String languageCode) {
    if (stringToTranscribe == null)
      return "";
    StringBuilder stringBuilder = new StringBuilder();
    ConvertText.getLanguageCodeIndex(languageCode);
    for (char c : stringToTranscribe.toCharArray())
      stringBuilder.append(ConvertText.charTransscript(c));
    return stringBuilder.toString();
  }

  /**
   * Read the partial date string and get the year, month or day from it. Relies on "yyyy-MM-dd" syntax, with "?"
   * marking unknown parts. It is also able to handle the d.M.y format, e.g. 4.2.2018.
   * 
   * @param datePartial
   *          the string to be checked
   * @param type
   *          the code for wanted part of the date: 1 - year, 2 - month, 5 - day.
   * @return the year, month or day value, 0 if it is unknown or the type is not one of the above.
   */
  public static int getDatePartial(String datePartial, int type) {
    if (datePartial == null)
      return 0;
    if (datePartial.isEmpty())
      return 0;
    String[] uncertainDateParts = parseSingleDATE_PARTIAL(datePartial).split("-");
    if (uncertainDateParts.length < 3)
      return 0;
    switch (type) {
    case 1:
      return uncertainDateParts[0].contains("?") ? 0
          : Integer.parseInt(uncertainDateParts[0]);
    case 2:
      return uncertainDateParts[1].contains("?") ? 0
          : Integer.parseInt(uncertainDateParts[1]);
    case 5:
      return uncertainDateParts[2].contains("?") ? 0
          : Integer.parseInt(uncertainDateParts[2]);
    }
    return 0;
  }

  /**
   * Convert a single Object of a single type into an Object of another single type.
   * 
   * @param inObj
   *          the Object to be converted.
   * @param sourceDt
   *          the datatype of inObj.
   * @param targetDt
   *          the target single type
   * @return A result object of the target type, null if the conversion was not possible, false for ITEM, COMPLEX
   *         and UNDEFINED targets.
   */
  private static Object convertDataTypeSingle(Object inObj, DataType sourceDt,
      DataType targetDt) {
    Object ret = null;
    // a null value (e.g. of the data type run of an expression) stays null.
    if (inObj == null)
      return null;
    switch (targetDt.dst()) {
    case LONG:
      switch (sourceDt.dst()) {
      case LONG: // identity match
        ret = inObj;
        break;
      // longValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
      case DOUBLE: // truncation
        ret = ((Double) inObj).longValue();
        break;
      case STRING:
        try {
          ret = Long.parseLong((String) inObj);
        } catch (Exception e) {
          ret = null;
        }
        break;
      case CALENDAR:
        // One day is 24 * 3,600,000 = 86,400,000 ms, so the offset-shifted millisecond count is
        // turned into a day count and truncated by longValue.
        long inDataMillis = ((Calendar) inObj).getTimeInMillis()
            + YEAR_0_OFFSET;
        Double inDataDays = (inDataMillis / 24L) / 3600000D;
        ret = inDataDays.longValue();
        break;
      case ITEM:
      case COMPLEX:
      case UNDEFINED:
      default:
        ret = null;
      }
      break;
    case DOUBLE:
      switch (sourceDt.dst()) {
      case LONG:
        ret = ((Long) inObj).doubleValue();
        break;
      case DOUBLE: // identity
        ret = inObj;
        break;
      case STRING:
        try {
          ret = Double.parseDouble((String) inObj);
        } catch (Exception e) {
          ret = null;
        }
        break;
      case CALENDAR:
        long inDataMillis = ((Calendar) inObj).getTimeInMillis()
            + YEAR_0_OFFSET;
        ret = ((inDataMillis / 24L) / 3600000D);
        break;
      case ITEM:
      case COMPLEX:
      case UNDEFINED:
      default:
        ret = null;
      }
      break;
    case STRING:
      switch (sourceDt.dst()) {
      case STRING: // identity
        ret = inObj;
        break;
      default:
        // Non-string sources are written with the plain single formatting, e.g. a DATE Calendar
        // becomes "yyyy-MM-dd".
        ret = formatSingle(inObj, sourceDt); // automatic case formatting for
                                             // single source
      }
      break;
    case ITEM:
    case COMPLEX:
    case UNDEFINED:
      // These targets return Boolean false, not null, so a null check alone does not detect the
      // failed conversion.
      return false;
    // the date time cases are rather crude conversions.
    case CALENDAR:
      switch (sourceDt.dst()) {
      case LONG:
        // This is the inverse of the CALENDAR-to-number step: days times 86,400,000 ms, shifted
        // back by the same offset.
        Double inDataMillisecs = (Long) inObj * 24L * 3600000D;
        Calendar retD = GregorianCalendar.getInstance();
        retD.setTimeInMillis(inDataMillisecs.longValue()
            - YEAR_0_OFFSET);
        ret = retD;
        break;
      case DOUBLE:
        inDataMillisecs = (Double) inObj * 24.0 * 3600000D;
        retD = GregorianCalendar.getInstance();
        retD.setTimeInMillis(inDataMillisecs.longValue()
            - YEAR_0_OFFSET);
        ret = retD;
        break;
      case STRING:
        Calendar retT = null;
        if (parseSingleDATE((String) inObj) != null)
          retT = parseSingleDATE((String) inObj);
        ret = retT;
        break;
      case CALENDAR:
        ret = inObj;
        break;
      case ITEM:
      case COMPLEX:
      case UNDEFINED:
      default:
        ret = null;
      }
      break;
    }
    return ret;
  }

  /**
   * Convert an Object (potentially with history or vector) consistently. The Objects contained in a vector are
   * converted automatically.
   * 
   * @param inObj
   *          the object to be converted
   * @param sourceDt
   *          the main type code of obj.
   * @param targetDt
   *          the target main type code, often the type code embedded at the database column definition.
   * @return the converted object, vector of object or object with history.
   */
  @SuppressWarnings("unchecked")
  public static Object convertDataType(Object inObj, DataType sourceDt,
      DataType targetDt) {
    // The history object is modified in place and the same instance is returned, so every holder
    // of it sees the converted values. Each stored value is converted with the full source and
    // target types.
    if ((inObj instanceof TypeDoublet.ObjectWithHistory)) {
      TypeDoublet.ObjectWithHistory owh = (TypeDoublet.ObjectWithHistory) inObj;
      for (int i = 0; i < owh.getSize(); i++) {
        Object o = owh.getValue(i);
        owh.setValue(convertDataType(o, sourceDt, targetDt), i);
      }
      return owh;
    }
    if (sourceDt.isSingle()) {
      if (targetDt.isSingle())
        return convertDataTypeSingle(inObj, sourceDt, targetDt);
      // A null single value becomes an empty vector, not a vector holding null.
      if (inObj == null) {
        return new Vector<Object>();
      }
      Vector<Object> v = new Vector<Object>();
      v.add(convertDataTypeSingle(inObj, sourceDt, targetDt));
      return v;
    } else {
      if (targetDt.isSingle()) {
        Vector<Object> inObjV = (Vector<Object>) inObj;
        // Converting a vector to a single value keeps only the first element. A null or empty
        // vector gives null.
        if ((inObjV == null) || (inObjV.size() == 0))
          return null;
        // if it is a vector, convert the single first in the array.
        return convertDataTypeSingle(inObjV.firstElement(), sourceDt.dbt(),
            targetDt);
      } else {
        // A null vector converts to an empty vector. Elements are converted using the single base
        // types of source and target.
        Vector<Object> inObjV = (inObj == null) ? new Vector<Object>()
            : (Vector<Object>) inObj;
        Vector<Object> ret = new Vector<Object>();
        for (int i = 0; i < inObjV.size(); i++)
          ret.add(convertDataTypeSingle(inObjV.elementAt(i), sourceDt.dbt(),
              targetDt.dbt()));
        return ret;
      }
    }
  }

  /**
   * The conversion of (single or vector, with or without history) objects passed as type doublet with datatype and
   * value.
   * 
   * @param input
   *          a type doublet for value and properly set source dataType.
   * @param targetDt
   *          the target main type code, often the type code embedded at the database column definition.
   * @return the converted object, vector of object or object with history.
   */
  public static Object convertDataType(TypeDoublet input, DataType targetDt) {
    return convertDataType(input.o(), input.t(), targetDt);
  }

  /**
   * Join string lines into a single line, separated by the given newline code. Backslashes are escaped by a
   * backslash, i.e. "\folder\filename.ext" becomes "\\folder\\filename.ext".
   * 
   * @param inStrs
   *          An array of string elements.
   * @param newLineCode
   *          the code inserted between the lines.
   * @return the joined string, null for null input.
   */
  public static String encodeMultiLineData(String[] inStrs, String newLineCode) {
    if (inStrs == null)
      return null;
    if (inStrs.length == 0)
      return "";
    String ret = "";
    for (String inStr : inStrs) {
      // Doubling backslashes keeps a backslash inside the text from being mistaken for the
      // two-character newline code. For example, the lines "a" and "b\c" joined with "\n" give
      // a\nb\\c.
      if (inStr.contains("\\")) {
        ret += inStr.replace("\\", "\\\\");
      } else {
        ret += inStr;
      }
      ret += newLineCode;
    }
    // Cuts the newline code appended after the last line, so n lines carry n - 1 codes.
    return ret.substring(0, ret.length() - newLineCode.length());
  }

  /**
   * Encode a string for a csv-file. If it contains a semicolon, a quotation mark or a newline, it is put into quotation
   * marks with inner quotation marks doubled.
   * 
   * @param input
   *          input string
   * @return converted string.
   */
  public static String encodeCsvValue(String input) {
    String ret = input;
    if (ret.contains(";") || ret.contains("\"") || ret.contains("\n"))
      ret = "\"" + ret.replace("\"", "\"\"") + "\"";
    return ret;
  }

  /**
   * Encode a string as element of a list or vector. If it contains a newline, a quotation mark or the delimiter, or
   * starts with a blank or newline, it is put into quotation marks, escaping newline, quotation mark and backslash by a
   * backslash.
   * 
   * @param input
   *          string to be encoded
   * @param delimiter
   *          the delimiter separating the elements.
   * @return encoded string, empty for null input.
   */
  static String encodeElement(String input, String delimiter) {
    if (input == null)
      return "";
    // Only text containing a newline, a quotation mark or the delimiter, or starting with a blank
    // or newline, is quoted. Text that merely contains a backslash stays unquoted and is not
    // escaped.
    if (!input.contains("\n") && !input.contains("\"") && !input.contains(delimiter)
        && !input.startsWith(" ") && !input.startsWith("\n"))
      return input;
    String ret = "\"";
    int n = input.length();
    for (int i = 0; i < n; i++) {
      char c = input.charAt(i);
      if (c == '\n')
        ret += "\\n";
      else if (c == '"')
        ret += "\\\"";
      else if (c == '\\')
        ret += "\\\\";
      else
        ret += c;
    }
    return ret + "\"";
  }

  /**
   * Encode a string as string literal: in quotation marks, with backslash, quotation mark and newline escaped by a
   * backslash.
   * 
   * @param input
   *          input string
   * @return the string literal.
   */
  private static String encodeStringLiteral(String input) {
    // Backslashes must be escaped first; otherwise the backslashes added for quotation marks and
    // newlines would be doubled again.
    return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        + "\"";
  }

  /**
   * Decode a CSV encoded value. The outer quotes, if they are a pair, are removed and doubled quotation marks inside
   * are reduced to one.
   * 
   * @param valueStr
   *          the string to be transformed.
   * @param delimiter
   *          the CSV delimiter.
   * @return the decoded value.
   */
  private static String decodeCsvValue(String valueStr, String delimiter) {
    String decoded = valueStr;
    if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
      // strip most outer quotation marks
      String inStrNQ = valueStr.substring(1, valueStr.length() - 1);
      int lp = inStrNQ.length();
      decoded = "";
      // only decode this element if it contains the delimiter or quotes
      if (((lp > 1) && inStrNQ.contains(delimiter))
          || inStrNQ.contains("\""))
      {
        char b = ' ';
        for (int lc = 0; lc < lp; lc++) {
          char c = inStrNQ.charAt(lc);
          if ((b == '"') && (c == '"')) {
            decoded += c; // skip the quotation mark escape
            b = ' ';
          } else {
            if (c != '"')
              decoded += c;
            b = c;
          }
        }
      } else {
        // Quoted values that need no unescaping are returned unchanged, still with their outer
        // quotation marks.
        decoded = valueStr;
      }
    }
    return decoded;
  }

  /**
   * Decode an element encoded by encodeElement. If it is in quotation marks and needs decoding, the quotation marks are
   * removed and backslash escapes resolved.
   * 
   * @param elementStr
   *          the string to be transformed.
   * @param delimiter
   *          the delimiter separating the elements.
   * @return the decoded element.
   */
  public static String decodeElement(String elementStr, String delimiter) {
    String decoded = elementStr;
    if (elementStr.startsWith("\"") && elementStr.endsWith("\"")) {
      // strip most outer quotation marks
      String inStrNQ = elementStr.substring(1, elementStr.length() - 1);
      int lp = inStrNQ.length();
      // The unquoting mirrors encodeElement's triggers. A quoted element that has none of them is
      // returned with its outer quotation marks kept.
      if ((lp > 0) && (inStrNQ.contains(delimiter) || inStrNQ.contains("\\\"")
          || inStrNQ.startsWith(" ") || inStrNQ.contains("\\n"))) {
        char b = inStrNQ.charAt(0);
        decoded = (b != '\\') ? String.valueOf(b) : "";
        boolean lastWasBackslash = (b == '\\');
        for (int lc = 1; lc < lp; lc++) {
          char c = inStrNQ.charAt(lc);
          if (lastWasBackslash) {
            if ((c == '"') | (c == '\\'))
              decoded += c;
            else if (c == 'n')
              decoded += '\n';
            else
              decoded += "\u007f" + c;
            lastWasBackslash = false;
          } else if (c == '\\') {
            lastWasBackslash = true;
          } else {
            decoded += c;
          }
        }
      } else {
        decoded = elementStr;
      }
    }
    return decoded;

  }

  /**
   * Decode a string literal: remove the enclosing quotation marks and resolve the backslash escapes.
   * 
   * @param literalStr
   *          the string to be transformed.
   * @return the decoded string.
   */
  private static String decodeStringLiteral(String literalStr) {
    String decoded = literalStr;
    if (literalStr.startsWith("\"") && literalStr.endsWith("\"")) {
      // strip most outer quotation marks
      String inStrNQ = literalStr.substring(1, literalStr.length() - 1);
      int lp = inStrNQ.length();
      // Unlike decodeElement, the outer quotation marks are always stripped here, even when no
      // escape needs resolving.
      if ((lp > 1) && inStrNQ.contains("\\")) {
        // b is the previous character, c the current one
        char c = inStrNQ.charAt(0);
        char b = c;
        decoded = "";
        boolean dontAddLast = false;
        for (int lc = 1; lc < lp; lc++) {
          c = inStrNQ.charAt(lc);
          // Only \", \\ and \n are resolved. Any other escape pair is dropped entirely, so "a\tb"
          // decodes to "ab".
          if (b == '\\') {
            if ((c == '"') | (c == '\\'))
              decoded += c;
            else if (c == 'n')
              decoded += "\n";
            // After an escape pair the index skips past the escaped character, so that character
            // becomes the new previous one and is never read as the start of another escape.
            // Example: backslash, backslash, n decodes to a literal backslash followed by "n", not
            // to a newline.
            lc++;
            if (lc < lp)
              c = inStrNQ.charAt(lc);
            else
              dontAddLast = true;
            b = c;
          } else {
            decoded += b;
            b = c;
          }
        }
        // The flag is set when the input ends right after an escape pair. In that case the escaped
        // character was already appended and must not be added twice.
        if (!dontAddLast)
          decoded += c;
      } else {
        decoded = inStrNQ;
      }
    }
    return decoded;
  }

  /**
   * Parse a value of known data type and return it as Object. Single types are returned as their default classes (e.g.
   * Long for INT) and vectors are returned as Vector, both of the parsed data type.
   * 
   * @param inStr
   *          the string to be parsed.
   * @param dtIn
   *          the data type of this object.
   * @return the parsed object, may be null.
   */
  public static Object parse(String inStr, DataType dtIn) {
    if (dtIn.isVector()) {
      // An untyped vector can only be the empty one. Its spelling is checked, and anything else
      // gives null.
      if (dtIn == DataType.UNDEFINED_VECTOR) {
        if (inStr.equalsIgnoreCase("[]"))
          return new Vector<Object>();
        else
          return null;
      }
      return parseVector(inStr, dtIn);
    } else {
      // UNDEFINED has no parser and always gives null.
      if (dtIn == DataType.UNDEFINED)
        return null;
      return parseSingle(inStr, dtIn);
    }
  }

  /**
   * Parse a string into a TypeDoublet. If no data type or an undefined one is given, it is detected from the string.
   * 
   * @param inStr
   *          string to be parsed.
   * @param dtIn
   *          the data type, may be null.
   * @return the typeDoublet with data type and parsed value.
   */
  public static TypeDoublet parseTD(String inStr, DataType dtIn) {
    // A data type whose dbt() is UNDEFINED is replaced by detection as well, unlike the CSV and
    // element variants, which detect only for null.
    DataType dt = ((dtIn == null) || (dtIn.dbt() == DataType.UNDEFINED)) ? detectDataType(inStr)
        : dtIn;
    return new TypeDoublet(dt, parse(inStr, dt));
  }

  /**
   * Parse a CSV type encoded value of known data type and return it as Object.
   * 
   * @param inStr
   *          the string to be parsed.
   * @param dtIn
   *          the data type of this object.
   * @param delimiter
   *          the CSV delimiter.
   * @return the parsed object.
   */
  public static Object parseCsvValue(String inStr, DataType dtIn, String delimiter) {
    String toParse = decodeCsvValue(inStr, delimiter);
    return parse(toParse, dtIn);
  }

  /**
   * Parse a CSV type encoded value into a TypeDoublet. If no data type is given, it is detected from the decoded
   * string.
   * 
   * @param inStr
   *          string to be parsed.
   * @param dtIn
   *          the data type, may be null.
   * @param delimiter
   *          the CSV delimiter.
   * @return the typeDoublet with data type and parsed value.
   */
  public static TypeDoublet parseCsvValueTD(String inStr, DataType dtIn,
      String delimiter) {
    String toParse = decodeCsvValue(inStr, delimiter);
    DataType dt = (dtIn == null) ? detectDataType(toParse) : dtIn;
    return new TypeDoublet(dt, parse(toParse, dt));
  }

  /**
   * Parse an element of a list or vector of known data type.
   * 
   * @param inStr
   *          the string to be parsed.
   * @param dtIn
   *          the data type to parse the decoded string as.
   * @param delimiter
   *          the delimiter separating the elements.
   * @return the parsed object.
   */
  public static Object parseElement(String inStr, DataType dtIn, String delimiter) {
    String toParse = decodeElement(inStr, delimiter);
    return parse(toParse, dtIn);
  }

  /**
   * Parse an element of a list or vector into a TypeDoublet. If no data type is given, it is detected from the decoded
   * string.
   * 
   * @param inStr
   *          string to be parsed.
   * @param dtIn
   *          the data type, may be null.
   * @param delimiter
   *          the delimiter separating the elements.
   * @return the typeDoublet with data type and parsed value.
   */
  public static TypeDoublet parseElementTD(String inStr, DataType dtIn,
      String delimiter) {
    String toParse = decodeElement(inStr, delimiter);
    DataType dt = (dtIn == null) ? detectDataType(toParse) : dtIn;
    return new TypeDoublet(dt, parse(toParse, dt));
  }

  /**
   * Parse a literal. STRING literals are decoded first.
   * 
   * @param inStr
   *          the string to be transformed.
   * @param dtIn
   *          the data type of the literal.
   * @return the parsed object.
   */
  public static Object parseLiteral(String inStr, DataType dtIn) {
    // Only STRING literals lose their quotes and escapes; other types are parsed from the raw
    // text.
    String toParse = (dtIn == DataType.STRING) ? decodeStringLiteral(inStr) : inStr;
    return parse(toParse, dtIn);
  }

  /**
   * Parse a literal into a TypeDoublet. If no data type is given, it is detected from the string. STRING literals are
   * decoded first.
   * 
   * @param inStr
   *          the string to be transformed.
   * @param dtIn
   *          the data type, may be null.
   * @return the typeDoublet with data type and parsed value.
   */
  public static TypeDoublet parseLiteralTD(String inStr, DataType dtIn) {
    DataType dt = (dtIn == null) ? detectDataType(inStr) : dtIn;
    // Detection runs on the raw literal, so a leading quotation mark selects STRING, and the
    // literal is then decoded.
    String toParse = (dt == DataType.STRING) ? decodeStringLiteral(inStr) : inStr;
    return new TypeDoublet(dt, parse(toParse, dt));
  }

  /**
   * Detect the DataType of a string without definite knowledge of the underlying DataType. This method works by finding
   * significant information in the string notation.
   * 
   * @param ls
   *          the string to detect the DataType
   * @return the detected DataType
   */
  private static DataType detectDataType(String ls) {
    // An empty string cannot be classified and is reported as UNDEFINED.
    if (ls.isEmpty())
      return DataType.UNDEFINED;
    // a string is detected by " as start
    if (ls.indexOf('\"') == 0)
      return DataType.STRING;
    int absPhiSepAt;
    int reImSepAt;
    int lastAbsPhiSepAt;
    int lastReImSepAt;
    int hyphenAt;
    char c;
    boolean cIsDigit;
    // a vector is detected by [ as start
    if ((ls.indexOf('[') == 0) && (ls.length() > 1)) {
      String[] elements = splitSet(ls.substring(1, ls.length() - 1), ',');
      if ((elements.length == 0) || elements[0].isEmpty())
        return DataType.UNDEFINED_VECTOR; // The vector is empty
      if (elements[0].charAt(0) == '[') // nested vector
        return DataType.UNDEFINED_VECTOR;
      // an integer followed by a dot is taken as range notation start..end
      if (elements[0].contains(".") && UFormatter.isInteger(elements[0].split("\\.")[0]))
        return DataType.INT_VECTOR;
      // the first element decides on the vector type
      return detectDataType(elements[0]).dvt();
    }
    // Detection order matters: quote, bracket, complex, date, time, number, string. Examples:
    // "1:2" is COMPLEX, "2018-02-04 12:30:00" is DATE_TIME, "2018-??-04" is DATE_PARTIAL, "-5" is
    // INT (hyphen at index 0), "3.5" is REAL, "0x1F" and "#FF" are COLOR, and "1e5" is INT because
    // it has no dot.
    absPhiSepAt = ls.indexOf(CPX_SEPARATOR_ABS_PHI);
    reImSepAt = ls.indexOf(CPX_SEPARATOR_RE_IM);
    lastAbsPhiSepAt = ls.lastIndexOf(CPX_SEPARATOR_ABS_PHI);
    lastReImSepAt = ls.lastIndexOf(CPX_SEPARATOR_RE_IM);
    hyphenAt = ls.indexOf('-');
    c = ls.charAt(0);

    cIsDigit = (c >= '0') & (c <= '9');

    // a single complex separator makes it a complex
    if ((absPhiSepAt > 0) & (absPhiSepAt == lastAbsPhiSepAt)
        | (reImSepAt > 0) & (reImSepAt == lastReImSepAt))
      return DataType.COMPLEX;
    // if it starts with 0-9 or ? and a - after that,
    else if ((cIsDigit | (c == '?')) & (hyphenAt > 0)) {
      // it is to be a date / date_partial or date_time
      if (reImSepAt > 0)
        return DataType.DATE_TIME;
      else if (ls.indexOf('?') >= 0)
        return DataType.DATE_PARTIAL;
      else
        return DataType.DATE;
    } else
    // if it contains a : before the last :, it can be a time value
    if ((reImSepAt > 0) && (reImSepAt < lastReImSepAt))
      return DataType.TIME;
    else
    // if it starts with 0-9 or + or - or . or #
    if (cIsDigit | (c == '+') | (c == '-') | (c == '.') | (c == '#'))
    // check for presence of . anywhere
      if (ls.indexOf('.') >= 0)
        return DataType.REAL;
      else if (ls.startsWith("0x") | ls.startsWith("#"))
        return DataType.COLOR;
      else
        return DataType.INT;
    else
      // otherwise it is just a string
      return DataType.STRING;
  }

  /**
   * Convert a string to the corresponding single datatype value. STRING and DATE_PARTIAL values are returned as they
   * are.
   * 
   * @param inStr
   *          String to be converted.
   * @param dataType
   *          the target DataType.
   * @return the object converted to a Long, Double, double[], Calendar or String, null for unsupported types.
   */
  private static Object parseSingle(String inStr, DataType dataType) {
    // STRING and DATE_PARTIAL text is returned as it is, without any decoding or normalization.
    switch (dataType) {
    case INT:
      return parseSingleINT(inStr);
    case COLOR:
      return parseSingleCOLOR(inStr);
    case REAL:
    case RANGE:
      return parseSingleREAL(inStr);
    case COMPLEX:
      return parseSingleCOMPLEX(inStr);
    case BOOLEAN:
      return parseSingleBOOLEAN(inStr);
    case STRING:
    case DATE_PARTIAL:
      return inStr;
    case DATE:
      return parseSingleDATE(inStr);
    case TIME:
      return parseSingleTIME(inStr);
    case DATE_TIME:
      return parseSingleDATE_TIME(inStr);
    case BLOB_ID:
      return parseSingleBLOB_ID(inStr);
    case ENUM:
      return parseSingleENUM(inStr);
    default:
      return null;
    }
  }

  /**
   * Parse a vector of the given vector type. Elements are separated by ",". An unbracketed string is parsed as a single
   * element vector.
   * 
   * @param ls
   *          the vector value as string
   * @param dt
   *          the vector data type.
   * @return the parsed vector, null if the string is shorter than 2 characters.
   */
  private static Vector<Object> parseVector(String ls, DataType dt) {
    if (ls.length() < 2)
      return null;
    String[] elements;
    if (ls.startsWith("[") && ls.endsWith("]")) {
      // range notation [start..end] for integer vectors
      if ((dt == DataType.INT_VECTOR) && ls.contains("..")) {
        int posDDot = ls.indexOf("..");
        String startStr = ls.substring(1, posDDot);
        String endStr = ls.substring(posDDot + 2);
        endStr = endStr.substring(0, endStr.length() - 1);
        // Range notation expands inclusively, e.g. "[3..6]" gives 3, 4, 5, 6, and "[5..3]" gives
        // an empty vector. Bounds are narrowed to int.
        int start = ((Long) parseSingle(startStr, DataType.INT)).intValue();
        int end = ((Long) parseSingle(endStr, DataType.INT)).intValue();
        Vector<Object> all = new Vector<>();
        for (int i = start; i <= end; i++)
          all.add(Long.valueOf(i));
        return all;
      } else
        elements = splitSet(ls.substring(1, ls.length() - 1), ',');
    } else {
      elements = new String[] { ls };
    }
    if (elements == null)
      return null;
    if (elements.length == 0)
      return dt.emptyVector();
    Vector<Object> all = new Vector<Object>();
    for (String element : elements) {
      // An element that fails to parse stays in the vector as null, so element positions match the
      // input.
      Object es = parseSingle(element, dt.dbt());
      all.add(es);
    }
    return all;
  }

  /**
   * Read an integer encoded as decimal, {@code 0x<hex>}, {@code 0b<bin>} or {@code $<hex>}. If that fails, it is read
   * as real and rounded.
   * 
   * @param intToRead
   *          the string to be transformed.
   * @return Long value or null, if it is no number.
   */
  private static Long parseSingleINT(String intToRead) {
    if (intToRead == null)
      return null;
    if (intToRead.isEmpty())
      return null;
    // Any input starting with "null", not only "null" itself, is read as no value. The same rule
    // holds for the other parseSingle methods.
    if (intToRead.startsWith("null"))
      return null;

    String toParse = intToRead.trim();
    int radix = 10;
    // The 0x, 0b and $ prefixes are recognized only at the very start of the untrimmed input. Only
    // the plain decimal path is trimmed.
    if (intToRead.startsWith("0x")) {
      toParse = intToRead.substring(2);
      radix = 16;
    } else if (intToRead.startsWith("0b")) {
      toParse = intToRead.substring(2);
      radix = 2;
    } else if (intToRead.startsWith("$")) {
      toParse = intToRead.substring(1);
      radix = 16;
    }
    Long ret;
    try {
      ret = Long.parseLong(toParse, radix);
    } catch (Exception ei) {
      try {
        // This fallback accepts reals and rounds them with Math.round: "2.5" gives 3, "-2.5" gives
        // -2, "1e3" gives 1000.
        Double d = Double.parseDouble(intToRead.trim());
        ret = Math.round(d);
      } catch (Exception ed) {
        return null;
      }
    }
    return ret;
  }

  /**
   * Read a color code starting with "0x" or "#" followed by hexadecimal digits, or a decimal number. The value is
   * limited to the range 0 to 0xFFFFFFFF.
   * 
   * @param colorToRead
   *          the string to be transformed.
   * @return Long value or null, if it is no number.
   */
  private static Long parseSingleCOLOR(String colorToRead) {
    if (colorToRead == null)
      return null;
    if (colorToRead.isEmpty())
      return null;
    if (colorToRead.startsWith("null"))
      return null;
    String toParse;
    int radix = 16;
    if (colorToRead.startsWith("0x"))
      toParse = colorToRead.substring(2);
    else if (colorToRead.startsWith("#"))
      toParse = colorToRead.substring(1);
    else
    {
      radix = 10;
      toParse = colorToRead;
    }
    Long ret;
    try {
      ret = Long.parseLong(toParse, radix);
    } catch (Exception ei) {
      return null;
    }
    // Color values are clamped to 0 .. 0xFFFFFFFF (4294967295); negative values become 0 and
    // larger ones the maximum.
    if( ret < 0){
      System.out.println("#Error - UFormatter.parseSingleCOLOR: Tr to set negative color value. Color set to 0L.");
      ret = 0L;
    }
    if( ret > 4294967295L) ret = 4294967295L;
    return ret;
  }

  /**
   * Read a Boolean encoded as number or as "true"/"false". The number 1 is true, any other number is false.
   * 
   * @param boolToRead
   *          the string to be transformed.
   * @return 1L or 0L, or null, if it is no boolean.
   */
  private static Long parseSingleBOOLEAN(String boolToRead) {
    if (boolToRead == null)
      return null;
    if (boolToRead.isEmpty())
      return null;
    if (boolToRead.startsWith("null"))
      return null;
    Long ret;
    try {
      // Only the number 1 is true, so "2" and "-1" both give BOOLEAN_FALSE. "true" and "false" are
      // matched ignoring case.
      ret = Long.parseLong(boolToRead);
    } catch (Exception e) {
      if (boolToRead.equalsIgnoreCase(BOOLEAN_TRUE_STR))
        return BOOLEAN_TRUE;
      if (boolToRead.equalsIgnoreCase(BOOLEAN_FALSE_STR))
        return BOOLEAN_FALSE;
      return null;
    }
    // ret is unboxed for this comparison, so it compares values and not Long references.
    if (ret == BOOLEAN_TRUE)
      return BOOLEAN_TRUE;
    else
      return BOOLEAN_FALSE;
  }

  /**
   * The string to Double conversion.
   * 
   * @param realToRead
   *          the string to be transformed. It may be null.
   * @return the double value from the string, null for null, empty or "null" input.
   */
  private static Double parseSingleREAL(String realToRead) {
    if (realToRead == null)
      return null;
    if (realToRead.isEmpty())
      return null;
    if (realToRead.startsWith("null"))
      return null;
    return toReal(realToRead);
  }

  /**
   * The string to complex conversion. A real is read as complex with zero imaginary part.
   * 
   * @param complexToRead
   *          the string to be transformed.
   * @return the complex value from the string as [re, im], or null.
   */
  private static double[] parseSingleCOMPLEX(String complexToRead) {
    if (complexToRead == null)
      return null;
    if (complexToRead.isEmpty())
      return null;
    if (complexToRead.startsWith("null"))
      return null;

    double tmp[] = new double[] { 0.0, 0.0 };
    if (isComplex(complexToRead)) {
      tmp = toComplex(complexToRead);
      return new double[] { tmp[0], tmp[1] };
    } else if (isReal(complexToRead)) {
      tmp[0] = toReal(complexToRead);
      tmp[1] = 0.0;
      return new double[] { tmp[0], tmp[1] };
    } else {
      return null;
    }
  }

  /**
   * The hh:mm:ss String is converted to the fraction of a day since midnight.
   * 
   * @param timeStr
   *          the string to be transformed. it may be null.
   * @return the time in days, or null.
   */
  private static Double parseSingleTIME(String timeStr) {
    if (timeStr == null)
      return null;
    if (timeStr.startsWith("null"))
      return null;
    String[] hms = timeStr.split(":");
    if (hms.length < 3)
      return null;
    int hour;
    int minute;
    double second;
    // Fractional seconds are accepted here, although isTime rejects them. Example: 12:30:15 is
    // 45015 s; adding 0.0001 s and dividing by 86400 gives about 0.521007 days. The extra tenth of
    // a millisecond makes the floor in formatSingleTIME land on 45015000 ms and not on 45014999
    // after the trip through double.
    try {
      hour = Integer.parseInt(hms[0]);
      minute = Integer.parseInt(hms[1]);
      second = Double.parseDouble(hms[2]);
    } catch (Exception e) {
      return null;
    }
    if (((hour * 60 + minute) * 60 + second) > Double.MAX_VALUE)
      return 2.0806633505350878e+303;
    // a small offset avoids rounding down when formatting
    return ((hour * 60 + minute) * 60 + second + 0.0001D) / SECONDS_PER_DAY;
  }

  /**
   * The String in yyyy-MM-dd or d.M.y format is converted to a Calendar at 00:00:00. A trailing time part is cut off.
   * 
   * @param dateStr
   *          the string to be transformed. it may be null.
   * @return The date value from the string, or null.
   */
  private static Calendar parseSingleDATE(String dateStr) {
    if (dateStr == null)
      return null;
    if (dateStr.startsWith("null"))
      return null;
    Calendar tmpc = GregorianCalendar.getInstance();
    String[] ymd = dateStr.split("-");
    String[] tmj = dateStr.split("\\.");
    // if the "-" split did not work, try the "." split
    if (ymd.length >= 3) {
      try {
        // A trailing time is cut off, so "2018-02-04 12:30:00" reads as the date at midnight.
        if (ymd[2].contains(" ")) // cut the time part
          ymd[2] = ymd[2].substring(0, ymd[2].indexOf(" "));
        int y = Integer.parseInt(ymd[0]);
        int m = Integer.parseInt(ymd[1]) - 1; // Calendar months are zero based
        int d = Integer.parseInt(ymd[2]);
        // clear() resets every field, including hour and millisecond. Without it the milliseconds
        // of the current time would stay in the result.
        tmpc.clear();
        // GregorianCalendar is lenient by default, so out-of-range parts roll over instead of
        // failing. For example, month 13 of 2018 becomes January 2019.
        tmpc.set(y, m, d, 0, 0, 0);

      } catch (Exception e) {
        return null;
      }
    } else if (tmj.length >= 3) {
      try {
        if (tmj[2].contains(" ")) // cut the time part
          tmj[2] = tmj[2].substring(0, tmj[2].indexOf(" "));
        // In dot notation the order is day, month, year.
        int y = Integer.parseInt(tmj[2]);
        int m = Integer.parseInt(tmj[1]) - 1; // Calendar months are zero based
        int d = Integer.parseInt(tmj[0]);
        tmpc.clear();
        tmpc.set(y, m, d, 0, 0, 0);
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
    return tmpc;
  }

  /**
   * The String in "yyyy-MM-dd HH:mm:ss" format is converted to a Calendar. If the time part is missing, 00:00:00 is
   * used. Milliseconds are set to zero.
   * 
   * @param dateTimeStr
   *          the string to be transformed. it may be null.
   * @return The date time value from the string, or null.
   */
  private static Calendar parseSingleDATE_TIME(String dateTimeStr) {
    if (dateTimeStr == null)
      return null;
    if (dateTimeStr.startsWith("null"))
      return null;
    Calendar tmpc = Calendar.getInstance();
    // 1: split date and time
    String[] dat = dateTimeStr.split(" ");
    try {
      // 2: handle date
      String[] tmj = dat[0].split("-");
      // 3: handle time
      String[] hms;
      // The time part is used only when there is exactly one blank; otherwise midnight is used.
      if (dat.length == 2)
        hms = dat[1].split(":");
      else
        hms = "00:00:00".split(":");

      tmpc.set(Integer.parseInt(tmj[0]), // year
          Integer.parseInt(tmj[1]) - 1, // month is decreased by 1
          Integer.parseInt(tmj[2]), // day
          Integer.parseInt(hms[0]), // hour
          Integer.parseInt(hms[1]), // minute
          Integer.parseInt(hms[2]) // second
      );
    } catch (Exception e) {
      return null;
    }
    // drop the milliseconds
    long millis = tmpc.getTimeInMillis();
    // Calendar.set does not touch MILLISECOND, which still holds the milliseconds of the current
    // time from getInstance. Cutting to whole seconds removes them, so equal strings give equal
    // calendars.
    millis = Math.floorDiv(millis, 1000L) * 1000;
    tmpc.setTimeInMillis(millis);
    return tmpc;
  }

  /**
   * The String in yyyy-MM-dd or d.M.y is converted to a partial date string in yyyy-MM-dd format, with "?" for any
   * missing or unparsable value. Formal correctness is not checked.
   * 
   * @param dateStr
   *          the string to be transformed. it may be null.
   * @return The partial date string.
   */
  private static String parseSingleDATE_PARTIAL(String dateStr) {
    if (dateStr == null)
      return null;
    if (dateStr.isEmpty())
      return "";
    if (dateStr.startsWith("null"))
      return null;
    StringBuilder stringBuilder = new StringBuilder();
    String[] ymd = dateStr.split("-");
    String[] tmj = dateStr.split("\\.");
    // if the dot-split is longer, pipe the parts into the ymd in inverse order.
    if (tmj.length > ymd.length) {
      // Dot notation is d.M.y, so the parts are filled in from the end: "4.2.2018" becomes year
      // 2018, month 2, day 4.
      ymd = new String[] { "????", "??", "??" };
      for (int i = 0; i < tmj.length; i++)
        ymd[2 - i] = tmj[i];
    }
    // trim all elements
    for (int i = 0; i < ymd.length; i++)
      ymd[i] = ymd[i].trim();
    int ymdi[] = { 0, 0, 0 };
    // Missing or unparsable parts become "????" or "??". "2018" gives "2018-??-??", and "?-3-?"
    // gives "????-03-??".
    for (int i = 0; i < 3; i++) {
      boolean done = false;
      // if it is a number, leading zeros are required.
      if (i < ymd.length) {
        try {
          ymdi[i] = Integer.parseInt(ymd[i]);
        } catch (Exception e) {
          if (i == 0)
            stringBuilder.append("????");
          else
            stringBuilder.append("-??");
          done = true;
        }
        if (!done) {
          if (i == 0)
            stringBuilder.append(ConvertText.addLeading0s(ymdi[0], 4));
          else {
            stringBuilder.append('-');
            stringBuilder.append(ConvertText.addLeading0s(ymdi[i], 2));
          }
        }
      } else
        stringBuilder.append("-??");
    }
    return new String(stringBuilder);
  }

  /**
   * Read a blob id as decimal number.
   * 
   * @param blobIdToRead
   *          the blob id string
   * @return the blob id, or null if it is no number.
   */
  private static Long parseSingleBLOB_ID(String blobIdToRead) {
    if (blobIdToRead == null)
      return null;
    if (blobIdToRead.isEmpty())
      return null;
    if (blobIdToRead.startsWith("null"))
      return null;
    Long ret;
    try {
      ret = Long.parseLong(blobIdToRead.trim());
    } catch (Exception ei) {
      return null;
    }
    return ret;
  }

  /**
   * Convert a string to the enumId of the matching item.
   * 
   * @param enumToRead
   *          The string representation of an enum item.
   * @return the enumId of the item retrieved from the factory or the enumId of the NULL item if the input parameter is
   *         {@code null} or empty.
   */
  private static String parseSingleENUM(String enumToRead) {
    // A null or empty input maps to the framework's NULL item; any other string is looked up by
    // name.
    if ((enumToRead == null) || enumToRead.isEmpty())
      return ItemFactory.FrameworkItem.NULL.getEnumId();
    else
      return ItemFactory.getInstance().getElement(enumToRead).getEnumId();
  }

  /**
   * Format a type doublet without format code.
   * 
   * @param input
   *          the type doublet
   * @return the string representation of the doublet value
   */
  public static String format(TypeDoublet input) {
    return format(input.o(), input.t(), null);
  }

  /**
   * Format the single or vector character string representation.
   * 
   * @param input
   *          the type doublet
   * @param formatCode
   *          optional format conversion parameter
   * @return the string representation of the doublet value, empty for null input
   */
  public static String format(TypeDoublet input, String formatCode) {
    if (input == null)
      return "";
    return format(input.o(), input.t(), formatCode);
  }

  /**
   * Format a single or vector value. For an object with history, the first value is formatted.
   * 
   * @param input
   *          the Object containing the value.
   * @param dataType
   *          a single or vector data type code.
   * @return the string representation of the Object of that type
   */
  public static String format(Object input, DataType dataType) {
    if (input == null)
      return "";
    // For a value with history only the first stored value is formatted.
    Object toBeFormatted = (input instanceof TypeDoublet.ObjectWithHistory)
        ? ((TypeDoublet.ObjectWithHistory) input).getValue(0)
        : input;
    if (dataType.isSingle())
      return formatSingle(toBeFormatted, dataType);
    else {
      @SuppressWarnings("unchecked")
      Vector<Object> inV = (Vector<Object>) toBeFormatted;
      if (inV.size() == 0)
        return "[]";
      int inVs = inV.size();
      String ret = "[";
      for (int i = 0; i < inVs; i++) {
        // Vector elements are encoded with "," as delimiter, so elements containing commas or
        // quotation marks come out quoted.
        String element = encodeElement(formatSingle(inV.elementAt(i), dataType.dbt()),
            ",");
        ret += element + ",";
      }
      return ret.substring(0, ret.length() - 1) + "]";
    }
  }

  /**
   * Format a single or vector value. Vectors are encoded with [ ] bracketing and the elements encoded by
   * encodeElement. For an object with history, the first value is formatted.
   * 
   * The format codes "csv", "lst", "vec", "arg" and "lit" encode the result for the respective context. For vectors, an
   * integer format code selects a single element, and a format code starting with "html" formats the elements as HTML
   * with optional opening and closing tags given as "html;open;close".
   * 
   * @param input
   *          the ObjectWithHistory or Object for single and for vector
   * @param dataType
   *          the data type of the value.
   * @param formatCode
   *          the format code, may be null.
   * @return the string representation of the Object of that type
   */
  public static String format(Object input, DataType dataType, String formatCode) {
    if (input == null)
      return "";
    Object toBeFormatted = (input instanceof TypeDoublet.ObjectWithHistory)
        ? ((TypeDoublet.ObjectWithHistory) input).getValue(0)
        : input;

    boolean csv = ((formatCode != null) && formatCode.equalsIgnoreCase("csv"));
    boolean lst = ((formatCode != null) && formatCode.equalsIgnoreCase("lst"));
    boolean vec = ((formatCode != null) && formatCode.equalsIgnoreCase("vec"));
    boolean arg = ((formatCode != null) && formatCode.equalsIgnoreCase("arg"));
    boolean lit = ((formatCode != null) && formatCode.equalsIgnoreCase("lit"));
    boolean formatElement = csv | lst | vec | arg | lit;
    // For single values, "csv", "lst", "vec", "arg" and "lit" only wrap the plain formatting. Any
    // other code goes to the type-specific formatter.
    if (dataType.isSingle())
      if (formatElement) {
        String ret = formatSingle(toBeFormatted, dataType);
        if (csv)
          return encodeCsvValue(ret);
        if (lst)
          return encodeElement(ret, ";");
        if (vec)
          return encodeElement(ret, ",");
        if (arg)
          return encodeElement(ret, " ");
        // "lit" quotes only STRING values; other types are returned in their plain form.
        if (dataType == DataType.STRING)
          return encodeStringLiteral(ret);
        return ret;
      } else {
        return formatSingle(toBeFormatted, dataType, formatCode);
      }

    // handle vector

    // formatCode may contain an integer index in plain digits
    int index = -1;
    try {
      // A format code of plain digits selects one vector element by zero-based index. A negative
      // number is not a selection, and the whole vector is formatted.
      if (formatCode != null)
        index = Integer.parseInt(formatCode);
    } catch (Exception e) {
      index = -1;
    }

    @SuppressWarnings("unchecked")
    Vector<Object> inV = (Vector<Object>) toBeFormatted;
    boolean selectOne = (index >= 0);
    int inVs = (inV == null) ? 0 : inV.size();

    if ((inVs < 1) && !selectOne)
      return "[]";
    // if a selection at index is wanted
    if (selectOne) {
      // An index outside the vector, or a selection on an empty or null vector, gives an empty
      // string rather than "[]".
      if ((index >= 0) && (inV != null) && (index < inV.size()))
        return formatSingle(inV.elementAt(index), dataType.dbt());
      else
        return "";
    }
    // if the format code starts with "html", use the HTML conversion. It
    // may contain opening and closing elements to wrap each element.
    boolean html = (formatCode != null) && formatCode.toLowerCase().startsWith("html");
    String htmlOpen = "";
    String htmlClose = "<br>";
    if (html) {
      // The whole format code is lowercased before splitting, so the wrapping tags come out in
      // lowercase. "html;<li>;</li>" wraps each element as "<li>x</li>" plus a newline; without
      // tags each element is followed by "<br>".
      String htmloc[] = formatCode.toLowerCase().split(";");
      if (htmloc.length > 1)
        htmlOpen = htmloc[1].trim();
      if (htmloc.length > 2)
        htmlClose = htmloc[2].trim();
    }

    String ret = html ? "" : "[";
    for (int i = 0; i < inVs; i++) {
      // Vector elements are formatted without the format code, so a code like "0.00" has no effect
      // on the elements of a REAL vector.
      String element = formatSingle(inV.elementAt(i), dataType.dbt());
      if (html)
        element = ConvertText.encodeStringToHTML(element, true);
      else
        element = encodeElement(element, ",");
      ret += html ? (htmlOpen + element + htmlClose + "\n") : (element + ",");
    }
    // This drops the last character: the trailing comma in list form or the final newline in HTML
    // form. It relies on at least one element, which the empty check above guarantees unless HTML
    // was requested on an empty vector.
    ret = ret.substring(0, ret.length() - 1);
    if (!html)
      ret += "]";
    if (csv)
      return encodeCsvValue(ret);
    if (lst)
      return encodeElement(ret, ";");
    if (vec)
      return encodeElement(ret, ";");
    if (arg)
      return encodeElement(ret, ";");
    if (lit)
      return encodeStringLiteral(ret);
    return ret;
  }

  /**
   * format a single value according to given formatCode.
   * 
   * @param inObj
   *          the single value object as Long, Double, double[], Calendar, String or CfgItem
   * @param dt
   *          the data type of that single object
   * @param formatCode
   *          a String format, null for no special format
   * @return the string representation of that single object of the specified type and with the string format
   *         considered.
   */
  private static String formatSingle(Object inObj, DataType dt, String formatCode) {
    if (inObj == null)
      return "";
    switch (dt) {
    case INT:
      return formatSingleINT((Long) inObj, formatCode);
    case COLOR:
      return formatSingleCOLOR((Long) inObj, formatCode);
    case REAL:
    case RANGE:
      return formatSingleREAL((Double) inObj, formatCode);
    case COMPLEX:
      return formatSingleCOMPLEX((double[]) inObj, formatCode);
    case BOOLEAN:
      return formatSingleBOOLEAN((Long) inObj);
    case STRING:
      return formatSingleSTRING((String) inObj, formatCode);
    case DATE_PARTIAL:
      return formatSingleDATE_PARTIAL((String) inObj, formatCode);
    case DATE:
      return formatSingleDATE((Calendar) inObj, formatCode);
    case TIME:
      return formatSingleTIME((Double) inObj, formatCode);
    case DATE_TIME:
      return formatSingleDATE_TIME((Calendar) inObj, formatCode);
    case BLOB_ID:
      return formatSingleBLOB_ID((Long) inObj);
    case ENUM:
      return formatSingleENUM((String) inObj);
    case ITEM:
      return formatSingleITEM((CfgItem) inObj);
    default:
      return "";
    }
  }

  /**
   * format a single value without format code.
   * 
   * @param inObj
   *          the single value object as Long, Double, double[], Calendar, String or CfgItem
   * @param dt
   *          the data type of that single object
   * @return the string representation of that single object of the specified type
   */
  private static String formatSingle(Object inObj, DataType dt) {
    if (inObj == null)
      return "";

    switch (dt) {
    case INT:
      return formatSingleINT((Long) inObj);
    case COLOR:
      return formatSingleCOLOR((Long) inObj);
    case REAL:
    case RANGE:
      return formatSingleREAL((Double) inObj);
    case COMPLEX:
      return formatSingleCOMPLEX((double[]) inObj);
    case BOOLEAN:
      // Only this path without a format code accepts a Boolean object. It is mapped to 1L or 0L
      // before the Long cast below.
      if( inObj instanceof Boolean)
        inObj =  ((boolean) inObj) ?  BOOLEAN_TRUE : BOOLEAN_FALSE;
      return formatSingleBOOLEAN((Long) inObj);
    case STRING:
    case DATE_PARTIAL:
      return (String) inObj;
    case DATE:
      return formatSingleDATE((Calendar) inObj);
    case TIME:
      return formatSingleTIME((Double) inObj);
    case DATE_TIME:
      return formatSingleDATE_TIME((Calendar) inObj);
    case BLOB_ID:
      return formatSingleBLOB_ID((Long) inObj);
    case ENUM:
      return formatSingleENUM((String) inObj);
    case ITEM:
      return formatSingleITEM((CfgItem) inObj);
    default:
      return "";
    }
  }

  /**
   * Write a long to a String.
   * 
   * @param intToWrite
   *          the Long to be written.
   * @return the string representation of the integer, empty for null
   */
  private static String formatSingleINT(Long intToWrite) {
    if (intToWrite == null)
      return "";
    return Long.toString(intToWrite);
  }

  /**
   * Write a long to a String with a format code.
   * 
   * @param intToWrite
   *          the long to be written.
   * @param formatCode
   *          "0b" for binary, "0x" for hexadecimal, or a length from 0 to 32 to pad with leading zeros.
   * @return the string representation of the integer
   */
  private static String formatSingleINT(Long intToWrite, String formatCode) {
    if (formatCode == null)
      return Long.toString(intToWrite);
    // The prefix is written as given, and the digits follow Long.toString, e.g. 255 with "0x"
    // gives "0xff".
    if (formatCode.equalsIgnoreCase("0b"))
      return "0b" + Long.toString(intToWrite, 2);
    else if (formatCode.equalsIgnoreCase("0x"))
      return "0x" + Long.toString(intToWrite, 16);
    else {
      // A numeric code is a minimum width: code "5" writes 42 as "00042". Codes that are not
      // integers make toInteger return Long.MIN_VALUE, and those, like widths over 32, leave the
      // number unpadded.
      long len = toInteger(formatCode);
      String ret = Long.toString(intToWrite);
      if ((len < 0) || (len > 32))
        return ret;
      while (ret.length() < len)
        ret = "0" + ret;
      return ret;
    }
  }

  /**
   * Write a color code as "0x" followed by 8 hexadecimal digits. Longer values are cut to the last 8 digits.
   * 
   * @param colorToWrite
   *          a color code.
   * @return the representation as 8 digit hex number.
   */
  private static String formatSingleCOLOR(Long colorToWrite) {
    // Long.toHexString writes a negative value as 16 digits, so only the last 8 are kept. 255
    // becomes "0x000000ff", in lowercase hex.
    String ret = Long.toHexString(colorToWrite);
    while (ret.length() < 8)
      ret = "0" + ret;
    if (ret.length() > 8)
      ret = ret.substring(ret.length() - 8, ret.length());
    return "0x" + ret;
  }

  /**
   * Write a color code as hexadecimal number with at least 8 digits, prefixed by "#" if the format code is "#", else by
   * "0x".
   * 
   * @param colorToWrite
   *          a color code.
   * @return the representation as hex number.
   */
  private static String formatSingleCOLOR(Long colorToWrite, String formatCode) {
    // Unlike the variant without a format code, the digits are padded but not cut, so a value
    // wider than 8 hex digits stays longer.
    String ret = Long.toString(colorToWrite, 16);
    while (ret.length() < 8)
      ret = "0" + ret;
    if ((formatCode != null) && formatCode.equalsIgnoreCase("#"))
      return "#" + ret;
    else
      return "0x" + ret;
  }

  /**
   * Write a boolean to a String. Zero is false, any other value true.
   * 
   * @param booleanToWrite
   *          the Boolean to be written.
   * @return the string representation of that boolean value.
   */
  private static String formatSingleBOOLEAN(Long booleanToWrite) {
    // Any non-zero value is true here. Parsing maps only 1 to true, so "2" parsed and formatted
    // again gives "false".
    if (booleanToWrite.longValue() == 0)
      return BOOLEAN_FALSE_STR;
    else
      return BOOLEAN_TRUE_STR;
  }

  /**
   * Write a double to a String.
   * 
   * @param realToWrite
   *          the Double to be written.
   * @return the string representation of the real.
   */
  private static String formatSingleREAL(Double realToWrite) {
    return Double.toString(realToWrite);
  }

  /**
   * Write a real to a String with a given format.
   * 
   * @param realToWrite
   *          the Double to be written.
   * @param formatCode
   *          the pattern as documented in java.text.DecimalFormat, null or empty for none
   * @return the string representation of the real.
   */
  private static String formatSingleREAL(Double realToWrite, String formatCode) {
    if (realToWrite.isNaN())
      return "NaN";
    if (formatCode == null || formatCode.isEmpty())
      return realToWrite.toString();
    // A DecimalFormat built from a pattern alone uses the JVM default locale's symbols, so the
    // decimal separator may come out as a comma. With "0.00", 3.14159 is written as "3.14". An
    // invalid pattern throws IllegalArgumentException.
    DecimalFormat myFormatter = new DecimalFormat(formatCode);
    return myFormatter.format(realToWrite);
  }

  /**
   * Write a complex to a String.
   * 
   * @param complexToWrite
   *          the complex value [re,im]
   * @return the string representation of that complex.
   */
  private static String formatSingleCOMPLEX(double[] complexToWrite) {
    if (complexToWrite.length == 1)
      return formatSingleREAL(complexToWrite[0]) + CPX_SEPARATOR_RE_IM_STR + "0.0";
    else
      return formatSingleREAL(complexToWrite[0]) + CPX_SEPARATOR_RE_IM_STR
          + formatSingleREAL(complexToWrite[1]);
  }

  /**
   * Write a complex to a String with a number format.
   * 
   * @param complexToWrite
   *          the complex value [re,im]
   * @param formatCode
   *          the pattern as documented in java.text.DecimalFormat, null for none.
   * @return the string representation of that complex.
   */
  private static String formatSingleCOMPLEX(double[] complexToWrite, String formatCode) {
    if (complexToWrite.length == 1)
      return formatSingleREAL(complexToWrite[0], formatCode) + CPX_SEPARATOR_RE_IM_STR
          + "0.0";
    else
      return formatSingleREAL(complexToWrite[0], formatCode) + CPX_SEPARATOR_RE_IM_STR
          + formatSingleREAL(complexToWrite[1], formatCode);
  }

  /**
   * Write a String with an optional format code.
   * 
   * @param stringToWrite
   *          the string value.
   * @param formatCode
   *          the optional format code. "HTML" encodes as HTML, "cfg" encodes multi-line strings as literal.
   * @return the transposed string.
   */
  private static String formatSingleSTRING(String stringToWrite, String formatCode) {
    if ((stringToWrite == null) || (stringToWrite.isEmpty()))
      return "";
    if ((formatCode != null) && formatCode.equalsIgnoreCase("HTML"))
      return ConvertText.encodeStringToHTML(stringToWrite, false);
    else {
      // "cfg" quotes only strings that contain a newline, escaping in the same order as
      // encodeStringLiteral. Single-line strings stay unquoted.
      if ((formatCode != null) && formatCode.equalsIgnoreCase("cfg")
          && stringToWrite.contains("\n"))
        return "\"" + stringToWrite.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n") + "\"";
      return stringToWrite;
    }
  }

  /**
   * Write a time given in days as "HH:mm:ss", with ".SSS" appended if there are milliseconds. Negative values give
   * "00:00:00".
   * 
   * @param timeDays
   *          the Double to be written.
   * @return a time string.
   */
  private static String formatSingleTIME(Double timeDays) {
    final String f = ":";
    // Negative day fractions are written as midnight rather than as a negative time.
    if (timeDays < 0D)
      return "00" + f + "00" + f + "00";
    // Floor to whole milliseconds. 0.5 days gives 43,200,000 ms, which is "12:00:00". A value with
    // a millisecond remainder, like 43,200,008 ms, gets ".008" appended. Hours are not wrapped at
    // 24.
    long milliSecs = (long) Math.floor(timeDays * SECONDS_PER_DAY * 1000D);
    long timeSecs = milliSecs / 1000;
    long hour = (timeSecs / 3600);
    long minute = (timeSecs - hour * 3600) / 60;
    long second = (timeSecs - hour * 3600 - minute * 60);
    long millis = milliSecs - timeSecs * 1000;
    String sHour = ConvertText.addLeading0s((int) hour, 2);
    String sMinute = ConvertText.addLeading0s((int) minute, 2);
    String sSecond = ConvertText.addLeading0s((int) second, 2);
    String sMillis = ConvertText.addLeading0s((int) millis, 3);
    if (millis == 0)
      return sHour + f + sMinute + f + sSecond;
    else
      return sHour + f + sMinute + f + sSecond + "." + sMillis;
  }

  /**
   * Write a time given in days like formatSingleTIME, using the format code as separator.
   *
   * @param timeDays
   *          the Double to be written.
   * @param formatCode
   *          the separator, ":" if null.
   * @return a time string.
   */
  private static String formatSingleTIME(Double timeDays, String formatCode) {
    final String f = ((null == formatCode)) ? ":" : formatCode;
    if (timeDays < 0D)
      return "00" + f + "00" + f + "00";
    // Same computation as formatSingleTIME, but the format code replaces ':' between the parts;
    // the milliseconds still follow a dot.
    long milliSecs = (long) Math.floor(timeDays * SECONDS_PER_DAY * 1000D);
    long timeSecs = milliSecs / 1000;
    long hour = (timeSecs / 3600);
    long minute = (timeSecs - hour * 3600) / 60;
    long second = (timeSecs - hour * 3600 - minute * 60);
    long millis = milliSecs - timeSecs * 1000;
    String sHour = ConvertText.addLeading0s((int) hour, 2);
    String sMinute = ConvertText.addLeading0s((int) minute, 2);
    String sSecond = ConvertText.addLeading0s((int) second, 2);
    String sMillis = ConvertText.addLeading0s((int) millis, 3);
    if (millis == 0)
      return sHour + f + sMinute + f + sSecond;
    else
      return sHour + f + sMinute + f + sSecond + "." + sMillis;
  }

  /**
   * Write the date in "yyyy-MM-dd" format.
   *
   * @param dateToWrite
   *          the Calendar to be written.
   * @return a date string.
   */
  private static String formatSingleDATE(Calendar dateToWrite) {
    int year = dateToWrite.get(Calendar.YEAR);
    int month = dateToWrite.get(Calendar.MONTH) + 1;
    int day = dateToWrite.get(Calendar.DAY_OF_MONTH);
    String sYear = ConvertText.addLeading0s(year, 4);
    String sMonth = ConvertText.addLeading0s(month, 2);
    String sDay = ConvertText.addLeading0s(day, 2);
    return sYear + "-" + sMonth + "-" + sDay;
  }

  /**
   * Write the date according to the format code: "$US" or null for "yyyy-MM-dd", "$USmedium", "$USshort", "$DE",
   * "$DEmedium", "$DEshort", or any SimpleDateFormat pattern.
   *
   * @param dateToWrite
   *          the Calendar to be written.
   * @param formatCode
   *          the format code.
   * @return a date string.
   */
  private static String formatSingleDATE(Calendar dateToWrite, String formatCode) {
    SimpleDateFormat f;
    // Examples for 4 Feb 2018: "$US" gives "2018-02-04", "$USshort" gives "18-2-4", "$DE" gives
    // "04.02.2018", "$DEshort" gives "4.2.18". Any other code is taken as a SimpleDateFormat
    // pattern.
    if ((formatCode == null) || formatCode.equalsIgnoreCase("$US"))
      f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    else if (formatCode.equalsIgnoreCase("$USmedium"))
      f = new SimpleDateFormat("yyyy-M-d", Locale.US);
    else if (formatCode.equalsIgnoreCase("$USshort"))
      f = new SimpleDateFormat("yy-M-d", Locale.US);
    else if (formatCode.equalsIgnoreCase("$DE"))
      f = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    else if (formatCode.equalsIgnoreCase("$DEmedium"))
      f = new SimpleDateFormat("d.M.yyyy", Locale.US);
    else if (formatCode.equalsIgnoreCase("$DEshort"))
      f = new SimpleDateFormat("d.M.yy", Locale.US);
    else
      f = new SimpleDateFormat(formatCode, Locale.US);
    // SimpleDateFormat formats in its own time zone, which is the JVM default and not the
    // Calendar's zone. Locale.US only fixes month and day names.
    return f.format(dateToWrite.getTime());
  }

  /**
   * Write the date time in "yyyy-MM-dd HH:mm:ss" format.
   * 
   * @param dateTimeToWrite
   *          the Calendar to be written.
   * @return a date time string.
   */
  private static String formatSingleDATE_TIME(Calendar dateTimeToWrite) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return f.format(dateTimeToWrite.getTime());
  }

  /**
   * Write the date time with a SimpleDateFormat pattern. A null format code leads to the plain "yyyy-MM-dd HH:mm:ss"
   * format.
   *
   * @param dateTimeToWrite
   *          the Calendar to be written.
   * @param formatCode
   *          the pattern for java.text.SimpleDateFormat
   * @return a date time string.
   */
  private static String formatSingleDATE_TIME(Calendar dateTimeToWrite,
      String formatCode) {
    if (formatCode == null)
      return formatSingleDATE_TIME(dateTimeToWrite);
    SimpleDateFormat f = new SimpleDateFormat(formatCode, Locale.US);
    return f.format(dateTimeToWrite.getTime());
  }

  /**
   * Write the partial date string in the format given by the format code, using "?" for unknown parts. A null format
   * code leads to the plain "yyyy-MM-dd" format. Strings with less than three parts are returned unchanged.
   * 
   * @param stringToWrite
   *          the partial date string in yyyy-MM-dd format.
   * @param formatCode
   *          the format code.
   * @return a date string.
   */
  private static String formatSingleDATE_PARTIAL(String stringToWrite,
      String formatCode) {
    String[] ymd = stringToWrite.split("-");
    if (ymd.length < 3)
      return stringToWrite;
    int y = (int) UFormatter.toInteger(ymd[0]);
    int m = (int) UFormatter.toInteger(ymd[1]);
    int d = (int) UFormatter.toInteger(ymd[2]);
    // Parts that are not integers, such as "??", are written as question marks in the target
    // layout. "2018-??-04" with "$DE" gives "04.??.2018".
    boolean yi = !UFormatter.isInteger(ymd[0]);
    boolean mi = !UFormatter.isInteger(ymd[1]);
    boolean di = !UFormatter.isInteger(ymd[2]);
    if ((formatCode == null) || formatCode.equalsIgnoreCase("$US")) {
      String ys = yi ? "????" : ConvertText.addLeading0s(y, 4);
      String ms = mi ? "??" : ConvertText.addLeading0s(m, 2);
      String ds = di ? "??" : ConvertText.addLeading0s(d, 2);
      return ys + "-" + ms + "-" + ds;
    } else if (formatCode.equalsIgnoreCase("$USmedium")) {
      String ys = yi ? "????" : ConvertText.addLeading0s(y, 4);
      String ms = mi ? "?" : ConvertText.addLeading0s(m, 1);
      String ds = di ? "?" : ConvertText.addLeading0s(d, 1);
      return ys + "-" + ms + "-" + ds;
    } else if (formatCode.equalsIgnoreCase("$USshort")) {
      String ys = yi ? "??" : ConvertText.addLeading0s(y, 1);
      String ms = mi ? "?" : ConvertText.addLeading0s(m, 1);
      String ds = di ? "?" : ConvertText.addLeading0s(d, 1);
      return ys + "-" + ms + "-" + ds;
    } else if (formatCode.equalsIgnoreCase("$DE")) {
      String ys = yi ? "????" : ConvertText.addLeading0s(y, 4);
      String ms = mi ? "??" : ConvertText.addLeading0s(m, 2);
      String ds = di ? "??" : ConvertText.addLeading0s(d, 2);
      return ds + "." + ms + "." + ys;
    } else if (formatCode.equalsIgnoreCase("$DEmedium")) {
      String ys = yi ? "????" : ConvertText.addLeading0s(y, 4);
      String ms = mi ? "?" : ConvertText.addLeading0s(m, 1);
      String ds = di ? "?" : ConvertText.addLeading0s(d, 1);
      return ds + "." + ms + "." + ys;
    } else if (formatCode.equalsIgnoreCase("$DEshort")) {
      String ys = yi ? "??" : ConvertText.addLeading0s(y, 1);
      String ms = mi ? "?" : ConvertText.addLeading0s(m, 1);
      String ds = di ? "?" : ConvertText.addLeading0s(d, 1);
      return ds + "." + ms + "." + ys;
    } else {
      String ys = yi ? "????" : ConvertText.addLeading0s(y, 4);
      String ms = mi ? "??" : ConvertText.addLeading0s(m, 2);
      String ds = di ? "??" : ConvertText.addLeading0s(d, 2);
      return ys + "-" + ms + "-" + ds;
    }
  }

  /**
   * Encode a blobId to a 5 digit number as string.
   * 
   * @param blobIdToWrite
   *          the blob id
   * @return the string representation
   */
  private static String formatSingleBLOB_ID(Long blobIdToWrite) {
    // The id is narrowed to int before padding to 5 digits, so 42 becomes "00042".
    return ConvertText.addLeading0s(blobIdToWrite.intValue(), 5);
  }

  /**
   * Encode an enum element to its enumId
   * 
   * @param enumIdToWrite
   *          the enum, if any, well initialized
   * @return the string representation
   */
  private static String formatSingleENUM(String enumIdToWrite) {
    return ItemFactory.getInstance().getElement(enumIdToWrite).getEnumId();
  }
  
  /**
   * Encode an item to a string in its config notation.
   * 
   * @param itemToWrite
   *          the item, may be null
   * @return the string representation, "null" for a null item
   */
  private static String formatSingleITEM(CfgItem itemToWrite) {
    return (itemToWrite == null) ? "null" : itemToWrite.getCfg().toString();
  }

  /**
   * Find the insert position of a value in a sorted vector by bisection. For strings, the lexical lowercase
   * representations are used in addition.
   * 
   * @param toInsert
   *          element to be inserted
   * @param toInsertLex
   *          lexical lower case representation of the element if it is a string.
   * @param dt
   *          the data type of the element
   * @param vo
   *          sorted vector to insert the element into
   * @param vl
   *          vector of lexical lower case representations of the elements of vo
   * @return the position where the element shall be inserted.
   */
  private static int insertAt(Object toInsert, String toInsertLex, DataType dt,
      Vector<Object> vo, Vector<String> vl) {
    int size = vo.size();
    int trueBound = -1;
    int falseBound = size;
    while (Math.abs(falseBound - trueBound) > 1) {
      // Invariant: every position up to trueBound compares true against the new element, and every
      // position from falseBound on compares false. The loop ends when the bounds are adjacent,
      // and trueBound + 1 is the first false position. An empty vector gives 0.
      int tryBound = (falseBound + trueBound) / 2;
      if (dt.dbt() == DataType.STRING) {
        if (UCompare.compareStrings((String) vo.elementAt(tryBound),
            vl.elementAt(tryBound), 3, (String) toInsert, toInsertLex))
          trueBound = tryBound;
        else
          falseBound = tryBound;
      } else
      if (UCompare.compare(vo.elementAt(tryBound), 3, toInsert, dt))
        trueBound = tryBound;
      else
        falseBound = tryBound;
    }
    return trueBound + 1;
  }

  /**
   * Sort a vector value in ascending order and set the sorted vector into the doublet. Single values are left
   * unchanged, objects with history are not sorted.
   * 
   * @param toSort
   *          vector to be sorted
   */
  @SuppressWarnings("unchecked")
  public static void sort(TypeDoublet toSort) {
    if (toSort.isSingle())
      return;
    // A value with history is left unsorted, with a console message instead of an exception.
    if (toSort.hasHistory()) {
      System.out.println(
          "$Error: " + "cannot sort an object with history.");
      return;
    }
    Vector<Object> vo = new Vector<>();
    Vector<String> vl = new Vector<>();
    Vector<Object> s = (Vector<Object>) toSort.o();
    DataType dt = toSort.t().dbt();
    for (Object o : s) {
      // vl holds the lowercase lexical keys at the same indices as vo, so both are inserted at the
      // same position. For non-string types the keys are null and never read.
      String oLex = ((dt.dbt() == DataType.STRING)) ? toLexical((String) o).toLowerCase()
          : null;
      int vectorPosition = insertAt(o, oLex, dt, vo, vl);
      vo.insertElementAt(o, vectorPosition);
      vl.insertElementAt(oLex, vectorPosition);
    }
    // The sorted elements go into a new vector that replaces the doublet's value. The old vector
    // is not reordered.
    toSort.o(vo);
  }

  /**
   * Combine two values into a non-negative hash, using a fixed XOR mask and a custom CRC32.
   * 
   * @param hideout
   *          first value
   * @param to_hide
   *          second value
   * @return the non-negative hash code
   */
  public static int hide(int hideout, int to_hide) {
    // XOR is symmetric, so hide(a, b) equals hide(b, a). Any two equal arguments cancel out, so
    // they always give the same result whatever their value.
    long hidden = hideout ^ to_hide ^ 0x5AB4C3E2;
    hidden = crc32custom(hidden, false);
    // Clearing bit 31 makes the int non-negative.
    int hashCode = (int) (hidden & 0x7FFFFFFFL);
    return hashCode;
  }

  private static long crc32custom(long data, boolean test_mode) {
    long crc32bitmask = 0x04c11db7;
    long bitstream = data;
    long crc32result = 0;
    for (int i = 0; i < 32; i++) {
      long firstCrcBit = ((crc32result >> 31) & 1);
      if (test_mode) {
        System.out.print(firstCrcBit + ", " + (bitstream % 2) + ": ");
      }
      // The 32 input bits are fed least significant bit first (remainder by 2, then halving).
      // Whenever the top bit of the register differs from the input bit, the register is shifted
      // and XORed with the polynomial. The register starts at zero and gets no final XOR.
      if (firstCrcBit != (bitstream % 2)) {
        crc32result = crc32result << 1 ^ crc32bitmask;
        // Masking after every shift keeps the register within 32 bits, since a long would
        // otherwise keep the shifted-out bits.
        crc32result &= 0xFFFFFFFFL;
        if (test_mode) {
          System.out.println(String.format("xor %08x", crc32result));
        }
      } else {
        crc32result <<= 1;
        crc32result &= 0xFFFFFFFFL;
        if (test_mode) {
          System.out.println(String.format("%08x", crc32result));
        }
      }
      bitstream /= 2;
    }
    return crc32result;
  }

}
