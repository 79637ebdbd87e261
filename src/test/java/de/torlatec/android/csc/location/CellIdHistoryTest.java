/*
 * Exercises CellIdHistory's limit logic without a phone. isWithinHistoryLimits both checks a cell
 * id and records it, so each call changes the state the next call sees. The helper moves
 * timeStarted back by the whole grace period to reach the after-grace behaviour without waiting.
 */
package de.torlatec.android.csc.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellIdHistoryTest {

	static void afterGracePeriod(CellIdHistory history) {
		history.timeStarted = System.currentTimeMillis() - CellIdHistory.GRACEPERIOD_BEFORE_FIRST_ALARM_IN_MILLSECS;
	}

	@Test
	public void gracePeriodRaisesTheLimitThenANewIdAlarmsAndDropsTheOldest() {
		CellIdHistory history = new CellIdHistory(); // 2G holds 3
		// During the grace period every new id is accepted, so four ids are held although 2G holds
		// 3.
		for (int cid = 1; cid <= 4; cid++) assertTrue(history.isWithinHistoryLimits("" + cid, "1"));
		afterGracePeriod(history);
		assertFalse(history.isWithinHistoryLimits("5", "1")); // 4 are held now
		// The rejected call dropped the oldest id, "1", so the next try with "5" fits.
		assertFalse(history.containsCellId("1", "1"));
		assertTrue(history.isWithinHistoryLimits("5", "1"));
	}

	@Test
	public void minusOneIsAlwaysAcceptedAnd3GIdsHaveTheirOwnHistory() {
		CellIdHistory history = new CellIdHistory();
		afterGracePeriod(history);
		// "-1" is accepted and recorded even after the grace period.
		assertTrue(history.isWithinHistoryLimits("-1", "1"));
		assertTrue(history.containsCellId("-1", "1"));
		for (int cid = 1; cid <= 3; cid++) assertTrue(history.isWithinHistoryLimits("" + cid, "1"));
		// The seven-digit ids go to the 3G history, which accepts four here without touching the
		// three 2G ids.
		for (int cid = 1; cid <= 4; cid++) assertTrue(history.isWithinHistoryLimits("100000" + cid, "1"));
		assertFalse(history.isWithinHistoryLimits("1000005", "1"));
		assertFalse(history.isWithinHistoryLimits("4", "1"));
	}

	@Test
	public void expiredIdsNoLongerCount() {
		CellIdHistory history = new CellIdHistory();
		afterGracePeriod(history);
		for (int cid = 1; cid <= 3; cid++) assertTrue(history.isWithinHistoryLimits("" + cid, "1"));
		for (CellIdHistory.CellIdHistoryItem item : history.memory2G) {
			// Ageing every item by the full valid time expires all of them, so new ids are
			// accepted again.
			item.timestamp -= CellIdHistory.VALIDTIME_OF_A_ITEM_IN_MILLISECS;
		}
		assertTrue(history.isWithinHistoryLimits("4", "1"));
		assertTrue(history.isWithinHistoryLimits("5", "1"));
	}
}
