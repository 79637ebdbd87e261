package de.torlatec.android.csc.location;

/**
 * Called with the provider that detected the movement: PROVIDER_GPS or PROVIDER_CELLID of
 * MovementTrackingThread.
 */
public interface MovementListener {
	public void onMovementDetected(String provider);
}
