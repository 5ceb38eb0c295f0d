/*
 * MultikeyMap compares String array keys by content, so a new array with the same elements finds
 * the entry, and remove returns the value it took out.
 */
package jp.co.bravabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MultikeyMapTest {

	@Test
	public void putGetAndRemoveByKeyArray() {
		MultikeyMap map = new MultikeyMap();
		map.put(new String[] { "example.com", "alice" }, "a");
		map.put(new String[] { "example.com", "bob" }, "b");
		assertEquals("a", map.get(new String[] { "example.com", "alice" }));
		assertEquals("b", map.remove(new String[] { "example.com", "bob" }));
		assertNull(map.get(new String[] { "example.com", "bob" }));
	}
}
