package org.garnomex.c.uUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class to cast around with a DataType and the corresponding object. A
 * Vector<Double> for example would be cast as
 * 
 * <code>
 * TypeDoublet td = new TypeDoublet(DataType.XXX_LIST,vDouble);
 * </code>
 * 
 * and referenced as td.o().
 * 
 * The class also provides the capability to deal with historical values for an
 * object. In order To make the deal with history as much agnostic as possible,
 * the value o (below) becomes a value - Object Doublet itself.
 * 
 */
public class TypeDoublet {

	/*
	 * OBJECT WITH HISTORY
	 * 
	 * THe class ObjectWithHistory provides the methods to deal with object with
	 * history. No deep application logic shall be required on the level of the
	 * TypeDoublet to deal with that.
	 */

	/**
	 * An object with history consists of collections to maintain the history.
	 * 
	 */
	public static class ObjectWithHistory {

		/**
		 * THe number of bits of the history tag used for the highly repetitive
		 * values of the user indices. The remaining bits are available for the
		 * timestamps in units of seconds. With 48 bits, they will then suffice
		 * for around 8.9 million years of operation.
		 */
		public static final int CHANGED_BY_BIT_COUNT = 16;
		/**
		 * The mask for 16 bits is 0xFFFF, which selects the user index in a tag.
		 */
		public static final long CHANGED_BY_MASK = (1L << CHANGED_BY_BIT_COUNT) - 1;

		/**
		 * Offset value to be used in all storage operations to change the time
		 * from bastic java time stamps in units of millisencods to a
		 * customizable rate or a large offset.
		 */
		public static final long TIME_OFFSET_CURRENT = 0L;

		/**
		 * ObjectWithHistory construct
		 * 
		 * @param capacity
		 *            of objects stored
		 */
		public ObjectWithHistory(int capacity) {
			// Every array holds one slot more than the capacity. Put writes a new entry at index
			// size even when the history is full, and undoLastPut reads index size. When the
			// history is full, the entry shifted into that spare slot is dropped, because size
			// stays at the capacity; undoLastPut brings it back.
			this.value = new Object[capacity + 1];
			this.changedBy = new short[capacity + 1];
			this.changedAt = new long[capacity + 1];
			this.capacity = capacity;
			size = 0;
		}

		/**
		 * @param changedAt
		 *            value is a java time stamp, t.c. a long in units of
		 *            milliseconds
		 * @param changedBy
		 *            value is a user index, i.e. users identified by some order
		 *            id; a value between 0 and 65535
		 * @param offset
		 *            high value of times to hexa-decimal string
		 * @return the history tag as hexa string
		 */
		public static String getHistoryTag(long changedAt, short changedBy, long offset) {
			// The milliseconds are cut down to whole seconds, and the user index goes into the low
			// 16 bits. For example, changedAt 5000, offset 0 and changedBy 3 give (5 << 16) + 3 =
			// 327683, which is "50003".
			long historyTagLong = (changedAt - offset) / 1000L;
			historyTagLong = (historyTagLong << CHANGED_BY_BIT_COUNT) + (changedBy & CHANGED_BY_MASK);
			return Long.toHexString(historyTagLong);
		}

