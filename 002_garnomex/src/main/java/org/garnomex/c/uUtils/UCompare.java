package org.garnomex.c.uUtils;

import java.util.Calendar;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

public abstract class UCompare {

  public static final int EQ = 0;
  public static final int EW = 1;
  public static final int GT = 2;
  public static final int LT = 3;
  public static final int CT = 4;
  public static final int BW = 5;
  public static final int MAX_COND = 5;

  /** Compare two strings using their lexical forms. If a lexical form is missing or both lexical
   * forms are equal (ignoring case), the original strings are compared instead.
   * 
   * @param str1 string 1
   * @param str2 string 2
   * @param lex1 lexical form of string 1
   * @param lex2 lexical form of string 2
   * @return true if the first string is lower than the second.
   */
  private static boolean strAlowerB(String str1, String str2, String lex1, String lex2) {
    if (lex1 == null) return strAlowerB(str1, str2);
    if (lex2 == null) return strAlowerB(str1, str2);
    // Two empty lexical forms are treated as neither lower, so EQ holds for them whatever the
    // original strings are.
    if ((lex1.isEmpty()) && (lex2.isEmpty())) return false;
    if (lex1.equalsIgnoreCase(lex2)) return strAlowerB(str1, str2);
    return strAlowerB(lex1, lex2);
  }

  /** Compare two strings character by character. A null string is lower than any other, a prefix
   * is lower than the longer string.
   * 
   * @param str1 string 1
   * @param str2 string 2
   * @return true if the first string is lower than the second.
   */
  public static boolean strAlowerB(String str1, String str2) {
    if (str1 == null) return true;
    if (str2 == null) return false;
    int i = 0;
    for (char c : str1.toCharArray()){
      if (i>=str2.length()) return false;
      if (c > str2.charAt(i)) return false; // a > b
      if (c < str2.charAt(i)) return true; // a < b
      i++;
    }
    // Here str1 is a prefix of str2, so it is lower only if str2 is longer: "ab" < "abc" is true,
    // "ab" < "ab" is false.
    return str2.length() > str1.length();
  }


  private static boolean strAewB(String str1, String str2) {
    return strAewB(str1, str2, "*");
  }

  /** Match a string against a pattern. The wildcard within the pattern stands for any sequence of
   * characters. Without wildcard the strings must be identical.
   * 
   * @param str1 string to match
   * @param str2 pattern
   * @param wildcard the wildcard string
   * @return true if the string matches the pattern.
   */
  private static boolean strAewB(String str1, String str2, String wildcard) {
    // Without a wildcard, a match at index 0 with equal length means the strings are identical,
    // e.g. "ab" matches "ab" but not "abc".
    if (!str2.contains(wildcard)) return ((str2.indexOf(str1) == 0) & (str2.length() == str1.length()));
    if (str2.equalsIgnoreCase(wildcard)) return true;
    String[] elements;
    try {
      elements = str2.split(wildcard);
    }
    catch (PatternSyntaxException pse) {
      // String.split takes a regular expression, and a lone "*" is not a valid one, so the default
      // wildcard always lands here and is retried escaped; if that also fails, no elements remain
      // and the match stays false.
      String escapedWildcard = "\\" + wildcard;
      try {
        elements = str2.split(escapedWildcard);
      }
      catch (PatternSyntaxException pse2) {
        // give up
        elements = new String[0];
      }
    }

    // A leading or trailing wildcard lifts the anchoring of the first or last element to the start
    // or end of the string.
    boolean sww = str2.startsWith(wildcard);
    boolean eww = str2.endsWith(wildcard);

    boolean found = false; // start with false.
    boolean first = true;

    // ie counts empty elements too: a leading wildcard makes split yield a leading "", and
    // trailing empty strings are dropped, so "*ab*cd" gives ["", "ab", "cd"] and "cd" is still at
    // elements.length - 1.
    int ie = 0; // for check of first and last element.

    for (String e : elements) {
      if (!e.isEmpty()) {
        int pe = str1.indexOf(e); // search for the element.
        if (first) {
          first = false;
          if (sww)
            found = (pe >= 0);
          else
            found = pe == 0; // the string must start exactly with the
          // first substring.
        } // (first)
        // A pattern with a single non-empty element is both first and last, so the start and end
        // anchoring both apply to it.
        if (ie == elements.length - 1) {
          if (eww)
            found &= pe >= 0; // must be found, but not
          // necessarily after the previous one.
          else
            found &= str1.endsWith(e);
        }
        else if (ie != 0) {
          found &= pe >= 0;
        }

      } // (!e.isEmpty()
      ie++;
    } // elements loop
    return found;
  }

