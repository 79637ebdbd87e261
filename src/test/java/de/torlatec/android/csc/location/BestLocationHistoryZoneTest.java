/*
 * Checks BestLocationHistory directly against stored properties. It covers how the security zone
 * around a restored alarm position is sized, and when an alarm position is taken and refined. It
 * also checks that an unreadable stored position is ignored. All fixes are built due north of one
 * base point, so the distance between two fixes is just the difference of their metre offsets.
 */
package de.torlatec.android.csc.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import de.torlatec.android.csc.sms.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BestLocationHistoryZoneTest {

	/**
	 * Divides the metre offset by a metres-per-degree factor to get the latitude; the longitude
	 * stays fixed.
	 */
	static Location loc(double metersNorth, float accuracy) {
		Location loc = new Location("gps");
		loc.setLatitude(52.5 + metersNorth / 111189.6);
		loc.setLongitude(13.4);
		loc.setAccuracy(accuracy);
		return loc;
	}

	@Test
	public void restoredPositionAlarmsOnlyBeyondBothAccuraciesAndTheBuffer() {
		Host.store(BestLocationHistory.PROPERTY_ALARMLOCATION, BestLocationHistory.locationToString(loc(0, 20)));
		BestLocationHistory history = new BestLocationHistory(Host.app());
		assertFalse(history.storeLocation(loc(20000, 20))); // the first fix never alarms
		assertFalse(history.storeLocation(loc(45, 10)));
		// Expected zone: accuracy of the new fix plus that of the alarm position, plus 0.35 times
		// their sum, plus 9 m; the 45 m move stays inside it.
		assertEquals(10 + 20 + 0.35f * 30 + 9, history.securityZone, 0.01); // 49.5 m
		// With 9 m: 9 + 20 + 0.35 * 29 + 9 = 48.15 m, and 50 m lies beyond it.
		assertTrue(history.storeLocation(loc(50, 9))); // zone 48.15 m
	}

	@Test
	public void alarmPositionWaitsForAGoodFixAndIsRefinedByBetterOnes() {
		BestLocationHistory history = new BestLocationHistory(Host.app());
		history.storeLocation(loc(0, 1500));
		history.setAlarmposition(); // 1500 m is too vague: the next fix is taken
		assertEquals("", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
		history.storeLocation(loc(0, 50));
		// Stored as longitude/latitude/accuracy/0, taken from the 50 m fix.
		assertEquals("13.4/52.5/50/0", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
		history.storeLocation(loc(0, 60));
		// A less exact fix leaves the position alone.
		assertEquals("13.4/52.5/50/0", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
		history.storeLocation(loc(0, 20));
		// A more exact fix at the same place replaces it.
		assertEquals("13.4/52.5/20/0", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
		history.clearAlarmposition();
		assertEquals("", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));

		Host.store(BestLocationHistory.PROPERTY_ALARMLOCATION, "13.4/52.6/20/0");
		history = new BestLocationHistory(Host.app());
		history.setAlarmposition(); // set again before a fix: the next one replaces the restored one
		history.storeLocation(loc(0, 50));
		assertEquals("13.4/52.5/50/0", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
		history = new BestLocationHistory(Host.app());
		history.setAlarmposition();
		history.clearAlarmposition(); // cleared before a fix: the next one sets nothing
		history.storeLocation(loc(0, 50));
		assertEquals("", Host.read(BestLocationHistory.PROPERTY_ALARMLOCATION));
	}

	@Test
	public void badStoredPositionIsOnlyLoggedAndSetsNoAlarm() {
		Host.store(BestLocationHistory.PROPERTY_ALARMLOCATION, "north/of/here");
		BestLocationHistory history = new BestLocationHistory(Host.app());
		history.storeLocation(loc(0, 20));
		// The stored text cannot be read as a position, so no alarm position exists, and even a 20
		// km move does not alarm.
		assertFalse(history.storeLocation(loc(20000, 10)));
	}
}
