/*
 * Tests TypeDoublet.ObjectWithHistory: values put with the same time stamp replace each other, and
 * undo restores older values even beyond the history's capacity.
 */
package org.garnomex.c.uUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TypeDoubletTest {

	@Test
	void historyKeepsTheLastOfValuesPutInTheSameMillisecond() {
		TypeDoublet.ObjectWithHistory h = new TypeDoublet.ObjectWithHistory(3);
		h.put("a", DataType.STRING, (short) 0, 5L);
		// b, c and d share time 7, so only the last of them remains current.
		for (String v : new String[] { "b", "c", "d" })
			h.put(v, DataType.STRING, (short) 0, 7L);
		assertEquals("d", h.o());
	}

	@Test
	void undoOfAPutAtFullHistoryBringsBackTheOldestValue() {
		TypeDoublet.ObjectWithHistory h = new TypeDoublet.ObjectWithHistory(2);
		h.put("a", DataType.STRING, (short) 0, 1L);
		h.put("b", DataType.STRING, (short) 0, 2L);
		h.put("c", DataType.STRING, (short) 0, 3L);
		h.undoLastPut();
		// getValues lists the newest value first; a, pushed out by c at capacity 2, comes back.
		assertEquals(List.of("b", "a"), h.getValues());
		h.undoLastPut();
		assertEquals(List.of("a"), h.getValues());
	}
}