  /** Resolve the printable character for the int constants
   * 
   * @param o the condition character
   * @return the integer constant for the given character, -1 if unknown.
   */
  public static int charToConditionInt(char o) {
    // Maps the printable condition characters to the constants; any other character gives -1.
    switch (o) {
      case '=':
        return UCompare.EQ;
      case '#':
        return UCompare.EW;
      case '>':
        return UCompare.GT;
      case '<':
        return UCompare.LT;
      case '&':
        return UCompare.BW;
      case '|':
        return UCompare.CT;
    }
    return -1;
  }

  // ========================================================================================================================
  // Vergleichsoperationen
  // ========================================================================================================================

  /**
   * Vergleicht zwei nicht vektorwertige Objekte mit gegebenem Vergleichsbefehl.
   * 
   * @param obj1 erstes Objekt
   * @param dt1 Typ des ersten Objekts
   * @param cond Bedingung cond als UCompare-Wert
   * @param obj2 zweites Objekt
   * @param dt2 Typ des zweiten Objekts
   * @return true wenn wahr, false if falsch.
   */
  public static boolean compareSingle(Object obj1, DataType dt1, int cond, Object obj2, DataType dt2) {
    // Condition codes outside EQ..BW, including the -1 from charToConditionInt, never match.
    if (cond < EQ | cond > BW) return false;
    if (obj1 == null || obj2 == null) return compareWithNullObjects(obj1, cond, obj2);
    DataType.Dst dst2 = dt2.dst();
    switch (dt1.dst()) {
      case LONG:
        if (dst2 == DataType.Dst.LONG) return compareIntegers((Long) obj1, cond, (Long) obj2);
        if (dst2 == DataType.Dst.DOUBLE) return compareReals(((Long) obj1).longValue(), cond,
            ((Double) obj2).doubleValue());
        break;
      case DOUBLE:
        if (dst2 == DataType.Dst.LONG) return compareReals(((Double) obj1).doubleValue(), cond,
            ((Long) obj2).longValue());
        if (dst2 == DataType.Dst.DOUBLE) return compareReals(((Double) obj1).doubleValue(), cond,
            ((Double) obj2).doubleValue());
        break;
      case COMPLEX:
        // A complex value is a double[] pair; it equals or orders against a real number only if
        // its second component is 0.0.
        double[] cpx1 = (double[]) obj1;
        if (dst2 == DataType.Dst.LONG) {
          return (cpx1[1] == 0.0d) && compareReals(cpx1[0], cond, ((Long) obj2).longValue());
        }
        if (dst2 == DataType.Dst.DOUBLE) {
          return (cpx1[1] == 0.0d) && compareReals(cpx1[0], cond, ((Double) obj2).doubleValue());
        }
        double[] cpx2 = (double[]) obj2;
        // Both components must meet the condition, so GT needs both parts greater.
        return (compareReals(cpx1[0], cond, cpx2[0])) && (compareReals(cpx1[1], cond, cpx2[1]));
      case CALENDAR:
        if (dst2 == DataType.Dst.CALENDAR) return compareDates((Calendar) obj1, cond, (Calendar) obj2);
        // The calendar is formatted as a date string so it can be compared part by part with the
        // partial date.
        if (dt2 == DataType.DATE_PARTIAL)
          return comparePartialDates(UFormatter.format(obj1, DataType.DATE), cond, (String) obj2);
        break;
      case STRING:
        if (dt1 == DataType.DATE_PARTIAL && dt2 == DataType.DATE_PARTIAL)
          return comparePartialDates((String) obj1, cond, (String) obj2);
        if (dt1 == DataType.DATE_PARTIAL && dt2 == DataType.DATE)
          return comparePartialDates((String) obj1, cond, UFormatter.format(obj2, DataType.DATE));
        String str1 = (String) obj1;
        // A non-string second operand is formatted with its own type before the string comparison.
        String str2 = (dt2 == DataType.STRING) ? (String) obj2 : UFormatter.format(obj2, dt2);
        return compareStrings(str1, UFormatter.toLexical(str1), cond, str2, UFormatter.toLexical(str2));
      case ITEM:
        // Item and undefined values never satisfy any condition.
        return false;
      case UNDEFINED:
        return false;
    }
    return false;
  }

