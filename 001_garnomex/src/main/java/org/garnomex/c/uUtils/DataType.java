package org.garnomex.c.uUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * The system knows two aspects on data (also called attributes): representation and type. The representation defines
 * the kind, how to store the data. The data type extends that by the meaning.
 *
 * For example there is "boolean", which is a data type and is represented by a long.
 * <li>Representation: we know the representation types "long, double, complex, string, calendar, item". A "complex" is
 * stored as a Double[2], a date is stored as "Calendar".</li>
 * <li>Data type: because of the complex nature of Java: we have two representations of "date": as java Calendar and as
 * date string. Each data type also has a vector variant.</li>
 */
public enum DataType implements ItemFactory.Item {

    /**
     * The arguments are structure type, extended type, type name and icon name. The type name is
     * the lookup key for getType and part of the enum id. Several types share an icon, for example
     * RANGE uses "real" and BLOB_ID uses "int".
     */
    INT(Dst.LONG, Dt.INT, "integer", "int"),
    COLOR(Dst.LONG, Dt.COLOR, "color", "color"),
    REAL(Dst.DOUBLE, Dt.REAL, "real", "real"),
    RANGE(Dst.DOUBLE, Dt.RANGE, "range", "real"),
    COMPLEX(Dst.COMPLEX, Dt.COMPLEX, "complex", "complex"),
    STRING(Dst.STRING, Dt.STRING, "string", "string"),
    BOOLEAN(Dst.LONG, Dt.BOOLEAN, "boolean", "boolean"),
    DATE(Dst.CALENDAR, Dt.DATE, "date", "date"),
    TIME(Dst.DOUBLE, Dt.TIME, "time", "time"),
    DATE_TIME(Dst.CALENDAR, Dt.DATE_TIME, "dateTime", "date"),
    DATE_PARTIAL(Dst.STRING, Dt.DATE_PARTIAL, "datePartial", "date"),
    BLOB_ID(Dst.LONG, Dt.BLOB_ID, "blobId", "int"),
    ENUM(Dst.STRING, Dt.ENUM, "enum", "enum"),
    ITEM(Dst.ITEM, Dt.ITEM, "item", "item"),

    /**
     * Vector constants keep the structure type of their base type and differ only by name, type
     * name and icon.
     */
    INT_VECTOR(Dst.LONG, Dt.INT_VECTOR, "integer[]", "int_vector"),
    COLOR_VECTOR(Dst.LONG, Dt.COLOR_VECTOR, "color[]", "color_vector"),
    REAL_VECTOR(Dst.DOUBLE, Dt.REAL_VECTOR, "real[]", "real_vector"),
    RANGE_VECTOR(Dst.DOUBLE, Dt.RANGE_VECTOR, "range[]", "real_vector"),
    COMPLEX_VECTOR(Dst.COMPLEX, Dt.COMPLEX_VECTOR, "complex[]", "complex_vector"),
    STRING_VECTOR(Dst.STRING, Dt.STRING_VECTOR, "string[]", "string_vector"),
    BOOLEAN_VECTOR(Dst.LONG, Dt.BOOLEAN_VECTOR, "boolean[]", "boolean_vector"),
    DATE_VECTOR(Dst.CALENDAR, Dt.DATE_VECTOR, "date[]", "date_vector"),
    TIME_VECTOR(Dst.DOUBLE, Dt.TIME_VECTOR, "time[]", "time_vector"),
    DATE_TIME_VECTOR(Dst.CALENDAR, Dt.DATE_TIME_VECTOR, "dateTime[]", "date_vector"),
    DATE_PARTIAL_VECTOR(Dst.STRING, Dt.DATE_PARTIAL_VECTOR, "datePartial[]", "date_vector"),
    BLOB_ID_VECTOR(Dst.LONG, Dt.BLOB_ID_VECTOR, "blobId[]", "int_vector"),
    ENUM_VECTOR(Dst.STRING, Dt.ENUM_VECTOR, "enum[]", "enum_vector"),
    ITEM_VECTOR(Dst.ITEM, Dt.ITEM_VECTOR, "item[]", "item_vector"),