		/**
		 * THe user index in the history tag
		 * 
		 * @param historyTag
		 *            hexa-string saved in an entry with history.
		 * @return the short-type user index.
		 */
		public static short getChangedBy(String historyTag) {
			try {
				// Only the low 16 bits are kept. Indices from 32768 to 65535 come back as negative
				// shorts. Text that does not parse as hex gives user 0.
				return (short) (Long.parseLong(historyTag, 16) & CHANGED_BY_MASK);
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * The time in the history tag.
		 * 
		 * @param historyTag
		 *            hexa-string saved in an entry with history.
		 *            
		 * @param offset
		 *            high value of times to hexa-decimal string
		 * @return the Java time corresponding to the history tag.
		 */
		public static long getChangedAt(String historyTag, long offset) {
			try {
				// The upper bits are seconds since the offset and are turned back into
				// milliseconds. For example, "50003" with offset 0 gives 5 * 1000 = 5000. Any text
				// that does not parse as hex gives 0.
				return (1000L * Math.round(((Long.parseLong(historyTag, 16) >> CHANGED_BY_BIT_COUNT) * 1000L + offset)/1000.0));
			} catch (Exception e) {
				return 0L;
			}
		}

		/**
		 * Create a history Object from a UDB entry with history. The
		 * historyTokens of the String (if the entry starts with \h) are each
		 * combined of the changedAt string and the value string.
		 * 
		 * @param entryWithHistory
		 *            The entry with history string.
		 * @param dt
		 *            the data type
		 * @param offset
		 *            high value of times to hexa-decimal string
		 * @return the value object return; its type depends on the formal data
		 *         type, of course.
		 */
		public static ObjectWithHistory parseWithHistory(String entryWithHistory, DataType dt, int capacity,
				long offset) {
			// The first two characters are the history marker and are skipped.
			String hexa = entryWithHistory.substring(2);
			String[] historyEntries = UFormatter.splitSet(hexa, ';');
			// The entries alternate tag and value. The loop runs from the last pair to the first,
			// so the stored newest-first order is rebuilt by inserting the oldest first. A
			// trailing odd entry is ignored.
			int i = (historyEntries.length) / 2 - 1;
			ObjectWithHistory owh = new ObjectWithHistory(capacity);
			for (; i >= 0; i--) {
				Object o = UFormatter.parse(historyEntries[i * 2 + 1], dt);
				owh.put(o, dt, historyEntries[i * 2], offset);
			}
			return owh;
		}

		/**
		 * @param historyIndex
		 * @param offset high value of times to hexa-decimal string
		 * @return hexa string to be stored in the UDB
		 */
		public String getHistoryTag(int historyIndex, long offset) {
			return getHistoryTag(changedAt[historyIndex], changedBy[historyIndex], offset);
		}

		/**
		 * Retrieve the value as it was a given time ofTime. The time ofTime
		 * shall carry the time zone of the value. In the data base there should
		 * also be a time zone, but this is not catered for up to now.
		 * 
		 * @param ofTime
		 *            historic time for which the value shall be returned
		 * @return value which applied ofTime
		 */
		public Object historicValue(long ofTime) {
			int i = 0;
			// Entries are ordered newest first, so the first entry not later than ofTime is the
			// one in force at that time. If none qualifies, null is returned.
			while (i < size && changedAt[i] > ofTime) {
				i++;
			}
			if (changedAt[i] <= ofTime) {
				return value[i];
			} else {
				return null;
			}
		}

		/**
		 * Get the user index of the change a.k.a. commit.
		 * 
		 * @param historyIndex 0 .. size
		 * 
		 * @return the commit'd by index
		 */
		public short getChangedBy(int historyIndex) {
			return changedBy[historyIndex];
		}

		/**
		 * Get the moment in the history.
		 * 
		 * @param historyIndex 0 .. size
		 * 
		 * @return the Java time stamp in units of milliseconds
		 */
		public long getChangedAt(int historyIndex) {
			return changedAt[historyIndex];
		}

		/**
		 * Get a vector with all values and old values, newest first. 
		 * @return Object-Vector
		 */
		@SuppressWarnings("unchecked")
		public Vector<Object> getValues() {
			Vector<Object> all = new Vector<Object>();
			// Only the filled slots are returned, newest first. The spare slot is excluded.
			all.addAll(Arrays.asList(value).subList(0, size));
			return all;
		}

		/**
		 * Get a vector with all changedAt's, newest first. 
		 * @return Long-Vector
		 */
		@SuppressWarnings("unchecked")
		public Vector<Long> getChangedAts() {
			Vector<Long> all = new Vector<Long>();
			for (int i = 0; i < size; i++) {
				all.add(changedAt[i]);
			}
			return all;
		}

		/**
		 * Get a vector with all changedBy's, newest first. 
		 * @return Long-Vector
		 */
		@SuppressWarnings("unchecked")
		public Vector<Long> getChangedBys() {
			Vector<Long> all = new Vector<Long>();
			for (int i = 0; i < size; i++) {
				all.add((long) changedBy[i]);
			}
			return all;
		}

		/**
		 * The new value is the first one in the history.
		 */
		public Object getValue(int historyIndex) {
			return value[historyIndex];
		}

		/**
		 * Method to overwrite the current value. When used, remember to also
		 * reset the negativ, if you do not want to reset the timeStamp. Also,
		 * there will be no check whether the size is zero and whether this
		 * makes sense.
		 * 
		 * @param object
		 *            to store in the history.
		 * @param historyIndex 0 .. size
		 */
		void setValue(Object object, int historyIndex) {
			this.value[historyIndex] = object;
		}

		/**
		 * @return the value which applies now.
		 */
		public Object o() {
			// Index 0 always holds the newest value. An empty history gives null.
			return size==0 ? null : value[0];
		}

		/**
		 * @return the value at the last filled history position, or null if
		 *         the history holds fewer than two values.
		 */
		public Object previous() {
			// This is the oldest retained value, not necessarily the one just before the newest.
			return size<=1 ? null: value[size-1];
		}

		/**
		 * @return present number of those value-profiles with history.
		 */
		public int getSize() {
			return size;
		}

		/**
		 * Clone the object with the history, so that it can be easily be put
		 * into a new (anonymous or named) Doublet.
		 * 
		 * @param objectDataType
		 *            is the value-type, i.e. the DataType of the Object o
		 *            without any history.
		 */
		public ObjectWithHistory clone(DataType objectDataType) {
			ObjectWithHistory clone = new ObjectWithHistory(capacity);
			boolean isVector = objectDataType.isVector();
			// The values are deep-copied by type, while users and times are plain copies. The
			// clone has the same capacity.
			for (int i = 0; i < capacity && i < size; i++) {
				clone.value[i] = isVector ? oCloneVector(value[i], objectDataType) : oCloneSingle(value[i],
						objectDataType);
				clone.changedBy[i] = changedBy[i];
				clone.changedAt[i] = changedAt[i];
			}
			clone.size = size;
			return clone;
		}

		/**
		 * Clear the complete history back to an empty Profile.
		 */
		public void clear() {
			// This resets the filled slots and the spare slot, so undoLastPut finds no dropped
			// entry there. The arrays are kept.
			for (int i = 0; i < capacity && i < size; i++) {
				value[i] = null;
				changedBy[i] = 0;
				changedAt[i] = 0L;
			}
			value[capacity] = null;
			size = 0;
		}

		/**
		 * Insert a value in history.
		 * 
		 * @param value
		 * @param dataType
		 * @param changedBy
		 * @param changedAt
		 */
		public void put(Object value, DataType dataType, short changedBy, long changedAt) {
			// if the new value equals the current value, return.
			if (this.value[0] == null) {
				// On an empty history, a null or non-String STRING value sets slot 0 to "" and
				// returns without counting an entry or storing a time. For other types, a null
				// value is ignored.
				if (dataType == DataType.STRING) {
					if (value == null || !(value instanceof String)) {
						this.value[0] = "";
						return;
					}
				} else if (value == null) {
					return;
				}
			}
			// A value equal to the current newest value is not recorded, so repeated puts of the
			// same value never grow the history.
			if (UCompare
					.compare(value, 0, this.value[0], dataType)) {
				return;
			}
			// else, it shall be inserted at their proper position,
			// newest time first.
			int i = size;
			// This is an insertion sort that keeps entries newest first. Entries not newer than
			// the new one move one place towards the end, and the new entry lands in the freed
			// slot, so a value put in the same millisecond as the previous one still comes first.
			while (i > 0 && this.changedAt[i - 1] <= changedAt) {
				this.value[i] = this.value[i - 1];
				this.changedBy[i] = this.changedBy[i - 1];
				this.changedAt[i] = this.changedAt[i - 1];
				i--;
			}
			this.value[i] = value;
			this.changedBy[i] = changedBy;
			this.changedAt[i] = changedAt;
			if (size < capacity) {
				size++;
			}
		}

		/**
		 * Undo the last put operation to this ObjectWithHistory and return to
		 * the previous history values and their order incl. the size parameter.
		 * 
		 * Same address to be used in all operations, so we use copy instead of
		 * clear and new.
		 */
		public void undoLastPut() {
			// This removes the entry at index 0, the newest by timestamp. It reads index size,
			// which relies on the spare slot: after a put at full capacity it holds the dropped
			// entry, which comes back as the last one, and the size stays.
			for (int i = 0; i < size; i++) {
				value[i] = value[i + 1];
				changedBy[i] = changedBy[i + 1];
				changedAt[i] = changedAt[i + 1];
			}
			value[size] = null;
			changedBy[size] = 0;
			changedAt[size] = 0;
			if (size < capacity || value[size - 1] == null) {
				size--;
			}
		}

		/**
		 * Put method for the case that the changedAt time stamp is given as a
		 * hexa string from a UDB entry.
		 * 
		 * @param value
		 * @param dataType
		 * @param hexaString
		 * @param timeBasis
		 */
		public void put(Object value, DataType dataType, String hexaString, long timeBasis) {
			long l;
			try {
				l = Long.parseLong(hexaString, 16);
			} catch (Exception e) {
				put(value, dataType, (short) 0, timeBasis);
				return;
			}
			// The low 16 bits are the user and the upper bits are seconds added to timeBasis. For
			// example, "50003" with timeBasis 0 gives user 3 at 5000 ms. Text that does not parse
			// as hex is stored as user 0 at timeBasis itself.
			put(value, dataType, (short) (l & 0xFFFF), timeBasis + (l >> 16) * 1000);
		}

		/**
		 * Return the history as (static-) get in a history string, which
		 * basically is the history list with UFormatter.lst as hexa string.
		 * 
		 * @param dt
		 *            data type of the object value
		 * @return the history string
		 */
		public String getHistoryString(DataType dt,long offset) {
			String historyStr = "";
			for (int i = 0; i < size; i++) {
				// Pairs are written as tag;value, newest first, which is the order
				// parseWithHistory reads back.
				historyStr = historyStr + getHistoryTag(i,offset) + ";" + UFormatter.format(value[i], dt, "lst")
						+ ";";
			}
			if (!historyStr.isEmpty()) {
				// The trailing separator is removed. An empty history yields "".
				historyStr = historyStr.substring(0, historyStr.length() - 1);
				historyStr = UFormatter.format(historyStr, DataType.STRING, "lst");
				// The first character of the list-formatted string is replaced by a quote followed
				// by the \h marker.
				historyStr = "\"\\h" + historyStr.substring(1);
			}
			return historyStr;
		}

		private final Object[] value;
		private final short[] changedBy;
		private final long[] changedAt;
		private final int capacity;
		private int size;

	}

	/*
	 * TYPEDOUBLET
	 */

	/**
	 * Constructor with the data type. The TypeDoublet has a
	 * capability to maintain a history of contents, if created using the
	 * historyCapacity as the extra argument. If the argument is given, it
	 * should be 1 or larger. A value of 0 is taken as having no history.
	 * 
	 * @param dtIn
	 *            the DataType to indicate which object do expect in o.
	 * @param oIn
	 *            the object which is contained.
	 * @param historyCapacity
	 *            to maintain for the values.
	 */
	public TypeDoublet(DataType dtIn, Object oIn, int historyCapacity) {
		t = dtIn;
		isSingle = t.isSingle();
		no = null;
		// A null STRING value is replaced by "". Null values of other types stay null.
		Object oInWBlank = oIn != null ? oIn
				: (dtIn == DataType.STRING ? "" : null);
		if (historyCapacity == 0) {
			o = oInWBlank;
		} else {
			/*
			 * if an object with history is given, then this history-capacity
			 * should coincide with the given capacity.
			 */
			ObjectWithHistory owh = null;
			if (oInWBlank != null) {
				if (oInWBlank instanceof ObjectWithHistory) {
					owh = (ObjectWithHistory) oInWBlank;
					if (owh.capacity != historyCapacity) {
						System.out
								.println("$WARNING: TypeDoublet with history should be initialized with object of same history capacity.");
						ObjectWithHistory owhNew = new ObjectWithHistory(
								historyCapacity);
						for (int i = 0; i < owh.capacity && i < owhNew.capacity
								&& i < owh.size; i++) {
							owhNew.changedAt[i] = owh.changedAt[i];
							owhNew.changedBy[i] = owh.changedBy[i];
							owhNew.value[i] = owh.value[i];
							owhNew.size = i + 1;
						}
						owh = owhNew;
					} else {
						o = owh;
					}
				} else {
					System.out
							.println("$WARNING: TypeDoublet with history should not be initialized with object without history.");
					owh = new ObjectWithHistory(historyCapacity);
					// A plain value becomes the single entry, with user 0 at time 0.
					owh.put(oInWBlank, t, (short) 0, 0L);
				}
			} else {
				owh = new ObjectWithHistory(historyCapacity);
			}
			o = owh;
		}
	}

	/**
	 * This constructor is used when no history shall be collected.
	 * 
	 * @param dtIn
	 * @param oIn
	 */
	public TypeDoublet(DataType dtIn, Object oIn) {
		t = dtIn;
		isSingle = t.isSingle();
		o = oIn != null ? oIn : (dtIn == DataType.STRING ? "" : null);
		no = null;
	}

	/**
	 * constructor used to prepare the value container with a history. No
	 * negative is created.
	 * 
	 * @param dtIn
	 * @param historyCapacity
	 */
	public TypeDoublet(DataType dtIn, int historyCapacity) {
		t = dtIn;
		isSingle = t.isSingle();
		no = null;
		if (historyCapacity == 0) {
			o = (dtIn == DataType.STRING ? "" : null);
		} else {
			o = new ObjectWithHistory(historyCapacity);
		}
	}

	/**
	 * empty container, to be utilized e.g. by a "nonameReference", histroy
	 * capability has to be applied manually. No negative is created.
	 * 
	 * @param historyCapacity
	 */
	public TypeDoublet(int historyCapacity) {
		t = DataType.UNDEFINED;
		isSingle = true;
		no = null;
		if (historyCapacity == 0) {
			o = null;
		} else {
			o = new ObjectWithHistory(historyCapacity);
		}
	}

	/**
	 * This constructor is used when no object yet exists, but neither history
	 * shall be collected.
	 * 
	 * @param dtIn
	 */
	public TypeDoublet(DataType dtIn) {
		t = dtIn;
		isSingle = t.isSingle();
		o = dtIn == DataType.STRING ? "" : null;
		no = null;
	}

	/**
	 * Empty container, to be used when creating lists in rules.
	 */
	public TypeDoublet() {
		t = DataType.UNDEFINED;
		isSingle = true;
		o = null;
		no = null;
	}

	private static Object oNegativeSingle(Object element, DataType t) {
		if (element == null)
			return null;
		DataType.Dst dst = t.dst();
		// Types without a negative, or that are not single, return the element itself.
		if (t.hasNegative() && t.isSingle()) {
			if (dst == DataType.Dst.LONG)
				return -(Long) element;
			if (dst == DataType.Dst.DOUBLE)
				return -(Double) element;
			if (dst == DataType.Dst.COMPLEX) {
				double[] oc = (double[]) element;
				return new double[] { -oc[0], -oc[1] };
			}
			// A calendar is negated through its REAL form and then converted back to the same
			// type.
			if (dst == DataType.Dst.CALENDAR) {
				Double d = (Double) UFormatter.convertDataType(element, t,
						DataType.REAL);
				return UFormatter.convertDataType(-d, DataType.REAL, t);
			}
			return element;
		} else {
			return element;
		}
	}

	private static Object oNegativeVector(Object oV, DataType t) {
		if (oV == null)
			return null;
		DataType.Dst dst = t.dst();
		if (!t.isSingle() & t.hasNegative()) {
			if (dst == DataType.Dst.LONG) {
				Vector<Long> tmp = new Vector<Long>();
				@SuppressWarnings("unchecked")
				Vector<Long> argV = (Vector<Long>) oV;
				for (int i = 0; i < argV.size(); i++)
					if (argV.elementAt(i) == null) {
						tmp.add(null);
					} else {
						tmp.add(-(Long) argV.elementAt(i));
					}
				return tmp;
			} else if (dst == DataType.Dst.DOUBLE) {
				Vector<Double> tmp = new Vector<Double>();
				@SuppressWarnings("unchecked")
				Vector<Double> argV = (Vector<Double>) oV;
				for (int i = 0; i < argV.size(); i++)
					if (argV.elementAt(i) == null)
						tmp.add(null);
					else
						tmp.add(-(Double) argV.elementAt(i));
				return tmp;
			} else if (dst == DataType.Dst.COMPLEX) {
				Vector<double[]> tmp = new Vector<double[]>();
				@SuppressWarnings("unchecked")
				Vector<double[]> argV = (Vector<double[]>) oV;
				for (int i = 0; i < argV.size(); i++) {
					if (argV.elementAt(i) == null) {
						tmp.add(null);
					} else {
						double[] oc = argV.elementAt(i);
						tmp.add(new double[] { -oc[0], -oc[1] });
					}
				}
				return tmp;
			} else if (dst == DataType.Dst.CALENDAR) {
				Vector<Calendar> tmp = new Vector<Calendar>();
				@SuppressWarnings("unchecked")
				Vector<Calendar> argV = (Vector<Calendar>) oV;
				for (int i = 0; i < argV.size(); i++) {
					if (argV.elementAt(i) == null) {
						tmp.add(null);
					} else {
						Double d = (Double) UFormatter.convertDataType(
								argV.elementAt(i), t.dbt(), DataType.REAL);
						tmp.add((Calendar) UFormatter.convertDataType(-d,
								DataType.REAL, t.dbt()));
					}
				}
				return tmp;
			} else {
				return oV;
			}
		} else {
			return oV;
		}
	}

	private static Object oCloneSingle(Object o, DataType dt) {
		if (o == null)
			return null;
		if (o instanceof ObjectWithHistory)
			return null;
		if (!dt.isSingle())
			return null;
		switch (dt.dst()) {
		// Long, Double and String values are immutable, so they are shared rather than copied.
		case LONG:
			return o;
		case DOUBLE:
			return o;
		case COMPLEX:
			double[] oc = (double[]) o;
			return new double[] { oc[0], oc[1] };
		case STRING:
			return o;
		case CALENDAR:
			// The copy keeps the instant but takes the default time zone and locale from
			// getInstance.
			Calendar ocl = GregorianCalendar.getInstance();
			ocl.setTimeInMillis(((Calendar) o).getTimeInMillis());
			return ocl;
		// These types cannot be copied and become null, as do values that are not single.
		case ITEM:
		case UNDEFINED:
			return null;
		}
		return null;
	}

	private static Object oCloneVector(Object o, DataType dt) {
		if (o == null)
			return null;
		if (o instanceof ObjectWithHistory)
			return null;
		if (!dt.isVector())
			return null;
		@SuppressWarnings("unchecked")
		Vector<Object> in = (Vector<Object>) o;
		Vector<Object> clone = new Vector<Object>();
		DataType dbt = dt.dbt();
		for (int i = 0; i < in.size(); i++) {
			// Each element is copied by the element base type. Elements of ITEM or UNDEFINED type
			// become null.
			clone.add(oCloneSingle(in.elementAt(i), dbt));
		}
		return clone;
	}

	public static TypeDoublet clone(TypeDoublet inTD) {
		if (inTD.o instanceof ObjectWithHistory) {
			return new TypeDoublet(inTD.t, ((ObjectWithHistory) inTD.o).clone(inTD.t),
					inTD.getHistoryCapacity());
		} else if (inTD.isSingle()) {
			return new TypeDoublet(inTD.t, oCloneSingle(inTD.o, inTD.t));
		} else {
			return new TypeDoublet(inTD.t, oCloneVector(inTD.o, inTD.t));
		}
	}

	public static Object clone(DataType t, Object o ) {
		if (o == null)
			return null;
		if (o instanceof ObjectWithHistory) {
			return ((ObjectWithHistory) o).clone(t);
		} else if (t.isSingle()) {
			return oCloneSingle(o, t);
		} else {
			return oCloneVector(o, t);
		}
	}

	/**
	 * Comparison method to check whether two single values are equal.
	 * 
	 * @param dt
	 * @param aoIn
	 * @param boIn
	 * @return
	 */
	private static boolean areEqualInValueSingle(DataType dt, Object aoIn,
			Object boIn) {
		// A history is compared by its newest value only.
		Object ao =  (aoIn instanceof ObjectWithHistory) ? ((ObjectWithHistory) aoIn).getValue(0)
				: aoIn;
		Object bo =  (boIn instanceof ObjectWithHistory) ? ((ObjectWithHistory) boIn).getValue(0)
				: boIn;
		if (ao == null || bo == null)
			return ao == bo;
		switch (dt.dst()) {
		case LONG:
			return ((Long) ao).longValue() == ((Long) bo).longValue();
		case DOUBLE:
			return ((Double) ao).doubleValue() == ((Double) bo).doubleValue();
		case COMPLEX:
			double[] aoc = (double[]) ao;
			double[] boc = (double[]) bo;
			return aoc[0] == boc[0] & aoc[1] == boc[1];
		case STRING:
			// Strings compare without regard to case.
			return ((String) ao).equalsIgnoreCase((String) bo);
		case CALENDAR:
			long tima = ((Calendar) ao).getTimeInMillis();
			long timb = ((Calendar) bo).getTimeInMillis();
			return tima == timb;
		default:
			return false;
		}
	}

	public static boolean areEqualInValue(TypeDoublet a, TypeDoublet b) {
		return areEqualInValue(a.t, a.o, b.t, b.o);
	}

	/**
	 * Comparison method to check whether two doublets represent equal values
	 * overall.
	 * 
	 * @param dta
	 * @param a
	 * @param dtb
	 * @param b
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private static boolean areEqualInValue(DataType dta, Object a,
			DataType dtb, Object b) {
		// Doublets of different types are never equal. UNDEFINED is never equal, even to itself.
		if (dta != dtb)
			return false;
		if (dta == DataType.UNDEFINED)
			return false;
		if (dta.isSingle()) {
			return areEqualInValueSingle(dta, a, b);
		} else {
			Vector<Object> av = (Vector<Object>) a;
			Vector<Object> bv = (Vector<Object>) b;
			DataType dbt = dta.dbt();
			if (av.size() != bv.size())
				return false;
			for (int i = 0; i < av.size(); i++) {
				if (!areEqualInValueSingle(dbt, av.elementAt(i), bv.elementAt(i)))
					return false;
			}
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	public TypeDoublet mergeWith(TypeDoublet inTD) {
		// Single doublets and those with a different element type come back unchanged. Doublets
		// with history give null.
		if (isSingle)
			return this;
		if (inTD.t().dbt() != t.dbt())
			return this;
		if (o instanceof ObjectWithHistory)
			return null;
		if (inTD.o instanceof ObjectWithHistory)
			return null;
		Vector<Object> va = (Vector<Object>) o;
		Vector<Object> vb;
		// A single value of the same base type is merged as a one-element vector.
		if (inTD.t.isVector()) {
			vb = (Vector<Object>) inTD.o;
		} else {
			vb = new Vector<Object>();
			vb.add(inTD.o);
		}
		Vector<Object> vc = new Vector<Object>();
		if (va != null) {
			vc.addAll(va);
			if (vb != null) {
				// The result keeps this doublet's elements in order, then appends those of inTD
				// not found among them. Duplicates within inTD itself are each appended.
				for (Object ob : vb) {
					boolean found = false;
					for (Object oa : va) {
						if (UCompare.compare(oa, 0,
								ob, t.dbt()))
							found = true;
					}
					if (!found)
						vc.add(ob);
				}
			}
		} else {
			if (vb != null) {
				vc.addAll(vb);
			}
		}
		return new TypeDoublet(t, vc);
	}

	@SuppressWarnings("unchecked")
	public TypeDoublet removeCollection(TypeDoublet remTD) {
		if (isSingle)
			return this;
		if (remTD.t().dbt() != t.dbt())
			return this;
		if (o instanceof ObjectWithHistory)
			return null;
		if (remTD.o instanceof ObjectWithHistory)
			return null;
		if (o == null)
			return null;
		if (remTD.o == null)
			return this;
		Vector<Object> va = (Vector<Object>) o;
		if (va.isEmpty())
			return this;
		Vector<Object> vb;
		if (remTD.t.isVector()) {
			vb = (Vector<Object>) remTD.o;
		} else {
			vb = new Vector<Object>();
			vb.add(remTD.o);
		}
		Vector<Object> vc = new Vector<Object>();
		vc.addAll(va);
		for (Object ob : vb) {
			boolean found = false;
			Object match = null;
			for (Object oa : va) {
				if (UCompare.compare(oa, 0,
						ob, t.dbt())) {
					found = true;
					match = oa;
				}
			}
			// Removal uses Vector.remove(Object) on the matched element of this doublet and drops
			// only the first occurrence. The match itself is found with UCompare.
			if (found)
				vc.remove(match);
		}
		return new TypeDoublet(t, vc);
	}

	/**
	 * setter for t.
	 * 
	 * @param dtIn
	 *            the new DataType.
	 */
	public void t(DataType dtIn) {
		t = dtIn;
		isSingle = t.isSingle();
	}

	/**
	 * setter for o.
	 * 
	 * @param oIn
	 *            the new value.
	 */
	public void o(Object oIn) {
		// A new value makes the cached negative stale, so the cache is cleared.
		o = oIn;
		no = null;
	}

	/**
	 * The DataType can also be received from t().
	 * 
	 * @return t as stored.
	 */
	public DataType t() {
		return t;
	}

	public long longValue() {
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return 0;
		if (t.dst() == DataType.Dst.LONG) {
			return (Long) v;
		}
		if (t.dst() == DataType.Dst.CALENDAR) {
			return ((Calendar) v).getTimeInMillis();
		}
		if (t.dst() == DataType.Dst.DOUBLE) {
			try {
				// The conversion truncates towards zero. For example, 2.7 gives 2 and -2.7 gives
				// -2.
				return (long) ((Double) v).doubleValue();
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public Calendar calendarValue() {
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return null;
		if (t.dst() == DataType.Dst.CALENDAR) {
			return (Calendar) v;
		}
		return null;
	}

	public double doubleValue() {
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return Double.NaN;
		if (t.dst() == DataType.Dst.DOUBLE) {
			return (Double) v;
		} else {
			return Double.NaN;
		}
	}

	public double[] cpxValue() {
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return null;
		double[] ret = new double[2];
		// Types that are not complex give a pair of NaN rather than null.
		if (t.dst() == DataType.Dst.COMPLEX) {
			ret[0] = ((double[]) v)[0];
			ret[1] = ((double[]) v)[1];
		} else {
			ret[0] = Double.NaN;
			ret[1] = Double.NaN;
		}
		return ret;
	}

	public String stringValue() {
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return null;
		else
			return UFormatter.format(this);
	}

	public Vector<Long> longVector() {
		if (!t.isVector())
			return null;
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		@SuppressWarnings("unchecked")
		Vector<Long> longVector = (Vector<Long>) v;
		return longVector;
	}

	public Vector<Calendar> calendarVector() {
		if (!t.isVector())
			return null;
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		@SuppressWarnings("unchecked")
		Vector<Calendar> calendarVector = (Vector<Calendar>) v;
		return calendarVector;
	}

	public Vector<Double> doubleVector() {
		if (!t.isVector())
			return null;
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		@SuppressWarnings("unchecked")
		Vector<Double> doubleVector = (Vector<Double>) v;
		return doubleVector;
	}

	public Vector<double[]> cpxVector() {
		if (!t.isVector())
			return null;
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (t.dst() == DataType.Dst.COMPLEX) {
			@SuppressWarnings("unchecked")
			Vector<double[]> cpxVector = (Vector<double[]>) v;
			return cpxVector;
		} else {
			return null;
		}
	}

	public Vector<String> stringVector() {
		if (!t.isVector())
			return null;
		Object v = (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o)
				.getValue(0) : o;
		if (v == null)
			return null;
		if (t.dst() == DataType.Dst.STRING) {
			@SuppressWarnings("unchecked")
			Vector<String> stringVector = (Vector<String>) v;
			return stringVector;
		} else {
			// Elements that are not strings are each formatted with the doublet type.
			Vector<String> vStr = new Vector<String>();
			for (@SuppressWarnings("unchecked")
			Iterator<Object> it = ((Vector<Object>) v).iterator(); it.hasNext();) {
				Object vo = it.next();
				vStr.add(UFormatter.format(vo, t));
			}
			return vStr;
		}
	}

	/**
	 * Get the value object, the most recent one in the history.
	 * 
	 * @return the Object in its DataType.
	 */
	public Object o() {
		// For a history, the current value is the newest entry, at index 0.
		if (!(o instanceof ObjectWithHistory)) {
			return o;
		} else {
			return ((ObjectWithHistory) o).getValue(0);
		}
	}

	/**
	 * Return the Object with history, ready to be commponent of Doublets,
	 * semaphores and trigger containers.
	 * 
	 * @return the profile
	 */
	public ObjectWithHistory owh() {
		if (o instanceof ObjectWithHistory) {
			return (ObjectWithHistory) o;
		} else {
			// A value without history is wrapped in a new capacity-3 history, stamped now with
			// user 0, on each call. Changes to that history do not reach this doublet. A null
			// value that is not STRING gives an empty history.
			ObjectWithHistory owh = new ObjectWithHistory(3);
			owh.put(o, t, (short) 0, System.currentTimeMillis());
			return owh;
		}
	}

	/**
	 * @return the negative of the contained value. This is only relevant if the
	 *         data type has a negative.
	 */
	public Object no() {
		// Only negatives of plain values are cached. For a history the negative is recomputed from
		// the newest value on each call, because that value changes with every put.
		if (no == null & o != null) {
			if (o instanceof ObjectWithHistory) {
				if (isSingle) {
					return oNegativeSingle(((ObjectWithHistory) o).value[0], t);
				} else {
					return oNegativeVector(((ObjectWithHistory) o).value[0], t);
				}
			} else {
				if (isSingle) {
					no = oNegativeSingle(o, t);
				} else {
					no = oNegativeVector(o, t);
				}
			}
		}
		return no;
	}

	/**
	 * A method to increase the value of the value by 1.
	 */
	public void inc() {
		if (o == null)
			return;
		// A history object fails the numeric cast here. The exception is caught, so the value
		// stays unchanged and only a message is printed.
		if (isSingle && (t.isNum())) {
			try {
				no = null;
				if (t.dst() == DataType.Dst.LONG)
					o = (Long) o + 1L;
				else if (t.dst() == DataType.Dst.DOUBLE)
					o = (Double) o + 1d;
			} catch (Exception e) {
				if (o instanceof ObjectWithHistory)
					System.out
							.println("$Error: cannot increment ObjectWithHistory.");
			}
		}
	}

	/**
	 * A method to reduce the value of the value by 1.
	 */
	public void dec() {
		if (o == null)
			return;
		if (isSingle && (t.isNum())) {
			try {
				no = null;
				if (t.dst() == DataType.Dst.LONG)
					o = (Long) o - 1L;
				else if (t.dst() == DataType.Dst.DOUBLE)
					o = (Double) o - 1d;
			} catch (Exception e) {
				if (o instanceof ObjectWithHistory)
					System.out
							.println("$Error: cannot decrement ObjectWithHistory.");
			}
		}
	}

	public boolean isSingle() {
		return isSingle;
	}

	/**
	 * Attention, a non-history object may double as a non-empty history, if it
	 * started with "\h" as a STRING or STRING_SET
	 * 
	 * @return
	 */
	public boolean hasHistory() {
		return o instanceof ObjectWithHistory;
	}

	/**
	 * 
	 * @return 0 if the TypeDoublet does not keep a history, else the historic
	 *         capacity.
	 */
	private int getHistoryCapacity() {
		return (o instanceof ObjectWithHistory) ? ((ObjectWithHistory) o).capacity
				: 0;
	}

	/**
	 * The formatted value, or "[UNDEFINED]" for an undefined data type.
	 */
	@Override
	public String toString() {
		// The check is on the base type, so vectors of UNDEFINED elements are also reported as
		// undefined.
		if (t.dbt() == DataType.UNDEFINED)
			return "[UNDEFINED]";
		else
			return UFormatter.format(this);
	}

	private DataType t;
	private Object o, no;
	private boolean isSingle;
}
