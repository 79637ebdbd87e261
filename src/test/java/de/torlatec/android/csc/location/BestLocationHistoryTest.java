/*
 * Checks the linear alarm buffer, 0.35 times the accuracy sum plus 9, as JUnit assertions and
 * again in a standalone main that prints OK or ERROR per check.
 */
package de.torlatec.android.csc.location;

import junit.framework.TestCase;

public class BestLocationHistoryTest extends TestCase {

	public void testAlarmBufferByAccuracy() {
		// 0.35 * 40 + 9 = 23.
		assertEquals(23.0F, BestLocationHistory.alarmBufferByAccuracy(40.0F) );	// quite big accuracy will allow more movement
		// With a zero accuracy sum only the constant 9 remains.
		assertEquals(9.0F, BestLocationHistory.alarmBufferByAccuracy(0));
	}
	
	/**
	 * Checks alarmBufferByAccuracy against lower bounds and prints the results.
	 */
	public static void main(String[] a) {
		
		if (BestLocationHistory.alarmBufferByAccuracy(40.0F) < 20.0F) { System.err.println("ERROR 1"); } else {	System.out.println("OK 1");}	
		if (BestLocationHistory.alarmBufferByAccuracy(0) < 8.0F) {		System.err.println("ERROR 2"); } else {	System.out.println("OK 2");}
		// 0.35 * 9 + 9 = 12.15, which clears the 11.41 lower bound.
		if (BestLocationHistory.alarmBufferByAccuracy(9) < 11.41F) {	System.err.println("ERROR 3"); } else { System.out.println("OK 3");}
	}
}
