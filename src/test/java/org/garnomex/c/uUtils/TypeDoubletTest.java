package org.garnomex.c.uUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeDoubletTest {

	@Test
	void historyKeepsTheLastOfValuesPutInTheSameMillisecond() {
		TypeDoublet.ObjectWithHistory h = new TypeDoublet.ObjectWithHistory(3);
		h.put("a", DataType.STRING, (short) 0, 5L);
		for (String v : new String[] { "b", "c", "d" })
			h.put(v, DataType.STRING, (short) 0, 7L);
		assertEquals("d", h.o());
	}
}
