/*
 * Runs the sensor phone's screen. The alarm counts as armed while a stored alarm position exists.
 * onCreate starts the log console, the movement tracking thread, the SMS service binding and the
 * battery receiver, and onDestroy releases each of them again. Movement, power and battery events
 * all end in smsToOwner, which sends only while alarmActive is true and REMTEL holds a number.
 * Incoming SMS arrive from the service or from the launching intent and go to processSMS, whose
 * dialog clears ALARMFLAG. Console commands store SENTEL and REMTEL in normalized form.
 */
package de.torlatec.android.csc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.torlatec.android.csc.location.BestLocationHistory;
import de.torlatec.android.csc.location.DataChangeListener;
import de.torlatec.android.csc.location.MovementListener;
import de.torlatec.android.csc.location.MovementTrackingThread;
import de.torlatec.android.csc.sms.SmsReceiver;
import de.torlatec.android.csc.sms.SmsService;
import de.torlatec.android.csc.sms.SmsServiceListener;
import de.torlatec.android.csc.system.BatteryStatusListener;
import de.torlatec.android.csc.system.BatteryStatusReceiver;
import de.torlatec.android.tools.logconsole.LogConsole;
import de.torlatec.android.tools.logconsole.LogConsoleListener;
import de.torlatec.android.tools.sms.SmsTools;
import de.torlatec.android.tools.storage.PropertyStorage;
import de.torlatec.android.tools.ui.Dialogs;

/**
 * The sensor phone's screen: arms and disarms the alarm and texts the owner's phone (property
 * REMTEL) when the car moves or loses power. On the owner's phone it shows the SMS it gets.
 */