  /**
   * Vergleicht zwei Objekte, von denen eines oder beide vektorwertig sein können, mit gegebenem
   * Vergleichsbefehl.
   * 
   * @param o1 erstes Objekt / Vektor
   * @param dt1 Typ des ersten Objekts
   * @param cond Bedingung cond als UCompare-Wert
   * @param o2 zweites Objekt / Vektor
   * @param dt2 Typ des zweiten Objekts, entweder der gleiche Vektor-Typ wie das erste Objekt, oder ein
   *          einzelnes Objekt, wenn das erste Objekt ein Vektor dieses Objekts ist.
   * @return true wenn wahr, false wenn falsch.
   */
  public static boolean compare(Object o1, DataType dt1, int cond, Object o2, DataType dt2) {
    if (dt1.isVector()) { // der erste ist ein Vektor
      if (dt2.isVector()) { // beide sind Vektoren
        // Two vectors are comparable only if they have the same vector type.
        return (dt1 == dt2) && compareVectors((Vector<?>) o1, cond, (Vector<?>) o2, dt2);
      }
      else if (dt1.dbt() != dt2) return false;
      // A single value is wrapped as a one-element vector of the same base type, e.g. CT then
      // tests whether the vector holds that value.
      Vector<Object> v2 = new Vector<Object>();
      v2.add(o2);
      return compareVectors((Vector<?>) o1, cond, v2, dt1);
    }
    // der erste ist kein Vektor
    if (dt2.isVector()) {// der erste ist kein Vektor, der zweite ist einer
      if (dt2.dbt() != dt1) return false;
      Vector<Object> v1 = new Vector<Object>();
      v1.add(o1);
      return compareVectors(v1, cond, (Vector<?>) o2, dt2);
    }
    else { // beide sind keine Vektoren
      return compareSingle(o1, dt1, cond, o2, dt2);
    }
  }

