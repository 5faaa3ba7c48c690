package org.garnomex.c.uBase;

import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Named variables held for a parent object.
 * 
 *
 */
class VarHandler {

	private final String parentName;
	private final Vector<TypeDoublet> vars;
	private final Vector<String> varNames;

	VarHandler(String parentName) {
		this.parentName = parentName;
		this.vars = new Vector<TypeDoublet>();
		this.varNames = new Vector<String>();
	}

	void removeAllVars() {
		vars.removeAllElements();
		varNames.removeAllElements();
	}

	/**
	 * Matching is case-insensitive and the first match wins. Returns -1 if the name is absent.
	 */
	int getVarIndex(String varNameSimple) {
		int i = 0;
		for (String s : varNames) {
			if (varNameSimple.equalsIgnoreCase(s))
				return i;
			i++;
		}
		return -1;
	}

	String getVarName(int i) {
		if (i < 0)
			return null;
		if (i >= vars.size())
			return null;
		return varNames.elementAt(i);
	}

	private boolean varIntAllowed(int i) {
		return i >= 0 && i < vars.size();
	}

	/**
	 * Drops the index part, e.g. "$a$3" and "$a$$i" both look up "$a". The name must have at least
	 * one character.
	 */
	int getVarIndexFull(String varNameFull) {
		// remove the $ sign
		String vnwod = varNameFull.substring(1);
		if (vnwod.contains("$")) {
			return getVarIndex("$" + vnwod.split("\\$", 2)[0]);
		} else {
			return getVarIndex(varNameFull);
		}
	}

	void setVar(int varInt, TypeDoublet setter) {
		if (varIntAllowed(varInt)) {
			vars.setElementAt(setter, varInt);
		}
	}

	String setVar(String varName, TypeDoublet setter) {
		int i = getVarIndex(varName);
		if (i == -1) {
			varNames.add(varName);
			vars.add(setter);
			// Blue marks a known variable in compiled HTML; bold red marks an unknown one.
			return "<font color=\"#0000A0\">" + varName + "</font>";
		}
		if (varIntAllowed(i)) {
			vars.setElementAt(setter, i);
			return "<font color=\"#0000A0\">" + varName + "</font>";
		} else
			return "<font color=\"#C00000\"><b>" + varName + "</b></font>";
	}

	/**
	 * Sets a variable to a value. Does nothing and returns the setter text
	 * marked as error when the variable index is not valid.
	 * 
	 * @param varInt    >= 0: Id of variable in the vector of variables.
	 * @param setterStr is the text to be parsed and the value to be set.
	 */
	private String setVar(int varInt, String setterStr) {
		if (!varIntAllowed(varInt)) {
			return "<font color=\"#C00000\"><b>" + setterStr + "</b></font>";
		} else {
			char c = setterStr.length() > 0 ? setterStr.charAt(0) : '?';
			// A setter in quotes names a new type rather than a value. An existing non-null value
			// is converted to that type; otherwise only the type changes.
			if (c == '\'' & setterStr.length() > 1 & setterStr.endsWith("'")) {
				DataType dt = DataType.getType(setterStr.substring(1, setterStr.length() - 1));
				if (dt != vars.elementAt(varInt).t() & vars.elementAt(varInt).o() != null) {
					vars.setElementAt(new TypeDoublet(dt, UFormatter.convertDataType(vars.elementAt(varInt), dt)),
							varInt);
				} else if (dt != vars.elementAt(varInt).t()) {
					vars.setElementAt(new TypeDoublet(dt), varInt);
				}
			} else if (vars.elementAt(varInt).t().dbt() == DataType.UNDEFINED || vars.elementAt(varInt).t() == null) {
				vars.setElementAt(UFormatter.parseTD(setterStr, null), varInt);
			} else {
				vars.setElementAt(UFormatter.parseTD(setterStr, vars.elementAt(varInt).t()), varInt);
			}
		}
		return setterStr;
	}