    UNDEFINED(Dst.UNDEFINED, Dt.UNDEFINED, "undefined", "default"),
    UNDEFINED_VECTOR(Dst.UNDEFINED, Dt.UNDEFINED, "undefined[]", "default");

    /**
     * Number of digits of a blob id.
     */
    public static final int BLOB_ID_DIGITS = 5;

    /**
     * Definition of the <b>Data Structure Types</b>. They are
     * <ul>
     * <li>Long (-9223372036854775808 to 9223372036854775807)</li>
     * <li>Double ( -1.7976931348623157E308 to 1.7976931348623157E308 )</li>
     * <li>Complex ( (double, double) )</li>
     * <li>String</li>
     * <li>Calendar ("0001-01-01" to "9999-12-31", includes time)</li>
     * <li>Item</li>
     * <li>Undefined</li>
     * </ul>
     *
     */
    public static enum Dst {
        LONG,
        DOUBLE,
        COMPLEX,
        STRING,
        CALENDAR,
        ITEM,
        UNDEFINED
    }

    /**
     * Definition of the extended data types, each as single value and as vector.
     */
    public static enum Dt {
        INT, COLOR, REAL, RANGE, COMPLEX, STRING, BOOLEAN, DATE, TIME, DATE_TIME, DATE_PARTIAL, BLOB_ID, ENUM, ITEM,
        INT_VECTOR, COLOR_VECTOR, REAL_VECTOR, RANGE_VECTOR, COMPLEX_VECTOR, STRING_VECTOR, BOOLEAN_VECTOR,
        DATE_VECTOR, TIME_VECTOR, DATE_TIME_VECTOR, DATE_PARTIAL_VECTOR, BLOB_ID_VECTOR, ENUM_VECTOR, ITEM_VECTOR,
        UNDEFINED, UNDEFINED_VECTOR
    }

    /**
     * The Java class of the data attribute, on which basis all mathematical computations are performed on.
     */
    public static enum Dmt {
        LONG, DOUBLE, COMPLEX, STRING, CALENDAR, NONE
    };

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;

    /**
     * The unique name of the data type. It is also the key for the data type
     */
    private final String name;

    /**
     * The extended data type of the item, a further classification of the values (numbers, dates, string, complex, item,
     * vectors).
     */
    private final Dt dataType;

    /**
     * The data structure type of the data, classifying the data (long, double, complex, string, calendar, item,
     * undefined).
     */
    private final Dst dataStructureType;

    /**
     * The base type of this data: if this type is a vector then the base type is single
     */
    private DataType dataBaseType;

    /**
     * The mathematical type of this data.
     */
    private Dmt dataMathematicalType;

    /**
     * The vector data type for this data type: if this type is a already a vector then it is this one
     */
    private DataType dataVectorType;

    private final boolean hasNegative;
    private final boolean isNumber;
    private final boolean isInteger;
    private final boolean isBoolean;
    private final boolean isCalendar;
    private final boolean isString;
    private final boolean isVector;
    private final boolean isSingle;
    private final boolean isItem;

    private final boolean useMinMax;
    private Object defaultValue;

    /**
     * Minimum default value, as literal string.
     */
    private final String defaultMin;

    /**
     * Initial default value, as literal string.
     */
    private final String defaultInitial;

    /**
     * Maximum default value, as literal string.
     */
    private final String defaultMax;

    /**
     * Only single types have a case here; vector types and UNDEFINED fall to false. COMPLEX
     * accepts any double[], whatever its length.
     */
    private static boolean classMatchesTypeSingle(DataType dt, Object o) {
        switch (dt) {
        case INT:
        case COLOR:
        case BOOLEAN:
        case BLOB_ID:
            return o instanceof Long;
        case REAL:
        case RANGE:
        case TIME:
            return o instanceof Double;
        case COMPLEX:
            return o instanceof double[];
        case STRING:
        case DATE_PARTIAL:
        case ENUM:
            return o instanceof String;
        case DATE:
        case DATE_TIME:
            return o instanceof Calendar;
        case ITEM:
            return o instanceof CfgItem;
        default:
            return false;
        }
    }