public class CarSecurityControl extends Activity implements MovementListener, DataChangeListener,
		SmsServiceListener, BatteryStatusListener, LogConsoleListener {

	public static String tag = "CarSecurityControl";
	/** Every app SMS starts with this word. */
	public static String smsDataIdPrefix = "CSC";

	/**
	 * Created in onCreate with this activity as its listener and stopped in onDestroy; setAlarm
	 * reaches straight into its location and cell histories.
	 */
	MovementTrackingThread movementTracking;
	BatteryStatusReceiver batteryStatusReceiver = new BatteryStatusReceiver();
	/**
	 * Set from storage in onCreate and afterwards changed only by setAlarm; smsToOwner sends
	 * nothing while it is false.
	 */
	boolean alarmActive = false;

	TextView textGps;
	TextView textCell;
	TextView textZone;
	Button anchorButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor);
		textGps = (TextView) findViewById(R.id.text_gps);
		textCell = (TextView) findViewById(R.id.text_cell);
		textZone = (TextView) findViewById(R.id.text_zone);
		anchorButton = (Button) findViewById(R.id.button_sensor_anchor);
		anchorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the state, so the same button both arms and disarms.
				setAlarm(!alarmActive);
			}
		});

		// armed while an alarm position is stored; BestLocationHistory restores it
		PropertyStorage storage = new PropertyStorage(this);
		// Any stored value other than the null marker counts as armed, so an armed alarm survives
		// a re-creation of the activity.
		alarmActive = !storage.readString(BestLocationHistory.PROPERTY_ALARMLOCATION,
				BestLocationHistory.PROPERTY_ALARMLOCATION_NULLVALUE).equals(BestLocationHistory.PROPERTY_ALARMLOCATION_NULLVALUE);
		storage.close();
		anchorButton.setText(alarmActive ? R.string.setalarm_off : R.string.setalarm_on);

		LogConsole.startLogConsole(this, this, false);
		movementTracking = new MovementTrackingThread(this, this, this);
		SmsService.bindSmsService(this, this);
		// The static listener is set before the receiver is registered, because
		// ACTION_BATTERY_CHANGED is sticky and its last value is delivered right after
		// registration.
		BatteryStatusReceiver.setListener(this);
		registerReceiver(batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Fills the status fields at once instead of waiting for the first callback; with no fix
		// yet the GPS field shows "-".
		updateGPS(movementTracking.getLocationString());
		updateZone(movementTracking.getSecurityZoneString());

		// When SmsService launches this activity for an SMS it puts sender and text into the
		// intent; the SMS is shown only if both extras are present.
		String sender = getIntent().getStringExtra(SmsService.INTENT_EXTRA_SMS_SENDER);
		String text = getIntent().getStringExtra(SmsService.INTENT_EXTRA_SMS_TEXT);
		if (sender != null && text != null) processSMS(sender, text);
	}

	@Override
	public void onDestroy() {
		// Releases everything onCreate took: location updates, the battery receiver and both
		// service bindings.
		movementTracking.stop();
		unregisterReceiver(batteryStatusReceiver);
		SmsService.unbindSmsService(this);
		LogConsole.unbindLogConsole(this);
		super.onDestroy();
	}

	public boolean isAlarmActive() {
		return alarmActive;
	}

	/**
	 * Arming takes the current fix as alarm position, or the next good one if the current fix is
	 * too vague, and seeds the cell history with all cells in reach; disarming clears the stored
	 * position and stops cell monitoring.
	 */
	void setAlarm(boolean active) {
		alarmActive = active;
		if (active) {
			movementTracking.bestLocationHistory.setAlarmposition();
			movementTracking.cellIDHistory.autoSetWithAllCellsInReach(this);
		} else {
			movementTracking.bestLocationHistory.clearAlarmposition();
			movementTracking.cellIDHistory.stopMonitoring();
		}
		LogConsole.log(active ? "Alarm armed" : "Alarm disarmed");
		anchorButton.setText(active ? R.string.setalarm_off : R.string.setalarm_on);
		// Re-picks the monitoring pace for the new state: every 10 s right after arming, every 30
		// s once armed for over three hours, and every 120 s while disarmed.
		movementTracking.adaptMonitorDelay();
		updateZone(movementTracking.getSecurityZoneString());
	}

	/** Texts the owner's phone while armed; otherwise only logs. */
	void smsToOwner(String text) {
		// REMTEL is read on every call, so a number set from the console takes effect at the next
		// event without a restart.
		PropertyStorage storage = new PropertyStorage(this);
		String remoteTel = storage.readString("REMTEL", "");
		storage.close();
		// An empty REMTEL means no owner number is set; then the event is only logged.
		if (!alarmActive || remoteTel.equals("")) {
			LogConsole.log("No SMS sent (not armed or no 'remtel' set): " + text);
			return;
		}
		// Every message gets the "CSC" prefix and a space, so "external power lost" goes out as
		// "CSC external power lost".
		SmsReceiver.sendSMS(this, remoteTel, smsDataIdPrefix + " " + text, null, null);
	}

	@Override
	public void onMovementDetected(String provider) {
		LogConsole.log("Movement detected by " + provider);
		// The text carries the provider and the current position, so a GPS alarm arrives as "CSC
		// alarm GPS " followed by the formatted fix.
		smsToOwner("alarm " + provider + " " + movementTracking.getLocationString());
	}

	@Override
	public void lostExternalPowerEvent() {
		LogConsole.log("External power lost");
		smsToOwner("external power lost");
	}

	@Override
	public void lowBatteryEvent() {
		LogConsole.log("Battery low");
		smsToOwner("battery low");
	}

	@Override
	public void processSMS(String sender, String smsData) {
		LogConsole.log("SMS from " + sender + ": " + smsData);
		// A one-element array lets the click listener reach the dialog, which is known only after
		// infoDialog has returned.
		final Dialog[] dialog = new Dialog[1];
		dialog[0] = Dialogs.infoDialog(this, sender, smsData, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ends the alarm pulses of SmsService
				PropertyStorage storage = new PropertyStorage(CarSecurityControl.this);
				// An empty flag is what stops the pulses; the dialog closes only after the flag is
				// written.
				storage.storeString("ALARMFLAG", "");
				storage.close();
				dialog[0].cancel();
			}
		});
	}

	@Override
	public void processCommand(String command) {
		// Word 0 is the command and word 1 its argument; the argument is null when missing, so a
		// bare "remtel" ends in the unknown-command branch.
		String word = LogConsole.getWordFromString(0, command);
		String number = LogConsole.getWordFromString(1, command);
		if ("help".equals(word)) {
			LogConsole.log("Commands: 'sentel <number>' sensor phone, 'remtel <number>' owner's phone, 'click' click sound on/off");
		} else if (("sentel".equals(word) || "remtel".equals(word)) && number != null) {
			// Normalizing here stores "0049-170-111" as "+49170111" and "(0171)555" as "0171555".
			number = SmsTools.toStandardFormat(number);
			PropertyStorage storage = new PropertyStorage(this);
			// The upper-cased command is the storage key, SENTEL or REMTEL, under which smsToOwner
			// and the SMS service look the numbers up.
			storage.storeString(word.toUpperCase(), number);
			storage.close();
			LogConsole.log(word + " set to " + number);
		} else if ("click".equals(word)) {
			// The setting is a static field of MovementTrackingThread and is not written to
			// storage here.
			MovementTrackingThread.soundClick = !MovementTrackingThread.soundClick;
			LogConsole.log("Click sound " + (MovementTrackingThread.soundClick ? "on" : "off"));
		} else {
			LogConsole.log("Unknown command '" + command + "' ... enter 'help'");
		}
	}

	@Override
	public void updateCellId(String new_value) {
		textCell.setText(new_value);
	}

	@Override
	public void updateGPS(String new_value) {
		textGps.setText(new_value);
	}

	@Override
	public void updateZone(String new_value) {
		textZone.setText(new_value);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item brings the log console to the front, and returning true marks the
		// selection as handled.
		LogConsole.callLogConsoleToTheFront();
		return true;
	}
}
