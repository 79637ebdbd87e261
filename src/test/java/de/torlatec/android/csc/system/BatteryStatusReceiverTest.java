/*
 * Drives BatteryStatusReceiver with battery-changed broadcasts and counts the two static listener
 * events: a series of falling levels reports lost external power once per series, and low battery
 * only on a repeated ten percent reading.
 */
package de.torlatec.android.csc.system;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import de.torlatec.android.csc.sms.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusReceiverTest {

	int lost = 0;
	int low = 0;

	/**
	 * The level is doubled against a scale of 200, so the percentage seen equals the argument; for
	 * example, level(96) sends 192/200.
	 */
	void level(int level) {
		new BatteryStatusReceiver().onReceive(Host.app(),
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level * 2).putExtra("scale", 200));
	}

	@Test
	public void powerLostOncePerDropSeriesAndLowBatteryAtTenPercent() {
		BatteryStatusReceiver.setListener(new BatteryStatusListener() {
			public void lowBatteryEvent() { low++; }
			public void lostExternalPowerEvent() { lost++; }
		});
		level(100);
		level(96);
		assertEquals(0, lost); // a drop above 95 % does not count
		level(90);
		level(80);
		assertEquals(1, lost);
		level(85); // charging again
		level(70);
		assertEquals(2, lost);
		level(10);
		assertEquals(0, low); // still the same drop
		level(10);
		assertEquals(1, low);
		assertEquals(2, lost);
		// The listener is static, so clearing it keeps later tests from counting into these
		// fields.
		BatteryStatusReceiver.setListener(null);
	}
}
