/*
 * Tests the SMS side across receiver, service and activity. It checks which incoming SMS reach
 * SmsService, and how a forwarded SMS becomes a dialog on CarSecurityControl or launches it. It
 * also checks how alarm pulses vibrate, beep, thin out and stop, and that send reports are logged.
 * setUp stores SENSOR as SENTEL, so these tests play the owner's phone. Pulses are never left to
 * the service's Timer: Host.alarmPulse takes the task out, and the test runs it with the main
 * looper advanced.
 */
package de.torlatec.android.csc.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.TextView;

import de.torlatec.android.csc.CarSecurityControl;
import de.torlatec.android.csc.R;
import de.torlatec.android.tools.sms.SmsTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {

	/**
	 * The sensor phone's number, stored as SENTEL; alarms count only from this sender.
	 */
	static final String SENSOR = "+49170111";

	@Before
	public void setUp() {
		Host.services();
		Host.cell(4711, 12345);
		Host.store("SENTEL", SENSOR);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverJoinsThePartsAndPassesOnlyAppSmsToTheService() throws Exception {
		// No CSC prefix, so the receiver starts no service.
		Host.app().sendBroadcast(Host.smsReceived(Host.pdu(SENSOR, "hello")));
		idle();
		assertNull(shadowOf(Host.app()).peekNextStartedService());

		// Two parts from different senders: the text is joined in order, the first part's sender
		// is kept, and the lower-case prefix is still accepted.
		Host.app().sendBroadcast(Host.smsReceived(Host.pdu(SENSOR, "csc ala"), Host.pdu("+49999", "rm GPS")));
		idle();
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(SENSOR, started.getStringExtra(SmsService.INTENT_EXTRA_SMS_SENDER));
		assertEquals("csc alarm GPS", started.getStringExtra(SmsService.INTENT_EXTRA_SMS_TEXT));
	}

	@Test
	public void smsReachesTheScreenWhoseOkEndsTheAlarmOrLaunchesTheApp() throws Exception {
		ActivityController<CarSecurityControl> controller = Robolectric.buildActivity(CarSecurityControl.class).setup();
		// The sender in 00 form is matched to SENTEL "+49170111".
		Host.app().sendBroadcast(Host.smsReceived(Host.pdu("0049170111", "CSC alarm GPS 52.6 / 13.4 (20 m)")));
		idle();
		// Runs the service start the receiver requested, which shows the SMS on the bound activity
		// and starts the alarm.
		Host.startSmsService();
		Host.alarmPulse();
		assertFalse(Host.read("ALARMFLAG").isEmpty());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("CSC alarm GPS 52.6 / 13.4 (20 m)", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// OK clears ALARMFLAG and closes the dialog.
		dialog.findViewById(R.id.buttonOk).performClick();
		assertEquals("", Host.read("ALARMFLAG"));
		assertFalse(dialog.isShowing());

		controller.pause().stop().destroy(); // no activity bound: the service launches it
		Host.smsService.get().forwardSms(SENSOR, "CSC battery low");
		Intent launch = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(CarSecurityControl.class.getName(), launch.getComponent().getClassName());
		// Building the activity from that intent makes onCreate show the SMS from its extras.
		Robolectric.buildActivity(CarSecurityControl.class, launch).setup();
		assertEquals("CSC battery low", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
	}

	boolean pulses(TimerTask pulse) {
		// Two seconds let a vibration from an earlier run end, so isVibrating reflects only this
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		pulse.run();
		return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void alarmPulsesBeepUnlessMutedThinOutAndEnd() throws Exception {
		SmsService service = Host.smsService.get();
		service.scanForAlarm("+49 111", "CSC alarm GPS"); // not the sensor phone
		service.scanForAlarm(SENSOR, "CSC battery low"); // no alarm
		assertEquals("", Host.read("ALARMFLAG"));

		final int[] beeps = {0};
		// Every MediaPlayer data source counts as one beep; MediaInfo(100, 0) gives a 100 ms sound
		// with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			beeps[0]++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		service.scanForAlarm(SENSOR, "CSC alarm CELLID");
		Timer first = service.backgroundAlarmTimer;
		service.scanForAlarm(SENSOR, "CSC alarm GPS"); // a second alarm replaces the first timer
		// A cancelled Timer rejects new tasks with IllegalStateException, which proves the first
		// timer is gone.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 1));
		TimerTask pulse = Host.alarmPulse();
		assertTrue(pulses(pulse));
		assertEquals(1, beeps[0]);
		Host.app().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With the ringer silent the pulse still vibrates but does not beep.
		assertTrue(pulses(pulse));
		assertEquals(1, beeps[0]);

		// The pulse raises alarmCount before deciding: 12 is skipped as every second one after 10,
		// 105 as every third one after 100, and 1001 is the last, after which the count resets.
		service.alarmCount = 11;
		assertFalse(pulses(pulse)); // 12: every second one after 10
		service.alarmCount = 104;
		assertFalse(pulses(pulse)); // 105: every third one after 100
		service.alarmCount = 1000;
		assertTrue(pulses(pulse)); // 1001: the last one
		assertEquals(0, service.alarmCount);

		service.alarmCount = 5;
		// An empty ALARMFLAG ends the pulses and resets the count.
		Host.store("ALARMFLAG", "");
		assertFalse(pulses(pulse));
		assertEquals(0, service.alarmCount);
	}

	@Test
	public void sentSmsReportsAreLogged() {
		SmsReceiver.sendSMS(Host.app(), "+49171555", "CSC test", null, null);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+49171555", sms.getDestinationAddress());
		assertEquals("CSC test", sms.getText());

		// The saved intents are what the platform would broadcast once the radio reports.
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		Intent delivered = shadowOf(sms.getDeliveryIntent()).getSavedIntent();
		// Sent as ordered broadcasts with RESULT_OK as the initial result code, the value the
		// report receivers read.
		Host.app().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		Host.app().sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals("... Data SMS send ...", ShadowLog.getLogsForTag(SmsTools.tag).get(0).msg);
		assertEquals("... Data SMS delivered ...", ShadowLog.getLogsForTag(SmsTools.tag).get(1).msg);
		// Each report receiver unregisters itself after its report.
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(sent).isEmpty());
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(delivered).isEmpty());
	}
}
