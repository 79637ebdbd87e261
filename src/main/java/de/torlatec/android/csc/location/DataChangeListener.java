/*
 * Callback interface with three update methods, each given one new string value.
 */
package de.torlatec.android.csc.location;

public interface DataChangeListener {
	void updateCellId(String new_value);
	void updateGPS(String new_value);
	void updateZone(String new_value);
}