    /**
     * check, if an object's class matches this data type.
     * 
     * @param o
     *            to be checked.
     * @return true, if the class matches
     */
    public boolean classMatchesType(Object o) {
        // Objects that are not a Vector never match a vector type.
        if (isVector) {
            if (o instanceof Vector<?>) {
                Vector<Object> v = (Vector<Object>) o;
                // An empty vector matches every vector type. Only the first element is inspected,
                // so a vector passes if its first element fits.
                return (v.size() == 0) || classMatchesTypeSingle(dbt(), v.firstElement());
            } else
                return false;
        } else
            return classMatchesTypeSingle(this, o);
    }

    /**
     * Maps both the single and the vector constant to the single one. Anything unmatched ends in
     * UNDEFINED.
     */
    private static DataType dbt(DataType.Dt dataType) {
        switch (dataType) {
        case INT:
            return INT;
        case INT_VECTOR:
            return INT;
        case COLOR:
            return COLOR;
        case COLOR_VECTOR:
            return COLOR;
        case REAL:
            return REAL;
        case REAL_VECTOR:
            return REAL;
        case RANGE:
            return RANGE;
        case RANGE_VECTOR:
            return RANGE;
        case COMPLEX:
            return COMPLEX;
        case COMPLEX_VECTOR:
            return COMPLEX;
        case STRING:
            return STRING;
        case STRING_VECTOR:
            return STRING;
        case BOOLEAN:
            return BOOLEAN;
        case BOOLEAN_VECTOR:
            return BOOLEAN;
        case DATE:
            return DATE;
        case DATE_VECTOR:
            return DATE;
        case TIME:
            return TIME;
        case TIME_VECTOR:
            return TIME;
        case DATE_TIME:
            return DATE_TIME;
        case DATE_TIME_VECTOR:
            return DATE_TIME;
        case DATE_PARTIAL:
            return DATE_PARTIAL;
        case DATE_PARTIAL_VECTOR:
            return DATE_PARTIAL;
        case BLOB_ID:
            return BLOB_ID;
        case BLOB_ID_VECTOR:
            return BLOB_ID;
        case ENUM:
            return ENUM;
        case ENUM_VECTOR:
            return ENUM;
        case ITEM:
            return ITEM;
        case ITEM_VECTOR:
            return ITEM;
        case UNDEFINED:
            return UNDEFINED;
        case UNDEFINED_VECTOR:
            return UNDEFINED;
        default:
            return UNDEFINED;
        }
    }

    /**
     * Return the vector data type corresponding to the data type. Vector data types return themselves.
     * 
     * @param dataType
     *            of any
     * @return corresponding vector type
     */
    private static DataType dvt(DataType.Dt dataType) {
        // UNDEFINED and UNDEFINED_VECTOR both reach the default branch and yield UNDEFINED_VECTOR.
        switch (dataType) {
        case INT:
            return INT_VECTOR;
        case INT_VECTOR:
            return INT_VECTOR;
        case COLOR:
            return COLOR_VECTOR;
        case COLOR_VECTOR:
            return COLOR_VECTOR;
        case REAL:
            return REAL_VECTOR;
        case REAL_VECTOR:
            return REAL_VECTOR;
        case RANGE:
            return RANGE_VECTOR;
        case RANGE_VECTOR:
            return RANGE_VECTOR;
        case COMPLEX:
            return COMPLEX_VECTOR;
        case COMPLEX_VECTOR:
            return COMPLEX_VECTOR;
        case STRING:
            return STRING_VECTOR;
        case STRING_VECTOR:
            return STRING_VECTOR;
        case BOOLEAN:
            return BOOLEAN_VECTOR;
        case BOOLEAN_VECTOR:
            return BOOLEAN_VECTOR;
        case DATE:
            return DATE_VECTOR;
        case DATE_VECTOR:
            return DATE_VECTOR;
        case TIME:
            return TIME_VECTOR;
        case TIME_VECTOR:
            return TIME_VECTOR;
        case DATE_TIME:
            return DATE_TIME_VECTOR;
        case DATE_TIME_VECTOR:
            return DATE_TIME_VECTOR;
        case DATE_PARTIAL:
            return DATE_PARTIAL_VECTOR;
        case DATE_PARTIAL_VECTOR:
            return DATE_PARTIAL_VECTOR;
        case BLOB_ID:
            return BLOB_ID_VECTOR;
        case BLOB_ID_VECTOR:
            return BLOB_ID_VECTOR;
        case ENUM:
            return ENUM_VECTOR;
        case ENUM_VECTOR:
            return ENUM_VECTOR;
        case ITEM:
            return ITEM_VECTOR;
        case ITEM_VECTOR:
            return ITEM_VECTOR;
        default:
            return UNDEFINED_VECTOR;
        }
    }

