/*
 * Runs the activity under Robolectric against Host's services, cell and storage and checks it end
 * to end. It covers start-up and teardown, arming across a restart, and GPS, cell and battery
 * alarms reaching the owner's number. It also covers the monitoring pace, the status texts and the
 * console commands. Every test gets a fresh activity in launch, and leave destroys it unless the
 * test already did. Fixes go through the shadow LocationManager after the main looper's clock has
 * moved on.
 */
package de.torlatec.android.csc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;

import de.torlatec.android.csc.location.MovementTrackingThread;
import de.torlatec.android.csc.sms.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CarSecurityControlTest {

	/**
	 * The owner's number stored as REMTEL; alarm SMS must go to exactly this address.
	 */
	static final String OWNER = "+49171555";

	ActivityController<CarSecurityControl> controller;
	CarSecurityControl app;
	LocationManager locationManager;

	@Before
	public void launch() {
		// Host must be prepared before setup, because onCreate binds the services and reads the
		// cell at once.
		Host.services();
		Host.cell(4711, 12345);
		// Clearing makes lastSms() return null until this test itself sends.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		locationManager = Host.app().getSystemService(LocationManager.class);
		controller = Robolectric.buildActivity(CarSecurityControl.class).setup();
		app = controller.get();
	}

	@After
	public void leave() {
		// Skips the destroy when the test has already destroyed the activity itself.
		if (!app.isDestroyed()) controller.destroy();
	}

	/**
	 * Feeds one GPS fix to the tracking thread, with the given accuracy in metres.
	 */
	void fix(double latitude, double longitude, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS); // the host keeps the update interval
		// The timestamp is taken after idling, so the fix is stamped with the clock after the 121
		// s have passed.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void launchStartsTrackingServicesAndReceiverAndLeavingStopsThem() {
		// Cell text is SIM country, location area and cell id, as set by Host.cell.
		assertEquals("de / 4711 / 12345", text(R.id.text_cell));
		assertEquals("-", text(R.id.text_gps));
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		// Two connections: the SMS service and the log console service.
		assertEquals(2, shadowOf(Host.app()).getBoundServiceConnections().size());
		assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());

		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
		assertEquals(2, shadowOf(Host.app()).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void anchorArmsWithTheNextFixKeepsItOverARestartAndDisarms() {
		app.findViewById(R.id.button_sensor_anchor).performClick();
		assertTrue(app.isAlarmActive());
		assertEquals("Disarm", text(R.id.button_sensor_anchor));
		assertEquals("", Host.read("alarmlocation")); // no fix yet: the next one is taken
		// This fix fills the pending alarm position.
		fix(52.5, 13.4, 10);
		assertNotEquals("", Host.read("alarmlocation"));

		controller.pause().stop().destroy();
		// The new activity reads the stored position, so it starts armed.
		controller = Robolectric.buildActivity(CarSecurityControl.class).setup();
		app = controller.get();
		assertTrue(app.isAlarmActive());
		// The first fix after a start never alarms; the second lies 0.1 degree of latitude, about
		// 11 km, north of the restored position.
		fix(52.5, 13.4, 10);
		fix(52.6, 13.4, 9);
		assertTrue(app.movementTracking.bestLocationHistory.movementFromAnchor > 11000); // from the restored position

		app.findViewById(R.id.button_sensor_anchor).performClick();
		assertFalse(app.isAlarmActive());
		assertEquals("Arm", text(R.id.button_sensor_anchor));
		assertEquals("", Host.read("alarmlocation"));
	}

	@Test
	public void fixOutsideTheZoneTextsAnAlarmThatTheOwnersPhoneAccepts() throws Exception {
		Host.store("REMTEL", OWNER);
		// A fix exists before arming, so arming takes it as the alarm position at once.
		fix(52.5, 13.4, 10);
		app.findViewById(R.id.button_sensor_anchor).performClick();
		assertNull(lastSms());
		Thread.sleep(1100); // a second later the old fixes count as less exact
		// 0.1 degree north, about 11 km, lies far outside a zone built from 10 m and 20 m
		// accuracies, so one alarm SMS goes out.
		fix(52.6, 13.4, 20);
		assertEquals(OWNER, lastSms().getDestinationAddress());
		assertTrue(lastSms().getText().startsWith("CSC alarm GPS 52.6 / 13.4 ("));

		// the owner's phone, with this phone stored as its sensor phone
		Host.store("SENTEL", "+49170111");
		// The sender is written in another form than SENTEL; scanForAlarm still recognises it as
		// the sensor phone and sets ALARMFLAG.
		Host.smsService.get().scanForAlarm("0049 170 111", lastSms().getText());
		// Taking the pulse off also cancels the service's timer, so no timer thread keeps running
		// after the test.
		Host.alarmPulse();
		assertNotEquals("", Host.read("ALARMFLAG"));
	}

	@Test
	public void moreNewCellsThanTheHistoryHoldsTextAnAlarm() throws Exception {
		Host.store("REMTEL", OWNER);
		app.findViewById(R.id.button_sensor_anchor).performClick();
		for (int cid = 1; cid <= 3; cid++) { // within the grace period the history grows
			Host.cell(4711, cid);
			// Each 120 s idle gives the tracking thread time to see the new cell.
			shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
		}
		assertNull(lastSms());
		// The limit drops to 3, so the next new cell no longer fits.
		app.movementTracking.cellIDHistory.setHistoryLength2G(3);
		Field started = app.movementTracking.cellIDHistory.getClass().getDeclaredField("timeStarted");
		started.setAccessible(true);
		// Pushing timeStarted 100 s back makes the grace period count as over, so a new cell now
		// alarms.
		started.setLong(app.movementTracking.cellIDHistory, System.currentTimeMillis() - 100000);
		Host.cell(4711, 4);
		shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
		assertTrue(lastSms().getText().startsWith("CSC alarm CELLID"));
	}

	long interval() {
		return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
	}

	@Test
	public void monitorPaceFollowsTheAlarm() throws Exception {
		// While disarmed, GPS updates are requested every 120 s.
		assertEquals(120000, interval());
		app.findViewById(R.id.button_sensor_anchor).performClick();
		assertEquals(10000, interval());
		// timeAlarmStarted is static, hence setLong on null; it is set to just over three hours
		// ago.
		Field started = MovementTrackingThread.class.getDeclaredField("timeAlarmStarted");
		started.setAccessible(true);
		started.setLong(null, System.currentTimeMillis() - 3 * 3600 * 1000 - 1000);
		app.movementTracking.adaptMonitorDelay();
		assertEquals(30000, interval());
		app.findViewById(R.id.button_sensor_anchor).performClick();
		assertEquals(120000, interval());
		app.findViewById(R.id.button_sensor_anchor).performClick(); // armed again: a new start
		assertEquals(10000, interval());
	}

	@Test
	public void statusShowsFixCellAndZone() {
		// With no GPS fix yet, getBestLocation falls back to the last known network location.
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(52.4);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertEquals(52.4, app.movementTracking.getBestLocation().getLatitude(), 0); // no fix yet
		Host.cell(815, 4242);
		fix(52.5, 13.4, 12.5f);
		assertEquals("52.5 / 13.4 (12.5 m)", text(R.id.text_gps));
		assertEquals("de / 815 / 4242", text(R.id.text_cell));
		// With the alarm off, the zone text starts with 25 m and "not active".
		assertTrue(text(R.id.text_zone).startsWith("25 m (not active)"));
	}

	Intent battery(int level) {
		// Level over a scale of 100 gives the charge in percent.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100);
	}

	@Test
	public void powerLossWhileArmedTextsTheOwner() {
		Host.store("REMTEL", OWNER);
		// A fall from 100 to 90 while disarmed is only logged.
		app.sendBroadcast(battery(100));
		app.sendBroadcast(battery(90));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(lastSms()); // not armed
		app.findViewById(R.id.button_sensor_anchor).performClick();
		// Once armed, a fall from 100 to 80 is reported as lost external power and texted.
		app.sendBroadcast(battery(100));
		app.sendBroadcast(battery(80));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CSC external power lost", lastSms().getText());
	}

	static boolean logged(String start) {
		// Matches the line the log console service writes under its tag for each message it gets.
		return ShadowLog.getLogsForTag("LogConsole").stream().anyMatch(line -> line.msg.startsWith("Service got log(" + start));
	}

	@Test
	public void consoleCommandsSetNumbersAndClickSound() {
		// The static click setting is saved so the test can check that two toggles restore it.
		boolean click = MovementTrackingThread.soundClick;
		app.processCommand("help");
		assertTrue(logged("Commands: 'sentel <number>'"));
		// The dashes go and the leading 00 becomes +, giving "+49170111".
		app.processCommand("sentel 0049-170-111");
		// Only the brackets go, giving "0171555".
		app.processCommand("remtel (0171)555");
		app.processCommand("click");
		app.processCommand("remtel"); // the number is missing
		assertTrue(logged("Unknown command 'remtel'"));
		assertEquals("+49170111", Host.read("SENTEL"));
		assertEquals("0171555", Host.read("REMTEL"));
		assertEquals(!click, MovementTrackingThread.soundClick);
		app.processCommand("click");
		assertEquals(click, MovementTrackingThread.soundClick);
	}
}
