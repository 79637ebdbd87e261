/*
 * Turns a location fix into one line of text: latitude and longitude separated by a slash, then
 * the accuracy in metres in brackets.
 */
package de.torlatec.android.csc;

import android.location.Location;

import de.torlatec.android.tools.format.Numbers;

public class CarSecurityMap {

	/**
	 * Short text of a fix for the screen. Example: "52.51234 / 13.41234 (12.5 m)".
	 */
	public static String formatLocation(Location loc) {
		return Numbers.doubleFn(loc.getLatitude(), 5) + " / " + Numbers.doubleFn(loc.getLongitude(), 5)
				+ " (" + Numbers.doubleF1(loc.getAccuracy()) + " m)";
	}
}
