/*
 * Callbacks for battery events; BatteryStatusReceiver calls lostExternalPowerEvent when the level
 * falls below 95 percent, and lowBatteryEvent at exactly 10 percent.
 */
package de.torlatec.android.csc.system;

//*************************************************************************************************
//* INTERFACE: BatteryStatusListener
//*************************************************************************************************
public interface BatteryStatusListener {
    public void lowBatteryEvent();
	public void lostExternalPowerEvent();
}