	/**
	 * Sets a variable to a value. Creates a new variable container, if not yet
	 * available.
	 * 
	 * @param nameStr   is the name of the variable.
	 * @param setterStr is the text to be parsed and the value to be set.
	 */
	String setVar(String nameStr, String setterStr) {
		int varInt = getVarIndex(nameStr);
		if (varInt == -1) {
			varNames.add(nameStr);
			// A new variable starts with an empty TypeDoublet, which then receives the parsed
			// setter.
			vars.add(new TypeDoublet());
			varInt = vars.size() - 1;
		}
		return "<font color=\"#0000A0\">" + nameStr  + "</font>" + " " + setVar(varInt, setterStr) ;
	}

	/**
	 * Get the value of a variable, which might have an indexing part at the end (
	 * more than one $ in the varName).
	 * 
	 * @param varName the name of the variable, starting with the $ sign.
	 * @return the TypeDoublet value of the (indexed) variable. 
	 */
	TypeDoublet getVar(String varName) {
		int indexI = -1;
		String name;
		// The index follows the second '$'. It is either a literal integer ("$v$2") or another
		// variable holding a non-null INT ("$v$$i").
		int posDollar = varName.indexOf('$',1);
		if (posDollar > 0) {
			name = varName.substring(0, posDollar);
			String index = varName.substring(posDollar + 1);
			if (index.startsWith("$")) {
				TypeDoublet td = getVar(index);
				if (td != null && td.t() == DataType.INT && td.o() != null)
					indexI = (int) ((Long) td.o()).intValue();
			} else if (UFormatter.isInteger(index)) {
				Long tl = (Long) UFormatter.parse(index, DataType.INT);
				assert tl != null;
				indexI = tl.intValue();
			}
		} else {
			name = varName;
		}
		int i = getVarIndex(name);
		// A missing or non-integer index returns the whole variable.
		if (varIntAllowed(i) && indexI < 0) {
			return vars.elementAt(i);
		} else if (varIntAllowed(i)) {
			TypeDoublet td = vars.elementAt(i);
			if (!td.t().isVector())
				return td;
			@SuppressWarnings("unchecked")
			Vector<Object> to = (Vector<Object>) td.o();
			// An index beyond the vector yields an empty value of the element type instead of
			// failing.
			if (to != null && indexI < to.size())
				return new TypeDoublet(td.t().dbt(), to.elementAt(indexI));
			else
				return new TypeDoublet(td.t().dbt());
		} else
			return null;
	}

	String getCompiledHtml(String varName) {
		int i = getVarIndex(varName);
		if (varIntAllowed(i)) {
			return "<font color=\"#0000A0\">" + varName + "</font>";
		} else {
			return "<font color=\"#C00000\"><b>" + varName + "</b></font>";
		}
	}

	boolean isValid(String varName) {
		int i = getVarIndex(varName);
		return varIntAllowed(i);
	}

	/**
	 * Returns the stored instance, so changes to it affect the variable. Use getVarCopy for a
	 * clone.
	 */
	TypeDoublet getVar(int varInt) {
		if (varIntAllowed(varInt)) {
			return vars.elementAt(varInt);
		} else
			return null;
	}

	TypeDoublet getVarCopy(int varInt) {
		if (varIntAllowed(varInt)) {
			return TypeDoublet.clone(vars.elementAt(varInt));
		} else
			return null;
	}

	String getParentName() {
		return parentName;
	}
	
	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.VarHandler for Table " + parentName;
	}

	String varsStr() {
		if (varNames.size() == 0)
			return "<empty varHandler>";
		String ret = "";
		for (int i = 0; i < varNames.size(); i++) {
			String varStrg = vars.elementAt(i).toString();
			// Each value is cut to 70 characters and its newlines are escaped, so every variable
			// occupies exactly one line.
			if (varStrg.length() > 70)
				varStrg = varStrg.substring(0, 70) + "  ....";
			varStrg = varStrg.replace("\n", "\\n");
			ret += (varNames.elementAt(i) + ": " + varStrg + " [" + vars.elementAt(i).t() + "]\n");
		}
		return ret.substring(0, ret.length() - 1);
	}

}
