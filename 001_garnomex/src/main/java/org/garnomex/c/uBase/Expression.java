package org.garnomex.c.uBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;

/**
 * This class represents an expression. Elements of any expression are Literals,
 * References to cells in a linked Index, or references to variables. The
 * expression is provided as a String, but is immediately transformed to an
 * internal representation. Expressions can be used both as filters (
 * <code>getDataType() == DataType.BOOLEAN</code>) or as values.
 */
class Expression implements CfgItem, CfgItem.WithNativeSet {

	private enum P implements CfgHandle.CfgNativeParameter {
		dataType("dataType=$[DataType.enum:0,DataType.undefined]"), //
		allLiterals("allLiterals=$[DataType.string:0,]"), //
		allVariables("allVariables=$[DataType.string:0,]"),
		allLocations("allLocations=$[DataType.string:0,]"),
		aexprnList("aexprnList=$[DataType.string:0,]");
		final String definition;

		@Override
		public String getDefinition() {
			return definition;
		}

		private P(final String definition) {
			this.definition = definition;
		}

		@Override
		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			// The native handles are indexed by ordinal, so nc must be filled in the same order as
			// P.values(), as buildNativeSet does.
			return nativeCinfiguration[this.ordinal()];
		}

	}

	private final CfgHandle cfg;
	private final CfgHandle nc[];
	private Table parentTable;
	private VarHandler varHandler;
	private Vector<TypeQuad> literalsSet;
	private Vector<TypeQuad> varSet;
	private Vector<TypeQuad> refSet;
	private boolean[] columnsUsed;
	private AtomicExprn[] aExprn;

	/**
	 * The format code given after the expression as :"...".
	 */
	private String formatCode;
	private DataType dataType = DataType.UNDEFINED;
	private int firstAe = 0;
	private int noOfAe = 0;

	private boolean isLocation = false;
	private boolean isVariable = false;
	private boolean hasFormat = false;
	/**
	 * HTML representation of the expression source code, with syntax highlighting.
	 */
	private String compiledHTML = "";
	/**
	 * semantic validity of the expression. Works only after compileExpression has
	 * been called.
	 */
	private boolean isValid = false;

	// #C#
	Expression(CfgHandle cfg) {
		this.cfg = cfg;
		nc = new CfgHandle[P.values().length];
	}

	private static final char LITERAL_CHAR = 'L', VARIABLE_CHAR = 'V', REFERENCE_CHAR = 'R';
	private static final int MAX_STRING_MULTIPLICATION = 256;

	// #C#
	private static boolean isOperand(char chkChar) {
		return (chkChar == '+' || chkChar == '-' || chkChar == '*' || chkChar == '/' || chkChar == '%'
				|| chkChar == '^' || chkChar == '&' || chkChar == '|' || chkChar == '#' || chkChar == '<'
				|| chkChar == '>' || chkChar == '=');
	}

	/**
	 * Rank of an operand used in the comparison to determine the application order
	 * of functions.
	 * 
	 * @param op the operand
	 * @return the rank
	 */
	private static int rankO(char op) {
		// Higher rank binds tighter: ^ 5, * / % 4, + - 3, & 2, | # 1, comparisons 0. Equal ranks
		// are evaluated left to right, so 2^3^2 gives (2^3)^2 = 64.
		if (op == '^') {
			return 5;
		} else if (op == '*' || op == '%' || op == '/') {
			return 4;
		} else if (op == '+' || op == '-') {
			return 3;
		} else if (op == '&') {
			return 2;
		} else if (op == '|' || op == '#') {
			return 1;
		} else if (op == '<' || op == '>' || op == '=') {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Determined whether the first operand is to be applied before the second one.
	 * 
	 * @param opA operand A
	 * @param opB operand B
	 * @return A is higher ranked than B.
	 */
	// #C#
	private static boolean operandAhigherThanB(char opA, char opB) {
		// The test is strict, so an operator of equal rank never takes precedence; this gives
		// left-to-right order.
		return (rankO(opA) > rankO(opB));
	}

	/**
	 * String op
	 * 
	 * @param IDofFcToApply
	 * @param fcNegative
	 * @param arg
	 */
	private static void applyFcString(DataFunction IDofFcToApply, boolean fcNegative, TypeDoublet arg) {
		// A null string is handled as "" and set back to null at the end, except by ISNULL, which
		// always yields 1 or 0. A failed INT parse gives 0, and a failed REAL parse gives NaN.
		boolean argNull = (arg.o() == null);
		String argS = argNull ? "" : (String) arg.o();
		switch (IDofFcToApply) {
		case LEN:
			arg.t(DataType.INT);
			if (fcNegative) {
				arg.o(Long.valueOf(-(long) (argS.length())));
			} else {
				arg.o(Long.valueOf(argS.length()));
			}
			break;
		case INT:
			arg.t(DataType.INT);
			Long argL;
			try {
				argL = Long.parseLong(argS);
			} catch (Exception e) {
				argL = 0L;
			}
			if (fcNegative) {
				arg.o(Long.valueOf(-argL));
			} else {
				arg.o(argL);
			}
			break;
		case REAL:
			arg.t(DataType.REAL);
			Double argD;
			try {
				argD =Double.parseDouble(argS);
			} catch (Exception e) {
				argD = Double.NaN;
			}
			if (fcNegative) {
				arg.o(Double.valueOf(-argD));
			} else {
				arg.o(argD);
			}
			break;
		case TRIM:
			arg.o(argS.trim());
			break;
		case LOWER:
			arg.o(argS.toLowerCase());
			break;
		case UPPER:
			arg.o(argS.toUpperCase());
			break;
		case ACR:
			arg.o(ConvertText.getAcronyms(argS, ConvertText.WORD_BOUNDARY_WITH_CONCATS));
			arg.t(DataType.STRING_VECTOR);
			break;
		case WORDS:
			arg.o(ConvertText.getWords(argS, ConvertText.WORD_BOUNDARY));
			arg.t(DataType.STRING_VECTOR);
			break;
		case LEX:
			arg.o(UFormatter.toLexical(argS));
			break;
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			arg.o(Long.valueOf(argNull ? 1L : 0L));
			argNull = false;
			break;
		default:
			break;
		}
		if (argNull)
			arg.o(null);
	}

	/**
	 * Date op
	 * 
	 * @param IDofFcToApply
	 * @param fcNegative
	 * @param arg
	 * @param argNegative
	 */
	private static void applyFcDate(DataFunction IDofFcToApply, boolean fcNegative, TypeDoublet arg,
			boolean argNegative) {
		boolean argNull = (arg.o() == null);
		if (argNull)
			arg.o(arg.t().getDefaultValue());
		Calendar argD = null;
		String argS = "";
		boolean dateIsPartial = (arg.t().dbt() == DataType.DATE_PARTIAL);
		if (!dateIsPartial) {
			if (argNegative)
				argD = (Calendar) arg.no();
			else
				argD = (Calendar) arg.o();
		} else
			argS = (String) arg.o();

		switch (IDofFcToApply) {
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			arg.o(Long.valueOf(argNull ? 1L : 0L));
			argNull = false;
			break;
		case DAY:
			arg.t(DataType.INT);
			Long argL;
			if (dateIsPartial) {
				argL = (long) UFormatter.getDatePartial(argS, 5);
			} else {
				argL = (long) argD.get(Calendar.DAY_OF_MONTH);
			}
			arg.o(argL);
			break;
		case MONTH:
			arg.t(DataType.INT);
			if (dateIsPartial) {
				argL = (long) UFormatter.getDatePartial(argS, 2);
			} else {
				// Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
				argL = (long) argD.get(Calendar.MONTH) + 1L;
			}
			arg.o(argL);
			break;
		case YEAR:
			arg.t(DataType.INT);
			if (dateIsPartial) {
				argL = (long) UFormatter.getDatePartial(argS, 1);
			} else {
				argL = (long) argD.get(Calendar.YEAR);
			}
			arg.o(argL);
			break;
		// NOW replaces the value only for calendar-typed arguments; for other types it leaves the
		// argument as it is.
		case NOW:
			if (arg.t().isCal()) {
				arg.o(GregorianCalendar.getInstance());
				argNull = false;
			}
			break;
		default:
			break;
		}
		if (argNull)
			arg.o(null);
		else if (fcNegative) {
			arg.o(Long.valueOf(-(Long) arg.o()));
		}
	}

	/**
	 * Real op
	 * 
	 * @param IDofFcToApply
	 * @param fcNegative
	 * @param arg
	 * @param argNegative
	 */
	private static void applyFcReal(DataFunction IDofFcToApply, boolean fcNegative, TypeDoublet arg,
			boolean argNegative) {
		boolean argNull = (arg.o() == null);
		if (argNull)
			arg.o(arg.t().getDefaultValue());
		// A null argument is computed with its type's default value and set back to null at the
		// end, so only ISNULL can return a non-null value for null input.
		double argR = (Double) arg.o();
		if (argNegative)
			argR = -argR;

		switch (IDofFcToApply) {
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			arg.o(Long.valueOf(argNull ? 1L : 0L));
			argNull = false;
			break;
		case SIN:
			arg.o(Double.valueOf(Math.sin(argR)));
			break;
		case COS:
			arg.o(Double.valueOf(Math.cos(argR)));
			break;
		case TAN:
			arg.o(Double.valueOf(Math.tan(argR)));
			break;
		case ATAN:
			// the result lies between -pi/2 and pi/2
			argR = Math.atan(argR);
			arg.o(Double.valueOf(argR));
			break;
		case SQRT:
			// Out-of-domain input gives 0.0 instead of NaN: a negative value for SQRT, and 0 or
			// less for LOG.
			if (argR >= 0.0)
				argR = Math.sqrt(argR);
			else
				argR = 0.0;
			arg.o(Double.valueOf(argR));
			break;
		case EXP:
			// Values at or above ln(Double.MAX_VALUE), about 709.78, saturate to Double.MAX_VALUE
			// instead of becoming infinity.
			if (argR < Math.log(Double.MAX_VALUE))
				argR = Math.exp(argR);
			else
				argR = Double.MAX_VALUE;
			arg.o(Double.valueOf(argR));
			break;
		case LOG:
			if (argR > 0.0)
				argR = Math.log(argR);
			else
				argR = 0.0;
			arg.o(Double.valueOf(argR));
			break;
		case ABS:
			arg.o(Double.valueOf(Math.abs(argR)));
			break;
		case TRUNC:
			arg.t(DataType.INT);
			// TRUNC rounds toward negative infinity: -2.5 gives -3, not -2.
			arg.o(Long.valueOf((long) Math.floor(argR)));
			break;
		default:
			break;
		}
		if (argNull)
			arg.o(null);
		else if (fcNegative) {
			if (arg.t().dmt() == DataType.Dmt.DOUBLE) {
				arg.o(Double.valueOf(-(Double) arg.o()));
			} else {
				arg.o(Long.valueOf(-(Long) arg.o()));
			}
		}
	}

	/**
	 * Fc-None - Constants and calendar now functions.
	 * 
	 * @param IDofFcToApply
	 * @param arg
	 */
	private static void applyFcNone(DataFunction IDofFcToApply, TypeDoublet arg, Table parent) {
		// The argument carries no value here, so only the result type of the function is set and
		// the value stays null.
		arg.o(null);
		switch (IDofFcToApply) {
		// value to array
		case LEN:
			arg.t(DataType.INT);
			break;
		case INT:
			arg.t(DataType.INT);
			break;
		case REAL:
			arg.t(DataType.REAL);
			break;
		case TRIM:
		case LOWER:
		case UPPER:
		case ACR:
		case WORDS:
		case LEX:
			arg.t(DataType.STRING);
			break;
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			break;
		// calendar to value
		case DAY:
			arg.t(DataType.INT);
			break;
		case MONTH:
			arg.t(DataType.INT);
			break;
		case YEAR:
			arg.t(DataType.INT);
			break;
		case NOW:
			arg.t(DataType.DATE_TIME);
			break;
		// real or integer to real
		case SIN:
		case COS:
		case TAN:
		case ATAN:
		case SQRT:
		case EXP:
		case LOG:
		case ABS:
			arg.t(DataType.REAL);
			break;
		case TRUNC:
		case NOT:
			arg.t(DataType.INT);
			break;
		// type creation
		case COMPLEX:
			arg.t(DataType.COMPLEX);
			break;
		case STRING:
			arg.t(DataType.STRING);
			break;
		case BOOLEAN:
			arg.t(DataType.BOOLEAN);
			break;
		case DATE:
			arg.t(DataType.DATE);
			break;
		case TIME:
			arg.t(DataType.TIME);
			break;
		case INT_VECTOR:
			arg.t(DataType.INT_VECTOR);
			break;
		case REAL_VECTOR:
			arg.t(DataType.REAL_VECTOR);
			break;
		case COMPLEX_VECTOR:
			arg.t(DataType.COMPLEX_VECTOR);
			break;
		case STRING_VECTOR:
			arg.t(DataType.STRING_VECTOR);
			break;
		case BOOLEAN_VECTOR:
			arg.t(DataType.BOOLEAN_VECTOR);
			break;
		case DATE_VECTOR:
			arg.t(DataType.DATE_VECTOR);
			break;
		case TIME_VECTOR:
			arg.t(DataType.TIME_VECTOR);
			break;
		case BLOB:
			arg.t(DataType.ITEM);
			arg.o(parent.getRoot().getNullBlob());
			break;
		default:
			break;

		}
	}

	/**
	 * Integer op
	 * 
	 * @param IDofFcToApply
	 * @param fcNegative
	 * @param arg
	 * @param argNegative
	 */
	private void applyFcInteger(DataFunction IDofFcToApply, boolean fcNegative, TypeDoublet arg, boolean argNegative,
			Table parentForBlobs) {
		boolean argNull = (arg.o() == null);
		if (argNull)
			arg.o(arg.t().getDefaultValue());
		long argL = (Long) arg.o();
		if (argNegative)
			argL = -argL;

		switch (IDofFcToApply) {
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			arg.o(Long.valueOf(argNull ? 1L : 0L));
			argNull = false;
			break;
		case SIN:
			arg.t(DataType.REAL);
			arg.o(Double.valueOf(Math.sin((double) argL)));
			break;
		case COS:
			arg.t(DataType.REAL);
			arg.o(Double.valueOf(Math.cos((double) argL)));
			break;
		case TAN:
			arg.t(DataType.REAL);
			arg.o(Double.valueOf(Math.tan((double) argL)));
			break;
		case ATAN:
			arg.t(DataType.REAL);
			arg.o(Double.valueOf(Math.atan((double) argL)));
			break;
		case SQRT:
			arg.t(DataType.REAL);
			if (argL >= 0.0)
				arg.o(Double.valueOf(Math.sqrt((double) argL)));
			else
				arg.o(Double.valueOf(0.0));
			break;
		case EXP:
			arg.t(DataType.REAL);
			if (argL < Math.log(Double.MAX_VALUE))
				arg.o(Double.valueOf(Math.exp((double) argL)));
			else
				arg.o(Double.valueOf(Double.MAX_VALUE));
			break;
		case LOG:
			arg.t(DataType.REAL);
			if (argL > 0.0)
				arg.o(Double.valueOf(Math.log((double) argL)));
			else
				arg.o(Double.valueOf(0.0));
			break;
		case ABS:
			if (argL < 0L) {
				arg.o(Long.valueOf(-argL));
			}
			break;
		case NOT:
			if (arg.t() == DataType.BOOLEAN) {
				arg.o(UFormatter.booleanToInteger(!UFormatter.integerToBoolean(Long.valueOf(argL))));
			} else {
				// NOT on a BOOLEAN inverts the logical value; on an integer it inverts all bits,
				// so ~5 gives -6.
				arg.o(Long.valueOf(~argL));
			}
			break;
		case BLOB:
			arg.t(DataType.ITEM);
			if (parentForBlobs != null) {
				// A null id maps to the root's null blob, and other ids are looked up in the
				// parent table; without a table the result is null.
				arg.o(argNull ? parentForBlobs.getRoot().getNullBlob() : parentForBlobs.getBlob(Long.valueOf(argL)));
			} else
				arg.o(null);
			argNull = false;
			break;
		default:
			break;

		}
		if (argNull)
			arg.o(null);
		else if (fcNegative) {
			if (arg.t().dmt() == DataType.Dmt.DOUBLE) {
				arg.o(Double.valueOf(-(Double) arg.o()));
			} else {
				arg.o(Long.valueOf(-(Long) arg.o()));
			}
		}
	}

	/**
	 * Vector op. There is a mixed type for converting vectors, all others must have
	 * the same original and target data types.
	 * 
	 * @param IDofFcToApply as used by applyFcGen.
	 * @param fcNegative   applied minus as for applyFcGen.
	 * @param arg          as for applyFcGen, but without modifier. Modified in
	 *                     place.
	 */
	// #C#
	private static void applyFcVector(DataFunction IDofFcToApply, boolean fcNegative, TypeDoublet arg) {
		// A null vector is processed as its type's default value and set back to null at the end,
		// except by ISNULL, which reports per element, 1 for null and 0 otherwise.
		boolean argNull = (arg.o() == null);
		if (argNull)
			arg.o(arg.t().getDefaultValue());
		Vector<Object> vi, vo;
		switch (IDofFcToApply) {
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			vi = (Vector<Object>) arg.o();
			vo = new Vector<Object>();
			for (Object i : vi)
				vo.add(Long.valueOf(i == null ? 1L : 0));
			arg.t(DataType.BOOLEAN_VECTOR);
			arg.o(vo);
			argNull = false;
			break;
		case LEN:
			vi = (Vector<Object>) arg.o();
			arg.t(DataType.INT);
			arg.o(Long.valueOf(vi.size()));
			if (fcNegative)
				arg.o(Long.valueOf(-(Long) arg.o()));
			break;
		// new vector types, no computation
		case STRING:
			String res = UFormatter.format(arg);
			arg.t(DataType.STRING);
			arg.o(res);
			break;
		case SIN:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.sin((double) i)));
					else
						vod.add(Double.valueOf(Math.sin((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(-Math.sin(i));
					else
						vod.add(Math.sin(i));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case COS:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.cos((double) i)));
					else
						vod.add(Double.valueOf(Math.cos((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.cos(i)));
					else
						vod.add(Double.valueOf(Math.cos(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case TAN:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.tan((double) i)));
					else
						vod.add(Double.valueOf(Math.tan((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.tan(i)));
					else
						vod.add(Double.valueOf(Math.tan(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case ATAN:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.atan((double) i)));
					else
						vod.add(Double.valueOf(Math.atan((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.atan(i)));
					else
						vod.add(Double.valueOf(Math.atan(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case SQRT:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.sqrt((double) i)));
					else
						vod.add(Double.valueOf(Math.sqrt((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.sqrt(i)));
					else
						vod.add(Double.valueOf(Math.sqrt(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case EXP:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.exp((double) i)));
					else
						vod.add(Double.valueOf(Math.exp((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.exp(i)));
					else
						vod.add(Double.valueOf(Math.exp(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case LOG:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Long i : vil) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.log((double) i)));
					else
						vod.add(Double.valueOf(Math.log((double) i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.log(i)));
					else
						vod.add(Double.valueOf(Math.log(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case ABS:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Long> vol = new Vector<Long>();
				for (Long i : vil) {
					if (fcNegative)
						vol.add(Long.valueOf(-Math.abs((long) i)));
					else
						vol.add(Long.valueOf(Math.abs((long) i)));
				}
				arg.t(DataType.INT_VECTOR);
				arg.o(vol);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.abs(i)));
					else
						vod.add(Double.valueOf(Math.abs(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case TRUNC:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Long> vol = new Vector<Long>();
				for (Long i : vil) {
					if (fcNegative)
						vol.add(Long.valueOf(-(long) Math.floor((long) i)));
					else
						vol.add(Long.valueOf((long) Math.floor((long) i)));
				}
				arg.t(DataType.INT_VECTOR);
				arg.o(vol);
			} else if (arg.t().dbt() == DataType.REAL) {
				Vector<Double> vid = (Vector<Double>) arg.o();
				Vector<Double> vod = new Vector<Double>();
				for (Double i : vid) {
					if (fcNegative)
						vod.add(Double.valueOf(-Math.floor(i)));
					else
						vod.add(Double.valueOf(Math.floor(i)));
				}
				arg.t(DataType.REAL_VECTOR);
				arg.o(vod);
			}
			break;
		case NOT:
			if (arg.t().dbt() == DataType.INT) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Long> vol = new Vector<Long>();
				for (Long i : vil) {
					if (fcNegative)
						vol.add(Long.valueOf(~-(long) Math.floor((long) i)));
					else
						vol.add(Long.valueOf(~(long) Math.floor((long) i)));
				}
				arg.t(DataType.INT_VECTOR);
				arg.o(vol);
			} else if (arg.t().dbt() == DataType.BOOLEAN) {
				Vector<Long> vil = (Vector<Long>) arg.o();
				Vector<Long> vol = new Vector<Long>();
				for (Long i : vil) {
					vol.add(Long.valueOf(i.longValue() == 0L ? 1L : 0L));
				}
				arg.t(DataType.BOOLEAN_VECTOR);
				arg.o(vol);
			}
			break;
		case SORT:
			UFormatter.sort(arg);
			break;
		default:
			break;
		}
		if (argNull)
			arg.o(null);
	}

	/**
	 * Splits off the first atomic expression: the leading operator, any function prefixes and
	 * brackets, one L/V/R marker with its index digits and the closing brackets that follow, up to
	 * the next operator. Scanning starts at 1 so the leading operator is skipped. Only uppercase
	 * letters count as markers, because the source was lowercased before the markers were
	 * inserted. Example: "+sin(L0)*V1" gives "+sin(L0)" and "*V1".
	 */
	private static String[] splitAe(String cleanedExpression) {
		int lp = 1;
		boolean inVar = false;
		int cutAt = 0;
		while ((lp < cleanedExpression.length() - 1) && (cutAt == 0)) {
			char c = cleanedExpression.charAt(lp);
			if (c == LITERAL_CHAR || c == REFERENCE_CHAR || c == VARIABLE_CHAR) {
				inVar = true;
			}
			if (inVar) {
				cutAt = lp + 1;
				while (cutAt < cleanedExpression.length() && !isOperand(cleanedExpression.charAt(cutAt)))
					cutAt++;
			}
			lp++;
		}
		// No marker was found before the last character, so the whole rest becomes one atomic
		// expression and the remainder is empty, which ends the loop in createAtomicExpressions.
		if (cutAt == 0) {
			cutAt = cleanedExpression.length();
		}
		String ae = cleanedExpression.substring(0, cutAt);
		String remainder = cleanedExpression.substring(cutAt);
		return new String[] { ae, remainder };
	}

	// #T#
	void setSources(VarHandler varHandler, Table parentTable) {
		this.parentTable = parentTable;
		this.varHandler = varHandler;
		compileExpression();
	}

	private void compileExpression() {
		// The derived lists and sets are cleared first, so that recompiling never accumulates
		// markers. Marker indexes are positions in these sets.
		P.allLiterals.c(nc).setValueByString("");
		P.allVariables.c(nc).setValueByString("");
		P.allLocations.c(nc).setValueByString("");
		P.aexprnList.c(nc).setValueByString("");
		hasFormat = false;
		formatCode = "";
		literalsSet = new Vector<TypeQuad>();
		varSet = new Vector<TypeQuad>();
		refSet = new Vector<TypeQuad>();
		if (parentTable != null)
			columnsUsed = new boolean[parentTable.getWidth()];
		else
			columnsUsed = null;

		// check for a trailing format code.
		String bareExprn = cfg.stringValue();
		hasFormat = false;
		formatCode = "";
		if (bareExprn != null && !bareExprn.isEmpty()) {
			// A trailing format code has the form :"code". Example: a+b:"0.00" gives formatCode
			// "0.00" and bareExprn "a+b", since 10 - 4 - 3 = 3 characters remain; the 3 covers
			// ':"' and the closing quote.
			String[] tmp = bareExprn.split(":\"");
			if (tmp.length >= 2) {
				hasFormat = tmp[tmp.length - 1].endsWith("\"");
				if (hasFormat) {
					formatCode = tmp[tmp.length - 1];
					formatCode = formatCode.substring(0, formatCode.length() - 1);
					bareExprn = bareExprn.substring(0, bareExprn.length() - formatCode.length() - 3);
				}
			}

			// determine type of expression
			isVariable = UFormatter.isVariable(bareExprn);
			isLocation = Location.isLocation(bareExprn);

			if (isVariable) {
				TypeQuad var = new TypeQuad(bareExprn, null, varHandler);
				this.varSet.add(var);
				var.updateWithCopy(-1, null);
				this.dataType = (var.d() != null) ? var.d().t() : DataType.UNDEFINED;
				this.compiledHTML = var.getCompiledHtml();
				this.isValid = var.isValid();
			} else if (isLocation) {
				Location loc = new Location(parentTable, bareExprn);
				TypeQuad ref = new TypeQuad(bareExprn, loc, null);
				this.refSet.add(ref);
				if (columnsUsed != null)
					for (int i = 0; i < parentTable.getWidth(); i++)
						columnsUsed[i] = false;
				int colPosition = loc.getFirstColPosition();
				if (columnsUsed != null && colPosition < 32768 && colPosition >= 0)
					columnsUsed[colPosition] = true;
				this.dataType = loc.getDataType();
				if (this.dataType == null)
					this.dataType = DataType.UNDEFINED;
				this.compiledHTML = loc.getCompiledHtml();
				this.isValid = loc.isValid();
			} else {
				// a real equation. Compile and prepare.
				compiledHTML = "";
				createAtomicExpressions(cleanUpAndReplace(bareExprn));
				try {
					// A dry run with no row and no socket gives typed null values, and it is used
					// only to learn the result type and to fix the merge order reused later.
					this.dataType = computeExprn(-1, null).t();
				} catch (Exception e) {
					Jack jack = cfg.getJack();
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression compiler error.",
							"Compile error in Expression: " + bareExprn, this);
					this.dataType = DataType.UNDEFINED;
				}
			}
			if (hasFormat) {
				// A format code always yields a string, whatever the computed type.
				dataType = DataType.STRING;
				this.compiledHTML = this.compiledHTML + ":\"" + formatCode + "\"";
			}
			P.dataType.c(nc).setValueByString(dataType.getEnumId());
		} else {
			this.isValid = false;
			this.compiledHTML = "";
		}
	}

	// ###################### Phase I: Parse

	// #C#
	private boolean isFirstCharNumber(char c) {
		return (c >= '0' && c <= '9') || (c == '.');
	}

	// #C#
	private boolean isPlusMinus(char c) {
		return (c == '+' || c == '-');
	}

	// #C#
	private boolean isCpxSep(char c) {
		return (c == '@' || c == ':');
	}

	// #C#
	private boolean limitOfStringLiteral(char c, char prevc) {
		return ((c == '\"') && (prevc != '\\'));
	}

	// #C#
	private boolean charOfNumLiteral(char c, char prevc) {
		// The next character continues a number if it is a digit or '.', an 'e' after a digit, a
		// sign after 'e', '@' or ':' after a digit, or a sign after '@' or ':'. Example: "2.5e-3"
		// and "1@-2" each stay one literal.
		return (isFirstCharNumber(c) || (c == 'e' && (prevc >= '0' && prevc <= '9'))
				|| (prevc == 'e' && isPlusMinus(c)) || (isCpxSep(c) && (prevc >= '0' && prevc <= '9'))
				|| (isCpxSep(prevc) & isPlusMinus(c)));
	}

	/**
	 * Replace literals with indexed references. Build the literal set.
	 * 
	 * @param step0exprn the expression source
	 * @return the expression with literals replaced by references
	 */
	// #C#
	private String replaceLiterals(String step0exprn) {
		// Replaces number and string literals with markers L0, L1, … in order of appearance. Text
		// outside literals is lowercased and stripped of spaces, while the literal text is taken
		// from the original so its case is kept. Example: +x*2+"Ab" becomes "+x*L0+L1" with the
		// literals 2 and "Ab".
		char c = ' ', prevc;
		boolean nowInLiteral = false, literalIsString = false;
		String step1exprn = step0exprn.toLowerCase();
		String step2exprn = "";
		String currentLiteral = "";
		for (int lc = 0; lc < step1exprn.length(); lc++) {
			// get next character
			prevc = c;
			c = step1exprn.charAt(lc);
			char cOrig = step0exprn.charAt(lc);
			char nextc;
			if ((lc + 1) < step1exprn.length())
				nextc = step1exprn.charAt(lc + 1);
			else
				nextc = '\n';

			// outside literals, copy characters
			// do not consider " or numbers right after
			// an alphabetical characters
			if (!nowInLiteral) {
				if (c >= (char) 128) {
					// non-ASCII character. Replace.
					c = '?';
				}
				// A number may start only right after an operator or '('. A sign right after an
				// operator belongs to the number, so "*-3" yields the literal "-3" and not a
				// second operator.
				if ((isFirstCharNumber(c) && (isOperand(prevc) || (prevc == '('))) || (isPlusMinus(c) && isOperand(prevc))) {
					// this is a literal
					nowInLiteral = true;
					literalIsString = false;
					currentLiteral = "";
				} else if (limitOfStringLiteral(c, prevc)) {
					// start of a string literal
					nowInLiteral = true;
					literalIsString = true;
					currentLiteral = "";
				} else if (c != ' ')
					step2exprn += c;
			}

			// inside literals, store all characters until end of
			// literal, but do not copy them
			if (nowInLiteral) {
				// The opening character is stored in the same pass in which the literal starts, so
				// a one-digit number such as "5" opens and closes in a single iteration. String
				// literals keep their quotes.
				currentLiteral += cOrig;
				// end of literal reached ?
				if ((literalIsString & limitOfStringLiteral(c, prevc) & !(currentLiteral.equalsIgnoreCase("\"")))
						| (!literalIsString & !charOfNumLiteral(nextc, c))) {
					// this literal ends here. Put it into the literal set and
					// insert an indexed reference instead
					String thisLiteral = LITERAL_CHAR + Integer.toString(literalsSet.size());
					step2exprn += thisLiteral;
					literalsSet.add(new TypeQuad(currentLiteral));
					P.allLiterals.c(nc).setValueByString(
							P.allLiterals.c(nc).stringValue() + thisLiteral + "=" + currentLiteral + "; ");
					// reset ending conditions
					nowInLiteral = false;
				}
			}
		}
		return step2exprn;
	}

	/**
	 * Helper to build the expression. The beginning part of the expression
	 * (including literals) as is, and replace all references to a variable in the
	 * source code with an indexed variable for internal representation.
	 * 
	 * @param fullExpression the expression as a String.
	 * @return the clean and replaced expression
	 */
	// #C#
	private String cleanUpAndReplace(String fullExpression) {
		// The ':' wrappers make String.split count brackets at either end, since split drops
		// trailing empty pieces. Example: "a)" alone splits to one piece, but ":a):" splits to
		// two, giving a count of 1.
		String step0exprn = ":" + fullExpression + ":";
		int openBs = step0exprn.split("\\(").length - 1;
		int closeBs = step0exprn.split("\\)").length - 1;
		step0exprn = fullExpression;
		// Unbalanced brackets are completed rather than rejected: missing '(' go in front and
		// missing ')' at the end. Example: "(a+b" becomes "(a+b)".
		for (int i = openBs; i < closeBs; i++) {
			step0exprn = "(" + step0exprn;
		}
		for (int i = closeBs; i < openBs; i++) {
			step0exprn = step0exprn + ")";
		}
		if (step0exprn.isEmpty()) {
			return "";
		}

		// Special case: insert leading '+' if there is no leading sign
		if ((step0exprn.charAt(0) != '+') & (step0exprn.charAt(0) != '-')) {
			// Every atomic expression must start with an operator, and a leading number is only
			// seen as a literal after an operator. Example: "3*x" becomes "+3*x".
			step0exprn = "+" + step0exprn;
		}

		// step 3 - differ literals "..." from references. Store literals
		// in the literal set.
		String step2exprn = this.replaceLiterals(step0exprn);
		// Non-ASCII characters outside string literals were already turned into '?' by
		// replaceLiterals, so any '?' here is reported but not removed.
		if (step2exprn.contains("?"))
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression format error.",
					"non-ASCII character outside String literal in Expression '" + step2exprn
							+ "'. Was replaced by '?'",
					this);

		// step 4 - remove white spaces
		step2exprn = step2exprn.trim();
		if (step2exprn.isEmpty()) {
			return "";
		}
		int indexOfSpace = step2exprn.indexOf(" ");
		while (indexOfSpace > 0) {
			step2exprn = step2exprn.substring(0, indexOfSpace) + step2exprn.substring(indexOfSpace + 1);
			indexOfSpace = step2exprn.indexOf(" ");
		}
		// Special case: insert leading '+' if there is no leading sign
		if ((step2exprn.charAt(0) != '+') & (step2exprn.charAt(0) != '-')) {
			step2exprn = "+" + step2exprn;
		}

		// step 5 - replace variables by indexed references. Store variables
		// in the variable set.
		boolean nowInVariable = false;
		String currentVariable = "";
		String step3exprn = "";
		for (int lc = 0; lc < step2exprn.length(); lc++) {
			// get next character
			char c = step2exprn.charAt(lc);
			char nextc;
			if ((lc + 1) < step2exprn.length())
				nextc = step2exprn.charAt(lc + 1);
			else
				nextc = '\n';
			// outside variables, copy characters
			if (!nowInVariable) {
				if (UFormatter.isFirstVariableChar(c) & ((nextc < '0') | (nextc > '9'))) {
					// start of variable
					nowInVariable = true;
					currentVariable = "";
				} else {
					step3exprn += c;
				}
			}

			// inside variables, store all characters until end of
			// variable, but do not copy them
			if (nowInVariable) {
				currentVariable += c;
				// end of variable reached ?
				if (!UFormatter.isConsecIdentifierChar(nextc)) {
					// this variable ends here. Put it into the variable set
					// and insert an indexed reference instead
					String thisRef = VARIABLE_CHAR + Integer.toString(varSet.size());
					step3exprn += thisRef;
					varSet.add(new TypeQuad(currentVariable, null, varHandler));
					P.allVariables.c(nc).setValueByString(
							P.allVariables.c(nc).stringValue() + thisRef + "=" + currentVariable + "; ");
					// reset ending conditions
					nowInVariable = false;
				}
			}
		}

		boolean nowInLocation = false;
		String currentLocation = "";
		String step4exprn = "";
		for (int lc = 0; lc < step3exprn.length(); lc++) {
			// get next character
			char c = step3exprn.charAt(lc);
			char nextc;
			if ((lc + 1) < step3exprn.length())
				nextc = step3exprn.charAt(lc + 1);
			else
				nextc = '\n';
			// outside locations, copy characters
			if (!nowInLocation) {
				// Since the source is lowercased, function names also start like a location here.
				// They are told apart by the '(' that follows them.
				if ((c == '~')
						|| (UFormatter.isFirstIdentifierChar(c) && (Character.isLowerCase(c) || (c == '_')))) {
					// start of location
					nowInLocation = true;
					currentLocation = "";
				} else {
					step4exprn += c;
				}
			}

			// inside locations, store all characters until end of
			// location, but do not copy them
			if (nowInLocation) {
				currentLocation += c;
				// end of location reached ?
				if (!Location.isConsecLocationChar(nextc)) {
					// A name followed by '(' is a function applied to a blob, not a cell
					// reference, so it is copied back as text and gets no R marker.
					if (nextc == '(') {
						// this is a function for a blob
						step4exprn += currentLocation;
					} else {
						// this location ends here. Put it into the reference
						// set and insert an indexed reference instead
						String thisRef = REFERENCE_CHAR + Integer.toString(refSet.size());
						step4exprn += thisRef;
						// check position, column to be looked at.
						Location loc = new Location(parentTable, currentLocation);
						// Only column positions from 0 to 32767 are marked as used.
						if (columnsUsed != null) {
							int colPosition = loc.getFirstColPosition();
							if (colPosition < 32768 & colPosition >= 0)
								columnsUsed[colPosition] = true;
						}
						refSet.add(new TypeQuad(currentLocation, loc, null));
						P.allLocations.c(nc).setValueByString(
								P.allLocations.c(nc).stringValue() + thisRef + "=" + currentLocation + "; ");
					}
					// reset ending conditions
					nowInLocation = false;
				}
			}
		}

		// create HTML code
		step4exprn = step4exprn.trim();
		compiledHTML = "";
		isValid = true;

		for (int lc = 0; lc < step4exprn.length(); lc++) {
			// get next character
			char c = step4exprn.charAt(lc);
			// Each marker is expanded back to its item's HTML. An index that cannot be resolved
			// shows a red placeholder and makes the whole expression invalid.
			if (c == VARIABLE_CHAR || c == REFERENCE_CHAR || c == LITERAL_CHAR) {
				String cStr = "";
				while ((lc + 1 < step4exprn.length()) && step4exprn.charAt(lc + 1) >= '0'
						&& (step4exprn.charAt(lc + 1) <= '9')) {
					cStr += step4exprn.charAt(lc + 1);
					lc++;
				}
				int cRef = -1;
				try {
					cRef = Integer.parseInt(cStr);
				} catch (Exception e) {

				}
				try {
					if (c == 'V') {
						compiledHTML = compiledHTML + varSet.elementAt(cRef).getCompiledHtml();
						isValid = isValid && varSet.elementAt(cRef).isValid();
					} else if (c == 'R') {
						compiledHTML = compiledHTML + refSet.elementAt(cRef).getCompiledHtml();
						isValid = isValid && refSet.elementAt(cRef).isValid();
					} else {
						compiledHTML = compiledHTML + literalsSet.elementAt(cRef).getCompiledHtml();
						isValid = isValid && literalsSet.elementAt(cRef).isValid();
					}
				} catch (Exception e) {
					compiledHTML = compiledHTML + "<font color=\"#C00000\"><b>" + "<invalid literal/identifier>"
							+ "</b></font>";
					isValid = false;
				}

			} else {
				compiledHTML = compiledHTML + String.valueOf(c).replace("&", "&amp;").replace("<", "&lt;").replace(">",
						"&gt;");
			}
		}
		return step4exprn.trim();
	}

	// ###################### Phase II: parse for functionArgument

	private void createAtomicExpressions(String cleanedExprn) {
		String tmpStr[] = new String[] { "", cleanedExprn };
		Vector<AtomicExprn> tmpAeSet = new Vector<AtomicExprn>();
		while (tmpStr[1].length() > 0) {
			tmpStr = splitAe(tmpStr[1]);
			AtomicExprn tmpAe = new AtomicExprn(tmpStr[0], this);
			tmpAeSet.add(tmpAe);
		}
		aExprn = new AtomicExprn[tmpAeSet.size()];
		for (int i = 0; i < tmpAeSet.size(); i++) {
			aExprn[i] = tmpAeSet.elementAt(i);
		}
		noOfAe = aExprn.length;
		// Needs at least one atomic expression: only the last one starts with the last flag, and
		// that flag is passed to targets during evaluation.
		aExprn[noOfAe - 1].setLast();
	}

	/**
	 * Determine the next atomic expression to apply according to the operand
	 * priority and the brackets.
	 * 
	 * @return the index of the next atomic expression, 0 if all were applied
	 */
	private int nextAe() {
		// Atomic expression 0 is the accumulator and is never picked here; the search starts at 1.
		// Example "+L0+L1*L2": AE 1 is passed over because '*' ranks higher than '+', so AE 2 is
		// returned first and merges into AE 1; the next call returns 1, which merges into AE 0,
		// and the call after that returns 0.
		if (noOfAe == 1)
			return 0;
		int lae, nextUnapplied;
		// loop over all atomic expressions
		for (lae = 1; lae < noOfAe - 1; lae++) {
			// find the next atomic expression not yet applied
			nextUnapplied = lae + 1;
			// Skips neighbours already merged, so precedence is always compared with the next
			// pending operator. A pending closing bracket stops the search even if a higher
			// operator follows: in "+(L0+L1)*L2", AE 1 "+L1)" merges first, and its bracket is
			// then handed to AE 0.
			while (nextUnapplied < noOfAe && (aExprn[nextUnapplied].wasApplied())) {
				nextUnapplied++;
			}
			// does the next AE have a higher priority ?
			boolean nextOperandHigher = nextUnapplied < noOfAe
					&& operandAhigherThanB(aExprn[nextUnapplied].getOperand(), aExprn[lae].getOperand());
			// in case of same or lower priority, an unhandled closing-bracket
			// or
			// last-ref will claim its operand in the next step. An
			// unhandled opening-bracket will complete its own computation
			// first.
			if (aExprn[lae].wasApplied()
					| ((nextOperandHigher & (!aExprn[lae].nowClauseCloser()) | aExprn[lae].nowClauseOpener()))) {
				// continue searching
			} else {
				// There is no higher priority atomic expression in
				// later parts of the expression. So we are done.
				// Return lae.
				break;
			}
		}
		// Falling out of the loop leaves lae at the last atomic expression; it counts as done only
		// once that one was applied too.
		if ((lae == noOfAe - 1) & (aExprn[noOfAe - 1].wasApplied())) {
			// all Atomic Expressions were already handled.
			return 0;
		} else
			return lae;
	}

	/**
	 * Look for the place where the result of an atomic expression has to be set.
	 * This is the closest lower placed expression not yet applied, or the first
	 * expression.
	 * 
	 * @return the index of the target atomic expression.
	 */
	private int targetAe(int thisAe) {
		// search the Atomic Expressions downwards starting from this one
		// for an atomic expression not yet applied.
		int nae = thisAe - 1;
		// Results always flow left to the nearest pending atomic expression; index 0 is the floor
		// and is never skipped, so the final value collects in aExprn[0].
		while ((nae > 0) & (aExprn[nae].wasApplied())) {
			nae--;
		}
		return nae;
	}

	/**
	 * Here we compute the actual calculation with all literals and references
	 * instantiated, applying operators and functions one by one.
	 * 
	 * @param rowPosition the row position, -1 to determine the data type and the
	 *                    order of computation.
	 * @param socket      the socket to read location values from
	 * @return the result
	 */
	TypeDoublet computeExprn(int rowPosition, Socket socket) {
		try {
			// Failures during row evaluation return an empty doublet without any message. Only the
			// type-finding run with rowPosition -1 reports them.
			TypeDoublet ret = computeExpression(rowPosition, socket);
			return ret;
		} catch (Exception e) {
			if (rowPosition == -1) {
				e.printStackTrace();
				Jack jack = cfg.getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.",
						"Compute error while identifying data type of \"" + cfg.stringValue() + "\" in table \""
								+ parentTable.getName() + "\"",
						this);
			}
			return new TypeDoublet();
		}
	}

	private void formatResult(TypeDoublet res) {
		if (!hasFormat)
			return;
		String resS = UFormatter.format(res, formatCode);
		res.t(DataType.STRING);
		res.o(resS);
	}

	/**
	 * Phase one re-initialises every atomic expression with fresh argument values for this row.
	 * Phase two replays the merge order. That order is worked out only when rowPosition is -1 and
	 * then reused for every row; this holds because it depends on operators and brackets, not on
	 * values.
	 */
	private TypeDoublet computeExpression(int rowPosition, Socket socket) {
		Jack jack = cfg.getJack();
		String bareExprn = cfg.stringValue();
		if (isVariable) {
			varSet.elementAt(0).updateWithCopy(-1, socket);
			if (varSet.elementAt(0).d() != null) {
				formatResult(varSet.elementAt(0).d());
				return varSet.elementAt(0).d();
			} else {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.",
						"Variable error while updating \"" + bareExprn + "\" in table \"" + parentTable.getName(),
						this);
				return new TypeDoublet();
			}
		} else if (isLocation) {
			refSet.elementAt(0).updateWithCopy(rowPosition, socket);
			if (refSet.elementAt(0).d() != null) {
				formatResult(refSet.elementAt(0).d());
				return refSet.elementAt(0).d();
			} else {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.",
						"Location error while updating \"" + bareExprn + "\" in table \"" + parentTable.getName(),
						this);
				return new TypeDoublet();
			}
		}

		for (int lae = 0; lae < noOfAe; lae++) {
			int argRef = aExprn[lae].getArgRef();
			if (argRef < 0) {
				String reportStr = (varHandler == null) ? "no report defined" : varHandler.getParentName();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.",
						"Compute error in Expression: " + bareExprn + " (table: " + parentTable.getName()
								+ "), report: " + reportStr + ")",
						this);
				lae = noOfAe;
				// skip to the end; the check below reports the set error and
				// returns an empty result.
			}
			// initialize the atomic expression with its argument.
			if (lae >= aExprn.length || aExprn[lae] == null) {
				String msg = "Atomic expression set error for expression in table \"" + parentTable.getName()
						+ "\" while computing \"" + bareExprn + "\" for row position: " + rowPosition
						+ " and AtomicExpression #" + lae;
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.", msg, this);
				return new TypeDoublet();
			}
			TypeDoublet argSetter;
			if (aExprn[lae].argChar() == LITERAL_CHAR) {
				// Literals are cloned because apply writes its result into the target argument,
				// and the parsed literal must stay unchanged for the next row.
				argSetter = TypeDoublet.clone(literalsSet.elementAt(argRef).d());
			} else if (aExprn[lae].argChar() == VARIABLE_CHAR) {
				varSet.elementAt(argRef).updateWithCopy(rowPosition, socket);
				if (varSet.elementAt(argRef).d() != null) {
					argSetter = varSet.elementAt(argRef).d();
				} else {
					String msg = "Variable " + Integer.toString(argRef) + " null while computing \"" + bareExprn
							+ "\" in table \"" + parentTable.getName();
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Expression computation error.", msg, this);
					return new TypeDoublet();
				}
			} else {
				refSet.elementAt(argRef).updateWithCopy(rowPosition, socket);
				try {
					if (refSet.elementAt(argRef).d().t().dbt() == DataType.UNDEFINED) {
						argSetter = new TypeDoublet(DataType.STRING, "<invalid element: "
								+ refSet.elementAt(argRef).loc().getLocationString() + ">");
					} else
						argSetter = refSet.elementAt(argRef).d();
				} catch (Exception e) {
					String msg = "Error for expression in table \"" + parentTable.getName() + "\" while computing \""
							+ bareExprn + "\" for row position: " + Integer.toString(rowPosition);
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Expression computation error.", msg, this);
					argSetter = new TypeDoublet(DataType.STRING, "<invalid element null>", 0);
				}
			}
			aExprn[lae].init(argSetter);
		}

		// identify first AtomicExpression once
		if (rowPosition == -1)
			firstAe = nextAe();

		// firstAe and each nextAe are still -1 until a run with rowPosition -1 has happened, so
		// without that run the loop body never executes and aExprn[0] is returned with only its
		// own functions applied.
		int lae = firstAe;
		if (rowPosition == -1)
			P.aexprnList.c(nc).setValueByString("");
		while (lae > 0) {
			// identify target AtomicExpression once
			if (rowPosition == -1) {
				aExprn[lae].setTargetAe(targetAe(lae));
				// Records the merge order for display, as the target text without its operator
				// followed by this text. Example: target "+L1" and source "*L2" give "L1*L2; ".
				P.aexprnList.c(nc).setValueByString(P.aexprnList.c(nc).stringValue()
						+ aExprn[aExprn[lae].getTargetAe()].getAtomicEquationStr().substring(1)
						+ aExprn[lae].getAtomicEquationStr() + "; ");
			}

			// do the calculation and compute the closure of the source AE
			// for handing over to the referenced target AE
			int targetAe = aExprn[lae].getTargetAe();
			// The merge writes into the target's argument in place. Any closing brackets still
			// unmatched, and the last flag, then pass to the target so that it can finish its own
			// pending functions.
			aExprn[lae].apply(aExprn[targetAe].getArg());
			int closeBsForHandOver = aExprn[lae].getCurrentCloseBs();
			// takeCloseBs also applies those of the target's functions whose brackets are now
			// matched, so it must run after apply, not before.
			aExprn[targetAe].takeCloseBs(closeBsForHandOver);
			if (aExprn[lae].isCurrentLast())
				aExprn[targetAe].takeLast();

			// identify next AtomicExpression once
			if (rowPosition == -1)
				aExprn[lae].setNextAe(nextAe());

			// proceed
			lae = aExprn[lae].getNextAe();
		}
		// With a format code the result is turned into a string in place, which is why
		// compileExpression forces the data type to STRING.
		formatResult(aExprn[0].getArg());
		return aExprn[0].getArg();
	}

	/**
	 * Determine, whether the given index is required for the computation of this
	 * expression.
	 * 
	 * @param ind
	 *            index
	 * @return true, if the index is required
	 */
	// #T#
	boolean indexUsed(Index ind) {
		for (int i = 0; i < refSet.size(); i++) {
			if ((refSet.elementAt(i).loc() != null) && (refSet.elementAt(i).loc().getIndexReferredTo() == ind)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get the (complex) data type of this expression
	 * 
	 * @return the dataType
	 */
	// #T#
	DataType getDataType() {
		return dataType;
	}

	/**
	 * @return the htmlCode
	 */
	// #T#
	String getCompiledHtml() {
		return "<i>" + compiledHTML + "</i>";
	}

	/**
	 * @return the isValid
	 */
	// #T#
	boolean isValid() {
		return isValid;
	}

	/**
	 * Get the expression source text - with a possible trailing format code.
	 * 
	 * @return expression
	 */
	// #T#
	String getExpression() {
		return cfg.stringValue();
	}

	/**
	 * Get the columns used in the expression by location references.
	 * 
	 * @return an array of booleans with true at the positions of the columns used.
	 *         The length of the array is the width of the parent table. If no
	 *         parent table is set, the method returns <code>null</code>.
	 */
	// #T#
	boolean[] getColumnsUsed() {
		return columnsUsed;
	}

	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.Expression: " + cfg.stringValue();
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// A changed source, or a first call before any compilation (refSet still null), triggers
		// recompiling, but only after setSources has supplied a variable handler or a parent
		// table.
		if (updated.contains(cfg) || refSet == null) {
			if ((this.varHandler != null) || (this.parentTable != null)) {
				compileExpression();
			}
		}
		return true;
	}

	@Override
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nc, P.values());
		cfg.setValueByString(cfg.getNativeDefault());
		// The derived entries are marked transient because compileExpression rebuilds them every
		// time.
		P.dataType.c(nc).setTransient(true);
		P.allLiterals.c(nc).setTransient(true);
		P.allVariables.c(nc).setTransient(true);
		P.allLocations.c(nc).setTransient(true);
		P.aexprnList.c(nc).setTransient(true);
	}

	/**
	 * Functions which can be applied within an expression.
	 */
	private static enum DataFunction implements ItemFactory.Item {

		NOP, // to indicate if there is no function to apply, avoids "null"
		// arguments.

		// regular functions - first argument for function
		// trigonometric functions
		SIN, COS, TAN, ATAN,
		// more functions
		SQRT, EXP, LOG, ABS, TRUNC, NOT,
		// string functions
		LEN, TRIM, LOWER, UPPER, ACR, WORDS, LEX,
		// date functions...
		DAY, MONTH, YEAR, NOW,
		// regular argument conversions
		INT, REAL, COMPLEX, STRING, BOOLEAN, DATE, TIME,
		// vector types
		INT_VECTOR, REAL_VECTOR, COMPLEX_VECTOR, STRING_VECTOR, BOOLEAN_VECTOR, DATE_VECTOR, TIME_VECTOR,
		// no arg vector sort
		SORT,
		// apply on blobs and all images
		BLOB,
		// null handling
		ISNULL;

		/**
		 * Keys are compared with the lowercase enum names, so a function counts as a conversion
		 * only when its name matches a key exactly (int, real, string, boolean, …).
		 */
		private static final Hashtable<String, DataType> conversionTypes;
		static {
			conversionTypes = new Hashtable<String, DataType>();
			conversionTypes.put("int", DataType.INT);
			conversionTypes.put("color", DataType.COLOR);
			conversionTypes.put("real", DataType.REAL);
			conversionTypes.put("range", DataType.RANGE);
			conversionTypes.put("complex", DataType.COMPLEX);
			conversionTypes.put("string", DataType.STRING);
			conversionTypes.put("boolean", DataType.BOOLEAN);
			conversionTypes.put("date", DataType.DATE);
			conversionTypes.put("time", DataType.TIME);
			conversionTypes.put("int_vector", DataType.INT_VECTOR);
			conversionTypes.put("real_vector", DataType.REAL_VECTOR);
			conversionTypes.put("complex_vector", DataType.COMPLEX_VECTOR);
			conversionTypes.put("string_vector", DataType.STRING_VECTOR);
			conversionTypes.put("boolean_vector", DataType.BOOLEAN_VECTOR);
			conversionTypes.put("date_vector", DataType.DATE_VECTOR);
			conversionTypes.put("time_vector", DataType.TIME_VECTOR);
		}

		public static ItemFactory.Item getFcId(String name) {
			// Names are matched without regard to case; an unknown name gives null, which
			// identifyFcID reports unless the name is empty.
			for (DataFunction dfi : DataFunction.values()) {
				if (dfi.name.equalsIgnoreCase(name))
					return dfi;
			}
			return null;
		}

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		/**
		 * name of the function specified
		 */
		private final String name;
		private boolean isConversion;
		private boolean conversionDtInitialized = false;
		private DataType conversionDt;

		/**
		 * Each constant registers itself with the ItemFactory when the enum is first loaded.
		 */
		DataFunction() {
			name = this.name().toLowerCase();
			set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
			attr = ItemFactory.getInstance().new EFAttributes(this, null);
		}

		/**
		 * check whether this function id is actually for a conversion function.
		 * 
		 * @return true if conversion
		 */
		public boolean isConversion() {
			if (!conversionDtInitialized)
				this.conversionDt();
			return isConversion;
		}

		/**
		 * Look up the target data type of the function Id, if it is a conversion.
		 * 
		 * @return conversion data type
		 */
		public DataType conversionDt() {
			// The lookup is computed once per constant and cached, and isConversion is filled in
			// at the same time.
			if (!conversionDtInitialized) {
				conversionDtInitialized = true;
				conversionDt = conversionTypes.get(name);
				isConversion = (conversionDt != null);
			}
			return conversionDt;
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
			return (ItemFactory.Item[]) (this.getDeclaringClass().getEnumConstants());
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

	/**
	 * Holds one literal, variable or location operand. A literal is parsed once in its
	 * constructor; variables and locations are refreshed for each row through updateWithCopy.
	 */
	private class TypeQuad {

		private final String text;
		private final Location location;
		private final VarHandler handler;
		private final int varInt;
		private TypeDoublet doublet;

		/**
		 * Only initializes empty. Content is produced with update.
		 * 
		 * @param sIn source expression
		 * @param lIn link to location
		 * @param vIn link to variables handler.
		 */
		TypeQuad(final String sIn, final Location lIn, final VarHandler vIn) {
			text = sIn;
			location = lIn;
			handler = vIn;
			if (handler != null)
				varInt = vIn.getVarIndex(sIn);
			else
				varInt = -1;
			doublet = new TypeDoublet();
		}

		TypeQuad(final String sIn) {
			text = sIn;
			location = null;
			handler = null;
			varInt = -1;
			doublet = UFormatter.parseLiteralTD(sIn, null);
		}

		void updateWithCopy(int rowPosition, Socket socket) {
			if (location != null) {
				// Without a socket or a valid row, a location gives a null value of its known
				// type. This is what lets the dry run find the result type.
				if ((socket == null) || (rowPosition < 0)) {
					// no row to read from. Return a null item of the
					// known type.
					if (location.getDataType() == null)
						doublet = new TypeDoublet();
					else
						doublet = new TypeDoublet(location.getDataType());
				} else
					doublet = location.getValue(rowPosition, socket);
			} else if (handler != null) {
				doublet = handler.getVarCopy(varInt);
			}
		}

		/**
		 * Get the current doublet with data type and contents. For locations and
		 * variables it is refreshed by updateWithCopy. Otherwise, it is kept stable
		 * from the creator.
		 * 
		 * @return the data item
		 */
		// # T #
		public TypeDoublet d() {
			return doublet;
		}

		/**
		 * @return location, or null if none defined.
		 */
		// # T #
		Location loc() {
			return location;
		}

		String getCompiledHtml() {
			return (location != null) ? location.getCompiledHtml()
					: (handler != null) ? handler.getCompiledHtml(text)
							// literal
							: UFormatter.format(doublet, "lit").replace("<", "&lt;").replace(">", "&gt;");
		}

		boolean isValid() {
			return (location != null) ? location.isValid() : (handler == null || handler.isValid(text));
		}

	}

	/**
	 * One operator with its operand: leading operator, function prefixes with their open brackets,
	 * one L/V/R marker and trailing closing brackets. Its arg doubles as the accumulator when a
	 * later atomic expression merges into it.
	 */
	private class AtomicExprn {

		private final Expression parent;
		private final String atomicEquationStr;
		private char operand = '+';
		private String[] fcText;
		private ItemFactory.Item[] fcID;
		private boolean[] fcNegative;
		private TypeDoublet arg = new TypeDoublet();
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

		AtomicExprn(String atomicEquationStrSetter, Expression parent) {
			this.atomicEquationStr = atomicEquationStrSetter;
			this.parent = parent;
			compileAe();
		}

		/**
		 * Splits on '(' so that every piece before the last is one function prefix per open
		 * bracket, and the last piece holds the marker plus trailing ')'. Example "-sin(cos(V0))":
		 * fcText is ["sin","cos"], openBs 2, closeBs 2, argRef 0, argChar 'V'.
		 */
		private void compileAe() {
			targetAe = -1;
			nextAe = -1;
			String aeStr = atomicEquationStr;
			operand = aeStr.charAt(0);
			String[] fcTxt = aeStr.split("\\(");
			openBs = fcTxt.length - 1;
			fcText = new String[openBs];
			fcNegative = new boolean[openBs];
			for (int lf = fcText.length - 1; lf >= 0; lf--) {
				if (fcTxt[lf].isEmpty()) {
					// there is no function, this is for a given data
					// type
					fcText[lf] = DataFunction.NOP.name();
					fcNegative[lf] = false;
				} else if (fcTxt[lf].equalsIgnoreCase("-")) {
					// a negated bracket without function
					fcText[lf] = DataFunction.NOP.name();
					fcNegative[lf] = true;
				} else if (isOperand(fcTxt[lf].charAt(0))) {
					// there is a function, we may have a negative prefix
					fcNegative[lf] = ((fcTxt[lf].charAt(0) == '-'));
					fcText[lf] = fcTxt[lf].substring(1, fcTxt[lf].length());
				} else {
					fcNegative[lf] = false;
					fcText[lf] = fcTxt[lf];
				}
			}
			closeBs = 0;
			String ending = fcTxt[fcTxt.length - 1];
			// The lastIndexOf > 0 test stops before a ')' at position 0, so the ending always
			// keeps at least one character for the sign and marker checks below.
			while ((ending.lastIndexOf(")") > 0) && (!ending.isEmpty())) {
				// strip last close parenthesis and count
				ending = ending.substring(0, ending.length() - 1);
				closeBs++;
			}
			// strip prefix
			argNegative = (ending.charAt(0) == '-');
			if (isOperand(ending.charAt(0))) {
				ending = ending.substring(1);
			}
			if (ending.isEmpty()) {
				parent.getCfg().getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR,
						"Expression compilation error.", "Expression ends with operand or invalid literal.", this);
				return;
			}
			try {
				// The characters after the marker letter are the index into literalsSet, varSet or
				// refSet. Example: "L12" gives argChar 'L' and argRef 12. On a parse failure
				// argRef stays -1, which computeExpression reports.
				argRef = Integer.parseInt(ending.substring(1));
				argChar = ending.charAt(0);
			} catch (Exception e) {
				Jack jack = parent.getCfg().getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Expression computation error.",
						"#ERROR: Compile error in expression:" + parent.getExpression() + " at " + atomicEquationStr,
						parent);
			}

		}

		private void identifyFcID(int lf, TypeDoublet testArg) {
			if (testArg.t().dbt() == DataType.ITEM) {
				CfgItem ci = (CfgItem) testArg.o();
				if (ci != null) {
					ItemFactory.Item item = ci.getCfg().getType();
					if (item == UBaseItem.BLOB) {
						fcID[lf] = Blob.BlobFunction.getFcId(fcText[lf]);
					} else if (item == UBaseItem.BLOB_IMAGE) {
						fcID[lf] = Blob_Image.ImageFunction.getFcId(fcText[lf]);
					}
				}
			} else {
				fcID[lf] = DataFunction.getFcId(fcText[lf]);
			}
			if ((fcID[lf] == null) && (!fcText[lf].isEmpty())) {
				parent.cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Atomic Expression error.",
						"Hit invalid function: " + fcText[lf], parent);
			}
		}

		/**
		 * getter for argument reference. This references the literal set, the
		 * variable set or the location reference set.
		 * 
		 * @return argument reference
		 */
		int getArgRef() {
			return argRef;
		}

		TypeDoublet getArg() {
			return arg;
		}

		char argChar() {
			return this.argChar;
		}

		int getTargetAe() {
			return this.targetAe;
		}

		void setTargetAe(int targetAeSetter) {
			this.targetAe = targetAeSetter;
		}

		String getAtomicEquationStr() {
			return atomicEquationStr;
		}

		int getNextAe() {
			return this.nextAe;
		}

		void setNextAe(int nextAeSetter) {
			this.nextAe = nextAeSetter;
		}

		char getOperand() {
			return operand;
		}

		int getCurrentCloseBs() {
			return this.currentCloseBs;
		}

		boolean wasApplied() {
			return this.wasApplied;
		}

		boolean isCurrentLast() {
			return this.currentLast;
		}

		/**
		 * check whether this atomic expression has more open brackets than close
		 * brackets.
		 * 
		 * @return currentCloseBs < currentOpenBs
		 */
		boolean nowClauseOpener() {
			return currentCloseBs < currentOpenBs;
		}

		/**
		 * check whether this atomic expression has more close brackets than remaining
		 * open brackets, or is the current last one.
		 * 
		 * @return whether this atomic expression closes a clause.
		 */
		boolean nowClauseCloser() {
			return (currentCloseBs > currentOpenBs) || currentLast;
		}

		void setLast() {
			last = true;
		}

		// #C#
		void takeCloseBs(int closeBsToTake) {
			currentCloseBs += closeBsToTake;
			applyFunctions();
		}

		void takeLast() {
			currentLast = true;
		}

		// #C#
		void init(TypeDoublet argSetter) {
			if ((argSetter.t() == DataType.ITEM) && (argSetter.o() == null)) {
				System.out.println("WARNING: Atomic Expression init with item Object null.");
			}
			if (argNegative) {
				argSetter.no();
			}
			arg = TypeDoublet.clone(argSetter);
			if (argNegative) {
				// only negate a copy of the result - we do not negate the
				// expression itself. Otherwise we may have loops.
				arg.o(arg.no());
			}
			// The current counters are reset from the compiled counts on every init because
			// applyFunctions, takeCloseBs and takeLast consume and change them during a run.
			currentCloseBs = closeBs;
			currentOpenBs = openBs;
			currentLast = last;
			wasApplied = false;
			// Functions whose brackets open and close inside this atomic expression are applied
			// right away, before any merging.
			applyFunctions();
		}

		// #C#
		private void applyFc(ItemFactory.Item itemOfFcToApply, boolean fcNegative, TypeDoublet arg,
				boolean argNegative, Table parentForBlobs) {
			if ((itemOfFcToApply == DataFunction.NOP) || (itemOfFcToApply == null))
				return;
			else {
				// An item argument first gets the item-specific function. A DataFunction then
				// continues on the possibly changed argument.
				if (arg.t().isItem()) {
					UBaseItem.applyFunction(itemOfFcToApply, arg);
				}
				if (itemOfFcToApply instanceof DataFunction) {
					DataFunction idOfFcToApply = (DataFunction) itemOfFcToApply;
					// A conversion changes value and type first, and the new type then picks which
					// typed handler below runs.
					if (idOfFcToApply.isConversion()) {
						arg.o(UFormatter.convertDataType(arg, idOfFcToApply.conversionDt()));
						arg.t(idOfFcToApply.conversionDt());
					}
					if (arg.t().isSingle()) {
						switch (arg.t().dmt()) {

						case LONG:
							applyFcInteger(idOfFcToApply, fcNegative, arg, argNegative, parentForBlobs);
							break;
						case DOUBLE:
							applyFcReal(idOfFcToApply, fcNegative, arg, argNegative);
							break;
						case STRING:
							if (arg.t() == DataType.DATE_PARTIAL)
								applyFcDate(idOfFcToApply, fcNegative, arg, argNegative);
							else
								applyFcString(idOfFcToApply, fcNegative, arg);
							break;
						case CALENDAR:
							applyFcDate(idOfFcToApply, fcNegative, arg, argNegative);
							break;
						case NONE:
							applyFcNone(idOfFcToApply, arg, parentForBlobs);
							break;
						default:
							break;
						}
					} else {
						applyFcVector(idOfFcToApply, fcNegative, arg);
					}
				}
			}
		}

		/**
		 * Pairs the innermost open bracket with each available closing bracket and applies that
		 * bracket's function, working outward. Example: "+sin(cos(V0))" has 2 open and 2 close
		 * brackets, so cos is applied, then sin. In "+sin(V0*V1)" the sin waits until the later
		 * atomic expression hands over its ')'.
		 */
		private void applyFunctions() {
			if (fcID == null)
				fcID = new ItemFactory.Item[fcText.length];
			while ((currentOpenBs > 0) && (currentCloseBs > 0)) {
				currentOpenBs--;
				currentCloseBs--;
				// The function is resolved lazily against the argument type at first use: item
				// arguments look up blob or image functions, others look up DataFunction. The
				// result is then cached for all later rows.
				if (fcID[currentOpenBs] == null)
					identifyFcID(currentOpenBs, arg);
				applyFc(fcID[currentOpenBs], fcNegative[currentOpenBs], arg, argNegative, parent.parentTable);
			}
		}

		// #C#
		void apply(TypeDoublet target) {
			// Vector branch: if the base types differ, logical, concatenation and comparison
			// operators give false, while other operators leave the target unchanged. A single
			// value is wrapped as a one-element vector before combining.
			boolean argIsArray = arg.t().isVector();
			boolean trgIsArray = target.t().isVector();
			// An item target, such as an image cropped by an integer[] area, takes the single path.
			if (!(argIsArray || trgIsArray) || (target.t() == DataType.ITEM))
				applySingle(target);
			else {
				// one of them must be an array
				this.wasApplied = true;
				// for different data types, do nothing
				if (arg.t().dbt() != target.t().dbt()) {
					// set to false for logical, concatenation and comparison
					// operands
					if ((this.operand == '&') | (this.operand == '|') | (this.operand == '#') | (operand == '<')
							| (operand == '>') | (operand == '=')) {
						target.o(0L);
						target.t(DataType.BOOLEAN);
					}
					return;
				}
				// first, unify arrays and singles
				Vector<Object> argV, trgV;
				Vector<Object> vNew = null;
				if (argIsArray && trgIsArray) {
					vNew = null; // no action required
				} else {
					vNew = new Vector<Object>();
					if (argIsArray) {
						vNew.add(target.o());
					} else {
						vNew.add(arg.o());
					}
				}
				// unify arg and target
				argV = (argIsArray) ? ((Vector<Object>) arg.o()) : vNew;
				trgV = (trgIsArray) ? ((Vector<Object>) target.o()) : vNew;
				// prepare for one data type recognition for both
				DataType dvt = arg.t().dvt();

				if (operand == '#') {
					// concatenation of arrays
					if (argV != null) {
						if (trgV == null) {
							trgV = argV;
						} else {
							// Concatenation appends to the target's own vector in place.
							for (int i = 0; i < argV.size(); i++)
								trgV.add(argV.elementAt(i));
						}
					}
					target.o(trgV);
					target.t(target.t().dvt());

				} else if ((operand == '&') | (operand == '|') | (operand == '<') | (operand == '>')
						| (operand == '=')) {
					// comparison of text or numerical array
					int cond = UCompare.charToConditionInt(operand);
					target.o(UFormatter.booleanToInteger(UCompare.compare(trgV, cond, argV, dvt)));
					target.t(DataType.BOOLEAN);
				}

			}
		}

		// #C#
		private void applySingle(TypeDoublet target) {
			// An item target is handed to the image operator only for blob images; for any other
			// item the merge is recorded as done and the value stays unchanged.
			if (target.t() == DataType.ITEM) {
				CfgHandle cfg = (target.o() == null) ? null : ((CfgItem) (target.o())).getCfg();
				ItemFactory.Item item = (cfg == null) ? null : cfg.getType();
				if (item instanceof UBaseItem) {
					UBaseItem it = (UBaseItem) item;
					if (it == UBaseItem.BLOB_IMAGE)
						Blob_Image.apply(arg, target, this.operand);
				}
				this.wasApplied = true;
				return;
			}
			// both arguments are single entries from here on

			// use the data type's default value, if the element is null.
			Object argObj = (arg.o() == null) ? arg.t().getDefaultValue() : arg.o();
			// A null operand is replaced by its type's default value, so operators never see null
			// objects.
			DataType.Dst argDst = arg.t().dst();
			Object trgObj = (target.o() == null) ? target.t().getDefaultValue() : target.o();
			DataType.Dst trgDst = target.t().dst();

			if (operand == '+') {
				// In case of expressions in number and string, interpret
				// number as a character to concatenate.
				// Make an exception for number and calendar types, for those do a standard
				// addition in the type
				if (arg.t().isString() || target.t().isString()) {

					if (arg.t().isString() && target.t().isString()) {
						// String addition.
						target.o(trgObj + (String) argObj);
						target.t(DataType.STRING);

					} else if (arg.t().isString()) {
						// Arg is String
						String trgS = (String) UFormatter.convertDataType(target, DataType.STRING);
						target.o(trgS + argObj);
						target.t(DataType.STRING);
					} else {
						// arg is not a string
						target.o(trgObj + (String) UFormatter.convertDataType(arg, DataType.STRING));
						target.t(DataType.STRING);

					}
				} else if (arg.t().isCal() && (target.t().isNum())) {
					// Right hand arg is a duration, calendar operations are
					// performed in
					// simple days numbers, no exact days/months/sec
					Double argR = (Double) UFormatter.convertDataType(argObj, arg.t(), DataType.REAL);
					Double trgR = (trgDst == DataType.Dst.DOUBLE) ? (Double) trgObj : new Double((Long) trgObj);
					assert argR != null;
					Double sum = trgR + argR;
					if (trgDst == DataType.Dst.DOUBLE) {
						target.o(sum);
					} else {
						target.o(Long.valueOf(sum.longValue()));
					}

				} else if (target.t().isCal() && (arg.t().isNum())) {
					// left hand arg is a duration.
					Double trgR = (Double) UFormatter.convertDataType(trgObj, target.t(), DataType.REAL);
					Double argR = (argDst == DataType.Dst.DOUBLE) ? (Double) argObj : new Double((Long) argObj);
					assert trgR != null;
					Double sum = argR + trgR;
					target.o(UFormatter.convertDataType(sum, DataType.REAL, target.t()));

				} else if (arg.t().isCal() && (target.t().isCal())) {
					// both are calendar elements.
					Double argS = (Double) UFormatter.convertDataType(argObj, arg.t(), DataType.REAL);
					Double trgS = (Double) UFormatter.convertDataType(trgObj, target.t(), DataType.REAL);
					assert argS != null;
					assert trgS != null;
					target.o(UFormatter.convertDataType(argS + trgS, DataType.REAL, target.t()));

				} else if (arg.t().isNum() && (target.t().isNum())) {

					if (arg.t().isInt() && target.t().isInt()) {
						// both are Integer numbers
						target.o((Long) argObj + (Long) trgObj);
						if ((target.t() == DataType.BOOLEAN) && (arg.t() == DataType.TIME)) {
							target.o((Long) argObj + (Long) trgObj);
						}

					} else if (target.t().isInt() && !arg.t().isInt()) {
						// one is integer and the other is floating point
						// number
						long trgL = (Long) trgObj;
						target.o((Double) argObj + trgL);
						// adjust type to floating point.
						target.t(DataType.REAL);

					} else if (!target.t().isInt() && arg.t().isInt()) {
						// one is integer and the other is floating point
						// number
						target.o((Long) argObj + (Double) trgObj);

					} else if (!target.t().isInt() && !arg.t().isInt()) {
						// both are floating point numbers
						target.o((Double) argObj + (Double) trgObj);
					}
				}

			} else if (operand == '-') {
				// The argument was already negated on init, therefore the
				// difference is computed as a sum.
				if (arg.t().isNum() && (target.t().isString())) {
					// The argument was negated on init, so subtracting n shortens the string by n
					// characters from the end. Example: "abcdef"-2 gives "abcd"; "abc"-5 gives "",
					// and a negative n leaves the string unchanged.
					String trgS = (String) trgObj;
					if (arg.t().isInt()) {
						long argI = (Long) argObj;
						int endI = trgS.length() + (int) argI;
						if (endI <= 0) {
							target.o("");
						} else if (endI >= trgS.length())
							target.o(trgS);
						else
							target.o(trgS.substring(0, endI));
					}

				} else if (arg.t().isCal() && (target.t().isNum())) {
					// Right hand arg is a duration, calendar operations are
					// performed in
					// simple days numbers, no exact days/months/sec
					Double argR = (Double) UFormatter.convertDataType(argObj, arg.t(), DataType.REAL);
					Double trgR = (trgDst == DataType.Dst.DOUBLE) ? (Double) trgObj : new Double((Long) trgObj);
					assert argR != null;
					Double diff = trgR + argR;
					if (trgDst == DataType.Dst.DOUBLE) {
						target.o(diff);
					} else {
						target.o(Long.valueOf(diff.longValue()));
					}

				} else if (target.t().isCal() && (arg.t().isNum())) {
					// left hand arg is a duration.
					Double trgR = (Double) UFormatter.convertDataType(trgObj, target.t(), DataType.REAL);
					Double argR = (argDst == DataType.Dst.DOUBLE) ? (Double) argObj : new Double((Long) argObj);
					assert trgR != null;
					Double diff = trgR + argR;
					target.o(UFormatter.convertDataType(diff, DataType.REAL, target.t()));

				} else if (arg.t().isCal() && (target.t().isCal())) {
					// both are calendar elements.
					if ((arg.o() != null) || (target.o() != null)) {
						Double argS = (Double) UFormatter.convertDataType(argObj, arg.t(), DataType.REAL);
						Double trgS = (Double) UFormatter.convertDataType(trgObj, target.t(), DataType.REAL);
						assert argS != null;
						assert trgS != null;
						target.o(UFormatter.convertDataType(trgS + argS, DataType.REAL, target.t()));
					}

				} else if (arg.t().isNum() && (target.t().isNum())) {

					if (arg.t().isInt() && target.t().isInt()) {
						// both are Integer numbers
						target.o((Long) argObj + (Long) trgObj);

					} else if (target.t().isInt() && !arg.t().isInt()) {
						// one is integer and the other is floating point
						// number
						target.o((Double) argObj + (Long) trgObj);
						// adjust type to floating point.
						target.t(DataType.REAL);

					} else if (!target.t().isInt() && arg.t().isInt()) {
						// one is integer and the other is floating point
						// number
						target.o((Long) argObj + (Double) trgObj);

					} else if (!target.t().isInt() && !arg.t().isInt()) {
						// both are floating point numbers
						target.o((Double) argObj + (Double) trgObj);
					}
				}

			} else if ((operand == '*') | (operand == '/')) {
				// In case Strings are involved, duplicate the String by a
				// given
				// numerical number of repetitions. The maximum is
				// MAX_STRING_MULTIPLICATION.
				if (arg.t().isNum() && (target.t().isNum())) {
					// numbers are straight-forward to multiply or
					// divide

					if (arg.t().isInt() && target.t().isInt()) {
						long argL = (Long) argObj;
						long trgL = (Long) trgObj;
						if (operand == '*') {
							target.o(trgL * argL);
						} else {
							// Division by zero saturates instead of throwing: Long.MIN_VALUE for a
							// negative dividend, Long.MAX_VALUE otherwise, including 0/0. Other
							// integer division truncates toward zero, so -7/2 gives -3.
							if (argL == 0L) {
								if (trgL < 0L)
									target.o(Long.MIN_VALUE);
								else
									target.o(Long.MAX_VALUE);
							} else {
								target.o(trgL / argL);
							}
						}

					} else {
						Double argD;
						Double trgD;
						if (target.t().isInt()) {
							long trgL = (Long) trgObj;
							trgD = (double) trgL;
							argD = (Double) argObj;
						} else if (arg.t().isInt()) {
							long argL = (Long) argObj;
							argD = (double) argL;
							trgD = (Double) trgObj;
						} else {
							argD = (Double) argObj;
							trgD = (Double) trgObj;
						}
						if (operand == '*') {
							target.o(trgD * argD);
						} else {
							// The real division by zero likewise gives -Double.MAX_VALUE or
							// Double.MAX_VALUE depending on the dividend's sign.
							if (argD == 0.0) {
								if (trgD < 0.0)
									target.o(-Double.MAX_VALUE);
								else
									target.o(Double.MAX_VALUE);
							} else {
								target.o(trgD / argD);
							}
						}
						// set data type to real in case a division yielded
						// a fraction.
						if (target.t().isInt())
							target.t(DataType.REAL);
					}

				} else // mixed Num and String
				if (((arg.t().isString() && target.t().isNum() && trgDst == DataType.Dst.LONG)
						|| ((target.t().isString() && arg.t().isNum() && argDst == DataType.Dst.LONG)))) {
					// try duplicating a String by a given number
					String str;
					long num;
					if (arg.t().isString()) {
						str = (String) argObj;
						num = (Long) trgObj;
					} else {
						str = (String) trgObj;
						num = (Long) argObj;
					}
					if (operand == '*') {
						String res = "";
						// Repetition is capped at MAX_STRING_MULTIPLICATION copies, and a count of
						// 0 or less gives "". Example: "ab"*3 gives "ababab".
						for (int i = 0; (i < num) && (i < MAX_STRING_MULTIPLICATION); i++) {
							res += str;
						}
						target.o(res);
					} else if (str.length() == 0) {
						target.o("");
					} else if (arg.t().isString()) {
						// right part
						int endI = str.length() - (int) num;
						if (endI <= 0) {
							target.o(str);
						} else if (endI >= str.length())
							target.o("");
						else
							target.o(str.substring(0, (int) num));
					} else {
						// left part
						int cutAt = str.length() - (int) num;
						if (cutAt > str.length())
							target.o("");
						else if (cutAt >= 0)
							target.o(str.substring(cutAt));
					}
					target.t(DataType.STRING);

				} else if (arg.t().isString() && target.t().isString()) {
					// take left and right part
					if (operand == '*') {
						// left part
						try {
							// The argument is used as a regular expression by String.split.
							// Example: "a,b,c"*"," gives "a", and "a,b,c"/"," gives "b,c". If it
							// does not match, '*' keeps the whole string and '/' gives "".
							target.o(((String) trgObj).split((String) argObj, 2)[0]);
						} catch (Exception e) {
							target.o(trgObj);
						}
					} else if (operand == '/') {
						// right part
						try {
							target.o(((String) trgObj).split((String) argObj, 2)[1]);
						} catch (Exception e) {
							target.o("");
						}
					}
				}

			} else if (operand == '%') {
				if (arg.t().isNum() && (target.t().isNum())) {

					if (arg.t().isInt() && target.t().isInt()) {
						long argL = (Long) argObj;
						long trgL = (Long) trgObj;
						if (argL == 0L) {
							target.o(trgL);
						} else {
							// The integer remainder takes the dividend's sign (-7 % 3 gives -1),
							// while the real branch below uses floor (-7.0 % 3 gives 2.0). A zero
							// divisor leaves the target unchanged.
							target.o(trgL - (trgL / argL) * argL);
						}

					} else {
						double argD, trgD;
						argD = (arg.t().isInt()) ? (double) (Long) argObj : (double) (Double) argObj;
						trgD = (target.t().isInt()) ? (double) (Long) trgObj : (double) (Double) trgObj;
						if (argD == 0.0) {
							target.o(trgD);
						} else {
							target.o(trgD - Math.floor(trgD / argD) * argD);
						}
						// set data type to real
						target.t(DataType.REAL);
					}
				}

			} else if (operand == '^') {
				if (arg.t().isNum() && (target.t().isNum())) {
					// exponentiation via logarithm
					double argD, trgD;
					argD = (arg.t().isInt()) ? (double) (Long) argObj : (double) (Double) argObj;
					trgD = (target.t().isInt()) ? (double) (Long) trgObj : (double) (Double) trgObj;
					// The power is computed as exp(log(base)*|exponent|), with a negative exponent
					// giving the reciprocal. Example: 2^-3 gives 1/exp(3·ln 2) = 0.125. A negative
					// base has no real logarithm and gives NaN, and the result is always REAL.
					trgD = Math.log(trgD);
					boolean argDnegative = argD < 0.0;
					if (argDnegative)
						argD = -argD;
					double resD;
					// The result is capped at Double.MAX_VALUE before exp would overflow, that is,
					// once the product passes ln(Double.MAX_VALUE), about 709.78.
					if (trgD * argD > Math.log(Double.MAX_VALUE)) {
						resD = Double.MAX_VALUE;
					} else {
						resD = Math.exp(trgD * argD);
					}
					if (argDnegative)
						resD = 1.0 / resD;
					target.o(resD);
					// set data type to real
					target.t(DataType.REAL);
				}

			} else if ((operand == '&') | (operand == '|') | (operand == '#')) {
				// Boolean operands are combined logically and integer operands bitwise; '#' is
				// exclusive or in both cases. Any other pairing falls back to a comparison through
				// UCompare.
				if (arg.t().isBool() && target.t().isBool()) {
					// Handle boolean AND, OR, XOR as true, false
					boolean argB = UFormatter.integerToBoolean((Long) argObj);
					boolean trgB = UFormatter.integerToBoolean((Long) trgObj);
					if (operand == '&')
						target.o(UFormatter.booleanToInteger(argB & trgB));
					else if (operand == '|')
						target.o(UFormatter.booleanToInteger(argB | trgB));
					else if (operand == '#')
						target.o(UFormatter.booleanToInteger(argB ^ trgB));
				} else if (arg.t().isInt() && target.t().isInt()) {
					// bitwise operations for integers
					long argL = (Long) argObj;
					long trgL = (Long) trgObj;
					if (operand == '&')
						target.o(argL & trgL);
					else if (operand == '|')
						target.o(argL | trgL);
					else if (operand == '#')
						target.o(argL ^ trgL);
				} else
				// String exclusive OR with a single "*" as wildcard yields true.
				if (arg.t().isString() && target.t().isString() && (operand == '#')
						&& (((String) (arg.o())).equalsIgnoreCase("*"))) {
					target.o(1L);
					target.t(DataType.BOOLEAN);
				} else {
					int cond = UCompare.charToConditionInt(operand);
					target.o(UFormatter.booleanToInteger(
							UCompare.compareSingle(target.o(), target.t(), cond, arg.o(), arg.t())));
					target.t(DataType.BOOLEAN);
				}

			} else if ((operand == '<') | (operand == '>') | (operand == '=')) {
				// return a boolean data type. Integer values are compared as
				// real values.
				int cond = UCompare.charToConditionInt(operand);
				// Integer operands are promoted to REAL before comparing, so 2 = 2.0 is true. This
				// changes only this atomic expression's own copy, which is rebuilt on the next
				// init.
				if (arg.t().isNum() && (argDst == DataType.Dst.LONG)) {
					arg.t(DataType.REAL);
					if (arg.o() != null)
						arg.o(new Double((Long) arg.o()));
				}
				if (target.t().isNum() && (trgDst == DataType.Dst.LONG)) {
					target.t(DataType.REAL);
					if (target.o() != null)
						target.o(new Double((Long) target.o()));
				}
				target.o(UFormatter
						.booleanToInteger(UCompare.compareSingle(target.o(), target.t(), cond, arg.o(), arg.t())));
				target.t(DataType.BOOLEAN);

			}
			this.wasApplied = true;
		}
	}
}