  /**
   * Vergleicht zwei Objekte für diverse Vergleichsoperationen, entsprechend compare(obj1, dt1, cond,
   * obj2, dt2)
   * 
   * @param td1 Das erste Objekt und seine Typisierung
   * @param cond Bedingung cond als UCompare-Wert
   * @param td2 Das zweite Objekt und seine Typisierung
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  public static boolean compare(TypeDoublet td1, int cond, TypeDoublet td2) {
    return compare(td1.o(), td1.t(), cond, td2.o(), td2.t());
  }

  /**
   * Vergleicht zwei Objekte desselben Datentyps dt mit gegebenem Vergleichsbefehl.
   * 
   * @param obj1 das erste Objekt
   * @param cond Bedingung cond als UCompare-Wert
   * @param obj2 das zweite Objekt
   * @param dt der Datentyp, den beide Objekte repräsentieren
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  public static boolean compare(Object obj1, int cond, Object obj2, DataType dt) {
    return compare(obj1, dt, cond, obj2, dt);
  }

  // ========================================================================================================================
  // Vergleichsoperationen, die einfach nur die Java-Schnittstelle nutzen
  // ========================================================================================================================

  /** Compare two strings according to the condition. For contains and ends-with conditions the
   * compare value '*' matches all strings and an empty compare value matches none.
   * 
   * @param value1 the stored value
   * @param lex1 the lexical form of the stored value
   * @param cond the condition
   * @param value2 the compare value
   * @param lex2 the lexical form of the compare value
   * @return true if the values conform to the condition
   */
  public static boolean compareStrings(String value1, String lex1, int cond, String value2, String lex2) {
    // EQ means neither string is lower than the other, so lexical forms that are equal ignoring
    // case fall back to comparing the original strings.
    if (cond == EQ) return !strAlowerB(value2, value1, lex2, lex1) && !strAlowerB(value1, value2, lex1, lex2);
    if (cond == LT) return strAlowerB(value1, value2, lex1, lex2);
    if (cond == GT) return strAlowerB(value2, value1, lex2, lex1);
    if (cond == CT) {
      // An empty compare value is contained in nothing, "*" in everything.
      if (value2.isEmpty()) return false;
      if (value2.equalsIgnoreCase("*")) return true;
      int iStr2 = value1.indexOf(value2);
      return iStr2 >= 0;
    }
    // BW is a plain, case-sensitive prefix test without wildcards.
    if (cond == BW) return value1.startsWith(value2);
    // The '#' condition is a wildcard pattern match of the whole string, not a plain suffix test;
    // "*" matches everything and an empty pattern matches nothing.
    return (cond == EW) && ((value2.equalsIgnoreCase("*")) || ((!value2.isEmpty()) && strAewB(value1, value2)));
  }