    /**
     * Return the mathematical type of a data type.
     * 
     * @param dt
     *            of any
     * @return corresponding Dmt type
     */
    private static Dmt dmt(DataType dt) {
        // isInteger is tested before isNumber because every LONG-backed type is also a number.
        // BOOLEAN, COLOR and BLOB_ID therefore compute as Dmt.LONG. DATE_PARTIAL is stored as a
        // String but computes as CALENDAR. ITEM and UNDEFINED yield NONE.
        if (dt.isInteger)
            return Dmt.LONG;
        else if (dt.isNumber)
            return Dmt.DOUBLE;
        else if (dt.dst() == Dst.COMPLEX)
            return Dmt.COMPLEX;
        else if (dt.dst() == Dst.CALENDAR | dt.dbt() == DATE_PARTIAL)
            return Dmt.CALENDAR;
        else if (dt.dst() == Dst.STRING)
            return Dmt.STRING;
        else
            return Dmt.NONE;
    }

    /**
     * helper function to create a definition string from a type, the default values.
     * 
     * @param type
     *            to build for
     * @param init
     *            default value
     * @param useMinMax
     *            flag to control. If set, min and max values are added, if null is given use type specific fixpoints.
     * @param min
     *            value
     * @param max
     *            value
     * @return definition string
     */
    private static String buildDefinition(DataType type, String init, boolean useMinMax, String min, String max) {
        // The definition starts with "$[", the enum id, ":1," and the encoded initial value. Every
        // element is encoded against the comma separator because commas delimit the elements.
        String defaultDefinition = "$[" + type.getEnumId() + ":" + 1 + ","
                + UFormatter.encodeElement(init, ",");
        // Bounds are appended only when useMinMax is set. A null min or max falls back to the
        // type's own default literal.
        if (useMinMax) {
            if (min != null)
                defaultDefinition += "," + UFormatter.encodeElement(min, ",");
            else
                defaultDefinition += "," + UFormatter.encodeElement(type.defaultMin, ",");
            if (max != null)
                defaultDefinition += "," + UFormatter.encodeElement(max, ",") + "]";
            else
                defaultDefinition += "," + UFormatter.encodeElement(type.defaultMax, ",") + "]";
        } else
            defaultDefinition += "]";
        return defaultDefinition;
    }

    /**
     * Create a data type object
     * 
     * @param dst
     *            The data structure type of the item.
     * @param dt
     *            The extended data type of the item.
     * @param nameSetter
     *            The name of the data type.
     * @param iconName
     *            The name of the icon for the data type.
     */
    private DataType(DataType.Dst dst, DataType.Dt dt, String nameSetter, String iconName) {
        // The order of assignments matters. name and set must be in place before buildDefinition
        // calls getEnumId(). dataType and isSingle must be set before the default literal helpers
        // read them.
        this.name = nameSetter;
        this.set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
        this.dataStructureType = dst;
        this.dataType = dt;
        // Every LONG-backed type, including BOOLEAN, COLOR and BLOB_ID, counts as both integer and
        // number.
        this.isInteger = (dataStructureType == Dst.LONG);
        this.isNumber = (isInteger | dataStructureType == Dst.DOUBLE);
        this.isBoolean = (dataType == DataType.Dt.BOOLEAN);
        this.isCalendar = (dataStructureType == Dst.CALENDAR);
        this.isString = (dataStructureType == Dst.STRING);
        this.isItem = (dst == Dst.ITEM);
        // Calendar values count as signed; STRING, ITEM and UNDEFINED do not.
        this.hasNegative = dst == Dst.LONG || dst == Dst.DOUBLE || dst == Dst.COMPLEX || dst == Dst.CALENDAR;
        // Vector-ness is read from the constant's own name, so every vector constant must end in
        // "_VECTOR". The Dst of a vector constant equals that of its base type and cannot tell the
        // two apart.
        this.isVector = (this.name().toLowerCase().endsWith("_vector"));
        this.isSingle = !isVector;
        // Bounds apply only to single numeric, complex, calendar and partial-date types. Strings,
        // enums, items and all vectors carry no min and max.
        this.useMinMax = !isVector
                && (dst == Dst.CALENDAR || dt == Dt.DATE_PARTIAL || dst == Dst.LONG || dst == Dst.DOUBLE || dt == Dt.COMPLEX);
        this.defaultMin = defaultMinValueLiteral(dst);
        // For DATE, DATE_TIME and DATE_PARTIAL the initial literal is taken from the clock once,
        // at class initialisation. The default definition then carries that load-time date for the
        // whole run.
        this.defaultInitial = defaultInitialValueLiteral(dst);
        this.defaultMax = defaultMaxValueLiteral(dst);
        String defaultDefinition = (useMinMax) ? buildDefinition(this, defaultInitial, true, defaultMin, defaultMax)
                : buildDefinition(this, defaultInitial, false, null, null);
        this.attr = ItemFactory.getInstance().new EFAttributes(this, defaultDefinition, iconName);
    }

