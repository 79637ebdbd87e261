package de.torlatec.android.tools.storage;

/**
 * A Listener interface for changes on a {@link PropertyStorage} value.
 * Only used if set in {@link PropertyStorage#setPropertyListener(String, PropertyListener)}.
 *
 */
public interface PropertyListener {
	
	/**
	 * Called if the property strings value changed.
	 * @param propertyName
	 * @param propertyValue
	 */
	void stringValueChanged(String propertyName, String propertyValue);

}