  /**
   * @param int1 erstes Integer-Objekt
   * @param cond Bedingung cond als UCompare-Wert
   * @param int2 zweites Integer-Objekt
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  private static boolean compareIntegers(Long int1, int cond, Long int2) {
    // longValue is needed because == on two Long objects compares references; > and < unbox
    // automatically.
    if (cond == EQ) return int1.longValue() == int2.longValue();
    if (cond == GT) return int1 > int2;
    if (cond == LT) return int1 < int2;
    return false;
  }

  /**
   * @param real1 erste double-Zahl
   * @param cond Bedingung cond als UCompare-Wert
   * @param real2 zweite double-Zahl
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  private static boolean compareReals(double real1, int cond, double real2) {
    if (cond == EQ) return real1 == real2;
    if (cond == GT) return real1 > real2;
    if (cond == LT) return real1 < real2;
    return false;
  }

  /**
   * @param date1 erste Zeitobjekt
   * @param cond Bedingung cond als UCompare-Wert
   * @param date2 zweites Zeitobjekt
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  private static boolean compareDates(Calendar date1, int cond, Calendar date2) {
    // EQ compares calendar fields down to the second, so milliseconds are ignored, while GT and LT
    // compare the full instants via compareTo.
    if (cond == EQ) {
      int year1 = date1.get(Calendar.YEAR);
      int month1 = date1.get(Calendar.MONTH);
      int day1 = date1.get(Calendar.DAY_OF_MONTH);
      int hour1 = date1.get(Calendar.HOUR_OF_DAY);
      int minute1 = date1.get(Calendar.MINUTE);
      int second1 = date1.get(Calendar.SECOND);
      int year2 = date2.get(Calendar.YEAR);
      int month2 = date2.get(Calendar.MONTH);
      int day2 = date2.get(Calendar.DAY_OF_MONTH);
      int hour2 = date2.get(Calendar.HOUR_OF_DAY);
      int minute2 = date2.get(Calendar.MINUTE);
      int second2 = date2.get(Calendar.SECOND);
      return ((year1 == year2) && (month1 == month2) && (day1 == day2) && (hour1 == hour2) && (minute1 == minute2) && (second1 == second2));
    }
    if (cond == GT) return date1.compareTo(date2) > 0;
    if (cond == LT) return date1.compareTo(date2) < 0;
    return false;
  }

  /**
   * @param str1 erstes Teildatum (Jahr-Monat-Tag)
   * @param cond Bedingung cond als UCompare-Wert
   * @param str2 zweites Teildatum (Jahr-Monat-Tag)
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  private static boolean comparePartialDates(String str1, int cond, String str2) {
    // null objects are compared by their null state only
    if ((str1 == null) || (str2 == null)) return compareWithNullObjects(str1, cond, str2);

    // null objects in the string are allowed
    String[] ymds1 = str1.split("-");
    // An empty part inside the string survives the split, e.g. "-5-1" gives ["", "5", "1"], but
    // empty trailing parts are dropped and leave fewer than three parts.
    String[] ymds2 = str2.split("-");

    // len != 3 indicates a malformed date
    if ((ymds1.length != 3) || (ymds2.length != 3)) {
      // A malformed date is handled like null, so a well-formed date is greater than a malformed
      // one.
      String ob1 = (ymds1.length != 3) ? null : "ok";
      String ob2 = (ymds2.length != 3) ? null : "ok";
      return compareWithNullObjects(ob1, cond, ob2);
    }

    // both dates have three parts
    int ymd1[] = new int[3];
    int ymd2[] = new int[3];
    for (int i = 0; i < 3; i++) {
      try {
        ymd1[i] = Integer.parseInt(ymds1[i]);
      }
      catch (NumberFormatException nfe) {
        // An unparsable part becomes Integer.MIN_VALUE, which sorts below any parsed part and
        // equals another unparsable part under EQ.
        ymd1[i] = Integer.MIN_VALUE;
      }

      try {
        ymd2[i] = Integer.parseInt(ymds2[i]);
      }
      catch (NumberFormatException nfe) {
        ymd2[i] = Integer.MIN_VALUE;
      }
    }
    if (cond == EQ) return (ymd1[0] == ymd2[0]) & (ymd1[1] == ymd2[1]) & (ymd1[2] == ymd2[2]);
    if ((cond == GT) | (cond == LT)) {
      // Parts are compared year, month, day; the first differing part decides, and two unknown
      // parts at the same position end with false for both GT and LT.
      if ((ymd1[0] == Integer.MIN_VALUE) & (ymd2[0] == Integer.MIN_VALUE)) return false;
      if ((ymd1[0] == Integer.MIN_VALUE) & (ymd2[0] != Integer.MIN_VALUE)) return (cond == LT);
      if (ymd2[0] == Integer.MIN_VALUE) return (cond == GT);
      if (ymd1[0] > ymd2[0]) return (cond == GT);
      if (ymd1[0] < ymd2[0]) return (cond == LT);

      if ((ymd1[1] == Integer.MIN_VALUE) & (ymd2[1] == Integer.MIN_VALUE)) return false;
      if ((ymd1[1] == Integer.MIN_VALUE) & (ymd2[1] != Integer.MIN_VALUE)) return (cond == LT);
      if (ymd2[1] == Integer.MIN_VALUE) return (cond == GT);
      if (ymd1[1] > ymd2[1]) return (cond == GT);
      if (ymd1[1] < ymd2[1]) return (cond == LT);

      if ((ymd1[2] == Integer.MIN_VALUE) & (ymd2[2] == Integer.MIN_VALUE)) return false;
      if ((ymd1[2] == Integer.MIN_VALUE) & (ymd2[2] != Integer.MIN_VALUE)) return (cond == LT);
      if (ymd2[2] == Integer.MIN_VALUE) return (cond == GT);
      if (ymd1[2] > ymd2[2]) return (cond == GT);
      if (ymd1[2] < ymd2[2]) return (cond == LT);

      return false;
    }
    return false;
  }

  /**
   * Vergleich, wenn mindestens eines der Objekte null ist. null ist kleiner als jedes andere Objekt.
   * 
   * @param int1 erstes Objekt
   * @param cond Bedingung cond als UCompare-Wert
   * @param int2 zweites Objekt
   * @return true bei erfolgreicher Bedingung, false wenn nicht erfüllt
   */
  private static boolean compareWithNullObjects(Object int1, int cond, Object int2) {
    // null is lower than any object; two nulls satisfy none of EQ, GT or LT.
    boolean v1isNull = int1 == null;
    if (v1isNull) {
      return (int2 != null) && (cond == LT);
    }
    else {
      return (int2 == null) && (cond == GT);
    }
  }