    /**
     * Return the data type with name.
     * 
     * @param typeName
     *            String
     * @return DataType, if found, else null.
     */
    public static DataType getType(String typeName) {
        // Matches case-insensitively on the type name, such as "integer[]", not on the constant
        // name or the enum id. A null or unknown name returns null.
        for (DataType dt : values())
            if (dt.getTypeName().equalsIgnoreCase(typeName))
                return dt;
        return null;
    }

    /**
     * Return the type name.
     * 
     * @return the type name.
     */
    public String getTypeName() {
        return name;
    }

    /**
     * Return the enum id of the data type.
     * 
     * @return the enum id.
     */
    @Override
    public String toString() {
        return getEnumId();
    }

    /**
     * Return a new vector instance of the appropriate vector type for this data type. Returns null for the undefined
     * data structure type.
     * 
     * @return an non initialized, empty vector
     */
    @SuppressWarnings("rawtypes")
    public Vector emptyVector() {
        // The switch is on the structure type, so a single type returns the same kind of vector as
        // its vector type. Undefined types return null.
        switch (this.dataStructureType) {
        case LONG:
            return new Vector<Long>();
        case COMPLEX:
            return new Vector<double[]>();
        case DOUBLE:
            return new Vector<Double>();
        case STRING:
            return new Vector<String>();
        case CALENDAR:
            return new Vector<Calendar>();
        case ITEM:
            return new Vector<ItemFactory.Item>();
        default:
            return null;
        }
    }

    /**
     * Return the data structure type of the data type.
     * 
     * @return Scalar type.
     */
    public Dst dst() {
        return dataStructureType;
    }

    /**
     * Return the data base type of the data type.
     * 
     * @return Scalar type.
     */
    public DataType dbt() {
        // Lazy for the same reason as dvt(). A base type declared later than the vector constant
        // would still be null during construction.
        if (dataBaseType == null)
            dataBaseType = dbt(dataType);
        return dataBaseType;
    }

    /**
     * Return the data vector type of the data base type.
     * 
     * @return Vector type.
     */
    public DataType dvt() {
        // Resolved lazily because, while INT is being constructed, INT_VECTOR and the later
        // constants are not yet initialized, so dvt(Dt) would yield null if called from the
        // constructor. The cached value is deterministic, so recomputing it gives the same result.
        if (dataVectorType == null)
            dataVectorType = dvt(dataType);
        return dataVectorType;
    }

    /**
     * Return the data mathematical type of the data type.
     * 
     * @return mathematical type.
     */
    public Dmt dmt() {
        // Lazy because dmt(DataType) calls dbt(), which must not run during construction.
        if (dataMathematicalType == null)
            dataMathematicalType = dmt(this);
        return dataMathematicalType;
    }

    public boolean hasNegative() {
        return hasNegative;
    }

    public boolean isInt() {
        return isInteger;
    }

    public boolean isItem() {
        return this.isItem;
    }

