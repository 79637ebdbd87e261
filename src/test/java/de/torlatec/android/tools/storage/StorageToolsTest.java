/*
 * Checks that StorageTools turns Strings, Booleans and Integers into strings and decodes them back
 * to equal objects.
 */
package de.torlatec.android.tools.storage;

import junit.framework.TestCase;

public class StorageToolsTest extends TestCase {

	/**
	 * Only checks that encoding returns non-null; equality after decoding is tested below.
	 */
	public void testGetObjectAsString() {
		assertNotNull(StorageTools.getObjectAsString("test"));
		assertNotNull(StorageTools.getObjectAsString(new Boolean(true)));
		assertNotNull(StorageTools.getObjectAsString(new Integer(22)));
		
	}

	public void testGetObjectFromString() {
		String s1 = "test";
		assertEquals(s1, StorageTools.getObjectFromString(StorageTools.getObjectAsString(s1)));
		// The embedded newline checks that line breaks survive the round trip.
		String s2 = "test\ntest2";
		assertEquals(s2, StorageTools.getObjectFromString(StorageTools.getObjectAsString(s2)));
		Boolean b1 = new Boolean(true);
		assertEquals(b1, StorageTools.getObjectFromString(StorageTools.getObjectAsString(b1)));
		Integer i1 = new Integer(22);
		assertEquals(i1, StorageTools.getObjectFromString(StorageTools.getObjectAsString(i1)));
	}

}
