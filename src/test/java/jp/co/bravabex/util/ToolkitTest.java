/*
 * Checks Toolkit's number and month parsing with defaults, its CSV splitting, its ID ordering, and
 * the case handling of Order.
 */
package jp.co.bravabex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolkitTest {

	@Test
	public void numbersFallBackToTheDefault() {
		// Leading zeros parse as decimal, giving 12, not an octal value.
		assertEquals(12, Toolkit.atoi("00012", -1));
		assertEquals(-1, Toolkit.atoi("x1", -1));
		assertEquals(100, Toolkit.atoi(null, 100));
		// Months are zero-based, so Dec is 11.
		assertEquals(11, Toolkit.mtoi("Dec", -1));
		assertEquals(-1, Toolkit.mtoi("Foo", -1));
	}

	@Test
	public void csvKeepsQuotedCommasAndQuotes() {
		// A doubled quote inside quotes yields one quote, and a trailing comma yields an empty
		// last field.
		assertArrayEquals(new String[] { "bob", "pa,ss", "Bob \"B\"", "" },
			Toolkit.splitCSV("bob,\"pa,ss\",\"Bob \"\"B\"\"\","));
	}

	@Test
	public void idsIncreaseWithinOneMillisecond() {
		// Two IDs made back to back, likely in the same millisecond, must still parse as numbers
		// in rising order.
		long a = Long.parseLong(Toolkit.createID());
		long b = Long.parseLong(Toolkit.createID());
		assertTrue(b > a);
	}

	@Test
	public void orderEqualsItsNameIgnoringCase() {
		assertTrue(Order.DESC.equals("DESC") && Order.ASC.equals("asc") && !Order.ASC.equals("desc"));
		assertEquals(Order.DESC, Order.toOrder("desc"));
		assertEquals(Order.ASC, Order.toOrder("bogus"));
	}
}