    public boolean isNum() {
        return isNumber;
    }

    public boolean isBool() {
        return isBoolean;
    }

    public boolean isCal() {
        return isCalendar;
    }

    public boolean isString() {
        return isString;
    }

    public boolean isVector() {
        return isVector;
    }

    public boolean useMinMax() {
        return useMinMax;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public String getDefaultMin() {
        return defaultMin;
    }

    public String getDefaultInitial() {
        return defaultInitial;
    }

    public String getDefaultMax() {
        return defaultMax;
    }

    /**
     * The first result is cached. For CALENDAR each caller receives a copy of the Calendar captured
     * at the first call, and for vector types a copy of the cached Vector; other types receive the
     * same object. A null result (ITEM, ITEM_VECTOR and the undefined types) is not cached, so
     * defineDefaultValue runs again on each call.
     */
    public Object getDefaultValue() {
        if (defaultValue == null)
            this.defaultValue = defineDefaultValue();
        if (defaultValue instanceof Calendar)
            return ((Calendar) defaultValue).clone();
        if (defaultValue instanceof Vector<?>)
            return ((Vector<?>) defaultValue).clone();
        return defaultValue;
    }

    /**
     * build the date string for now
     * 
     * @param withTime
     *            flag to add the time
     * @return the string
     */
    private String nowStr(boolean withTime) {
        Calendar now = GregorianCalendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January comes back as 0 and becomes 1. The result has
        // the form "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" with the hour taken from HOUR_OF_DAY (0
        // to 23).
        final int month = now.get(Calendar.MONTH) + 1;
        final int day = now.get(Calendar.DAY_OF_MONTH);
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        final int minute = now.get(Calendar.MINUTE);
        final int second = now.get(Calendar.SECOND);
        String sYear = ConvertText.addLeading0s(year, 4);
        String sMonth = ConvertText.addLeading0s(month, 2);
        String sDay = ConvertText.addLeading0s(day, 2);
        String sHour = ConvertText.addLeading0s(hour, 2);
        String sMinute = ConvertText.addLeading0s(minute, 2);
        String sSecond = ConvertText.addLeading0s(second, 2);
        String woTime = sYear + "-" + sMonth + "-" + sDay;
        if (withTime) {
            return woTime + " " + sHour + ":" + sMinute + ":" + sSecond;
        } else {
            return woTime;
        }
    }

    /**
     * function to determine to initial minimum value as a string for this type.
     * 
     * @param dst
     *            data wrapper type
     * @return minimum value
     */
    private String defaultMinValueLiteral(Dst dst) {
        // Vector types get an empty minimum, since they carry no bounds.
        if (isSingle) {
            if (dst == Dst.LONG) {
                if (this.dataType == DataType.Dt.COLOR)
                    return Long.toString(0L);
                else if (this.dataType == DataType.Dt.BOOLEAN)
                    return Long.toString(0L);
                else if (this.dataType == DataType.Dt.BLOB_ID)
                    return Long.toString(0L);
                else
                    return Long.toString(Long.MIN_VALUE);
            } else if (dst == Dst.DOUBLE)
                return Double.toString(-Double.MAX_VALUE);
            else if (dst == Dst.COMPLEX)
                return Double.toString(-Double.MAX_VALUE) + UFormatter.CPX_SEPARATOR_RE_IM_STR
                        + Double.toString(-Double.MAX_VALUE);
            else if (dst == Dst.STRING) {
                if (this.dataType == DataType.Dt.DATE_PARTIAL)
                    return "0001-01-01";
                else if (this.dataType == DataType.Dt.ENUM)
                    return ItemFactory.FrameworkItem.NULL.getEnumId();
                else
                    return "";
            } else if (dst == Dst.CALENDAR) {
                if (this.dataType == DataType.Dt.DATE)
                    return "0001-01-01";
                else
                    return "0001-01-01 00:00:01";
            } else
                return "";
        } else
            return "";
    }

    /**
     * function to determine to initial default value as a string for this type.
     * 
     * @param dst
     *            data wrapper type
     * @return default value
     */
    private String defaultInitialValueLiteral(Dst dst) {
        // Every vector type starts as the literal "[]", an empty list.
        if (isSingle) {
            if (dst == Dst.LONG)
                return "0";
            else if (dst == Dst.DOUBLE)
                return "0.0";
            else if (dst == Dst.COMPLEX)
                return "0.0" + UFormatter.CPX_SEPARATOR_RE_IM_STR + "0.0";
            else if (dst == Dst.STRING) {
                if (this.dataType == DataType.Dt.DATE_PARTIAL)
                    return nowStr(false); // this makes this string content
                                          // dependent on the execution time!!
                else if (this.dataType == DataType.Dt.ENUM)
                    return ItemFactory.FrameworkItem.NULL.getEnumId();
                else
                    return "";
            } else if (dst == Dst.CALENDAR) {
                if (this.dataType == DataType.Dt.DATE)
                    return nowStr(false);
                else
                    // time
                    return nowStr(true);
            } else
                return "";
        } else
            // vector
            return "[]";
    }

    /**
     * function to determine to initial maximum value as a string for this type.
     * 
     * @param dst
     *            data wrapper type
     * @return maximum value
     */
    private String defaultMaxValueLiteral(Dst dst) {
        if (isSingle) {
            if (dst == Dst.LONG) {
                if (this.dataType == DataType.Dt.COLOR)
                    return Long.toString(4294967295L);
                else if (this.dataType == DataType.Dt.BOOLEAN)
                    return Long.toString(1);
                else
                    return Long.toString(Long.MAX_VALUE);
            } else if (dst == Dst.DOUBLE)
                return Double.toString(Double.MAX_VALUE);
            else if (dst == Dst.COMPLEX)
                return Double.toString(Double.MAX_VALUE) + UFormatter.CPX_SEPARATOR_RE_IM_STR
                        + Double.toString(Double.MAX_VALUE);
            else if (dst == Dst.STRING) {
                if (this.dataType == DataType.Dt.DATE_PARTIAL)
                    return "9999-12-31";
                else if (this.dataType == DataType.Dt.ENUM)
                    return ItemFactory.FrameworkItem.NULL.getEnumId();
                else
                    return "";
            } else if (dst == Dst.CALENDAR) {
                if (this.dataType == DataType.Dt.DATE)
                    return "9999-12-31";
                else
                    return "9999-12-31 23:59:59";
            } else
                return "";
        } else
            return "";
    }

    /**
     * function to determine to actual default value as an object for this type.
     * 
     * @return default value
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Object defineDefaultValue() {
        if (isSingle) {
            switch (this.dataStructureType) {
            case LONG:
                return Long.valueOf(0l);
            case DOUBLE:
                return Double.valueOf(0.0d);
            case COMPLEX:
                return new double[] { 0.0d, 0.0d };
            case STRING:
                // DATE_PARTIAL's default value is the placeholder "????-??-??", while its initial
                // literal is today's date. ENUM returns the NULL framework item itself, not its id
                // string.
                if (dbt() == DataType.DATE_PARTIAL)
                    return "????-??-??";
                else if (dbt() == DataType.ENUM)
                    return ItemFactory.FrameworkItem.NULL;
                else
                    return "";
            case CALENDAR:
                return GregorianCalendar.getInstance();
            case ITEM:
                return null;
            default:
                return null;
            }
        } else {
            // Only vector types reach this switch. ITEM_VECTOR and UNDEFINED_VECTOR get null here,
            // whereas emptyVector() returns a Vector for ITEM_VECTOR.
            switch (this.dataStructureType) {
            case LONG:
                return new Vector<Long>();
            case DOUBLE:
                return new Vector<Double>();
            case COMPLEX:
                return new Vector<double[]>();
            case STRING:
                return new Vector<String>();
            case CALENDAR:
                return new Vector<Calendar>();
            default:
                return null;
            }
        }
    }

    // the following methods fulfill the "implements Item" requirement

    @Override
    public String getEnumId() {
        // The type name "integer[]", for example, gives the set name followed by ".integer[]".
        // toString() returns the same value.
        return set.getName() + "." + name;
    }

    @Override
    public ItemFactory.EFSet getSet() {
        return set;
    }

    @Override
    public ItemFactory.Item[] getKinValues() {
        // Returns all DataType constants in declaration order.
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