  /**
   * Check, whether a vector contains the compare vector, beginning from a defined start index.
   * 
   * @param v1 the container vector.
   * @param v2 the vector to compare.
   * @param dbt the base type
   * @param start the start index in the contained vector
   * @return true if so.
   */
  private static boolean v1ContainsV2(Vector v1, Vector v2, DataType dbt, int start) {
    if (v1 == null) return false;
    if (v2 == null) return false;
    int len = v2.size();
    // v2 must fit into v1 from start on; every element must then be EQ to its counterpart.
    if (v1.size() - start < len) return false;
    boolean ret = true;
    for (int i = 0; i < len; i++) {
      if (!compareSingle(v1.elementAt(i + start), dbt, EQ, v2.elementAt(i), dbt)) {
        ret = false;
      }
    }
    return ret;
  }

  /** Compare to vectors according to the condition. empty vectors are defined to be < than everything else.
   * 
   * @param v1 vector with one or more elements
   * @param cond the condition
   * @param v2 vector with one or more elements
   * @param dt the vector data type
   * @return true if the vectors conform to the condition
   */
  private static boolean compareVectors(Vector v1, int cond, Vector v2, DataType dt) {
    DataType dbt = dt.dbt();
    /* A null vector is less than any other, a vector which equals the start of a longer one is less than that. */
    if ((cond == LT) | (cond == GT)) {
      if ((v1 == null) || (v2 == null)) return compareWithNullObjects(v1, cond, v2);
      // Lexicographic order: the first unequal element pair decides.
      for (int i = 0; ((i < v1.size()) & (i < v2.size())); i++) {
        if (!compareSingle(v1.elementAt(i), dbt, EQ, v2.elementAt(i), dbt)) {
          boolean lower = compareSingle(v1.elementAt(i), dbt, LT, v2.elementAt(i), dbt);
          return lower ? (cond == LT) : (cond == GT);
        }
      }
      // With an equal common part, the shorter vector is the lower one.
      if (v1.size() < v2.size()) return (cond == LT);
      else if (v1.size() > v2.size()) return (cond == GT);
      else return false;
    }
    if (cond == BW) { // does v1 begin with v2?
      return !((v1 == null) | (v2 == null)) && v1ContainsV2(v1, v2, dbt, 0);
    }
    if (cond == CT) { // is v2 contained in v1?
      if ((v1 == null) | (v2 == null)) return false;
      // An empty vector contains nothing and is contained in nothing.
      if ((v1.size() == 0) | (v2.size() == 0)) return false;
      boolean ret = false;
      for (int i = 0; i < v1.size(); i++) {
        // Only positions where the first element of v2 matches are tried as start positions.
        if (compareSingle(v1.elementAt(i), dbt, EQ, v2.firstElement(), dbt)) {
          ret |= v1ContainsV2(v1, v2, dbt, i);
        }
      }
      return ret;
    }
    if (cond == EQ) {
      if ((v1 == null) || (v2 == null)) return compareWithNullObjects(v1, cond, v2);
      // Equal size plus element-wise EQ from index 0.
      return ((v1.size() == v2.size()) && (v1ContainsV2(v1, v2, dbt, 0)));
    }
    return false;
  }

}
