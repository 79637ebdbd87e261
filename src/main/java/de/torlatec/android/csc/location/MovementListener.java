package de.torlatec.android.csc.location;

/**
 * Called with a single message string.
 */
public interface MovementListener {
	public void onMovementDetected(String MSG);
}
