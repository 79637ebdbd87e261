/*
 * Receives SMS data from SmsReceiver, checks whether it is an alarm from the stored sensor phone
 * and hands it on to the activity. An alarm stores the current time under ALARMFLAG and starts a
 * Timer that vibrates and beeps every 16 s; it stops when the flag reads empty or after about a
 * thousand ticks. Forwarding calls a listener attached through bindSmsService and otherwise
 * launches CarSecurityControl with the data as extras. The static smsService and serviceConnection
 * hold the latest binding.
 */
package de.torlatec.android.csc.sms;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import de.torlatec.android.csc.CarSecurityControl;
import de.torlatec.android.csc.R;
import de.torlatec.android.tools.sms.SmsTools;
import de.torlatec.android.tools.sound.Mediaplayer;
import de.torlatec.android.tools.storage.PropertyStorage;
import de.torlatec.android.tools.system.SystemInformationTools;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SmsService extends Service {
	public static final String INTENT_EXTRA_SMS_SENDER = "de.torlatec.android.sms.Sender";
	public static final String INTENT_EXTRA_SMS_TEXT = "de.torlatec.android.sms.Text";
	
	/**
	 * Static and overwritten by each bindSmsService() call, so only the latest connection can be
	 * unbound.
	 */
	static ServiceConnection serviceConnection;
	static String tag = "SmsService";
	static SmsService smsService = null;
	SmsServiceListener smsServiceListener = null;
	
	Timer backgroundAlarmTimer = null;
	/**
	 * Timer ticks of the current alarm; reset when a new alarm starts and when the timer is
	 * cancelled.
	 */
	int alarmCount = 0;
	
	/**
	 * <code>binder</code> is an object that can be returned in onBind() method. Rather than using a Messenger object (Handler) as a interface between this
	 * service and its client, a custom Binder implementation is used to customize the interface as necessary. We don't need to perform cross-process interfacing as
	 * this service is running in the same process as its client.
	 */
	private final SmsBinder binder = new SmsBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag,"SmsService Created");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(tag,"SmsService Created");
		
		String sender = intent.getStringExtra(INTENT_EXTRA_SMS_SENDER);
		String text = intent.getStringExtra(INTENT_EXTRA_SMS_TEXT);
		// Both extras are needed; the alarm scan runs before forwarding.
		if (sender != null && text != null) {
			scanForAlarm(sender, text);
			forwardSms(sender, text);
		} else Log.w(tag,"Missing SENDER & TEXT extra data on Intent.");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Gives in-process clients a direct reference to the running service.
	 */
	public class SmsBinder extends Binder {
		public SmsService getService() {
			return SmsService.this;
		}
	}

	public void scanForAlarm(String sender, String text) {
		// is a "sender-phone-number"
		PropertyStorage storage = new PropertyStorage(this);
		String sensorPhone = storage.readString("SENTEL", "");
		storage.close();
		
		// The sender is normalized before comparison with the stored number.
		if (sensorPhone.equals(SmsTools.toStandardFormat(sender)))  {
			// An alarm needs the exact-case data prefix, unlike the receiver's check, plus "alarm"
			// somewhere after the first character.
			Log.i(tag, "SMS comes from sensor phone");
			// check if this was an alarm
			if (text.startsWith(CarSecurityControl.smsDataIdPrefix) && text.indexOf("alarm") > 0) {
				Log.i(tag, "Detected Alarm SMS from Sensor-Phone ... starting Alarm Timer");
				storage = new PropertyStorage(this);
				// Any non-empty value keeps the timer pulsing.
				storage.storeString("ALARMFLAG", ""+new Date().getTime());
				storage.close();
				// start with the alarm sound
				alarmCount = 0;
				if (backgroundAlarmTimer != null) backgroundAlarmTimer.cancel(); // a new alarm replaces a running one
				backgroundAlarmTimer = new Timer();
				// First tick after 16 s, then every 16 s, on the Timer's own thread.
				backgroundAlarmTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.i(tag, "Running Alarm Timer");
						// if alarm_flag is set, play sound
						PropertyStorage storage = new PropertyStorage(SmsService.this);
						String alarmFlag = storage.readString("ALARMFLAG", "");
						storage.close();

						if (!alarmFlag.equals("")) {
							// when flag is there 
							boolean skipAlarmPulse = false;
							boolean cancelAlarmPulse = false;
							alarmCount++;
							// Ticks 1-10 always pulse, and 11-100 pulse only on odd counts. Above
							// 100, counts divisible by 2 or 3 are skipped, e.g. 101 pulses and 102
							// does not. Tick 1001 still pulses and then cancels, about 16016 s
							// (roughly 4.5 h) after the alarm.
							if (alarmCount > 10 && (alarmCount % 2) == 0) skipAlarmPulse = true;
							if (alarmCount > 100 && (alarmCount % 3) == 0) skipAlarmPulse = true;
							if (alarmCount > 1000) cancelAlarmPulse = true;
							
							if (!skipAlarmPulse) {
								Log.i(tag, "Alarm Timer Pulse");
								((Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
								// play sound unless muted
								if (!SystemInformationTools.isSoundOnMute(getApplicationContext())) {
									Mediaplayer.playAudio(getApplicationContext(), R.raw.beep, null);
								}
							} else Log.i(tag, "Skipping Alarm Timer Pulse");
							if (cancelAlarmPulse) {
								Log.i(tag, "Alarm Timer CANCEL by timeout");
								alarmCount = 0;
								// Cancelling from inside the task stops all further runs.
								backgroundAlarmTimer.cancel();
							}
						} else {
							Log.i(tag, "Alarm Timer CANCEL by flag");
							alarmCount = 0;
							backgroundAlarmTimer.cancel();
						}						
					}
				}, 16000, 16000);

			} else Log.i(tag, "SMS comes from sensor phone is not an alarm - ignore for alarm scan");
		} else Log.i(tag, "SMS comes NOT from sensor phone - ignore for alarm scan");
	}
	
	/**
	 * A bound listener gets the data synchronously; otherwise the activity is started with it.
	 */
	public void forwardSms(String sender, String text) {
		Log.i(tag,"Forwarding SMS data to CarSecurityControl Activity");
		
		if (smsServiceListener != null) {
			Log.i(tag,"... by Listener");
			// forward data to SmsServiceListener (for LIVE execution)
			smsServiceListener.processSMS(sender, text);
		} else {
			Log.i(tag,"... by Intent");
			// forward data via Intent (for Activity launching)
			Intent intent = new Intent(getApplicationContext(), CarSecurityControl.class);
			intent.putExtra(INTENT_EXTRA_SMS_SENDER, sender);
			intent.putExtra(INTENT_EXTRA_SMS_TEXT, text);
			// Needed because a service is not an activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);
		}
	}
	
	public void setSmsServiceListener(SmsServiceListener listener) {
		this.smsServiceListener = listener;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed; the listener is attached only once the
	 * asynchronous connection callback arrives.
	 */
	public static void bindSmsService(Context context, final SmsServiceListener listener) {
		Intent intent = new Intent(context.getApplicationContext(), SmsService.class);
		
		serviceConnection = new ServiceConnection()  {
			
			@Override
			public void onServiceDisconnected(ComponentName comp) {
				smsService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName comp, IBinder binder) {
				smsService = ((SmsService.SmsBinder) binder).getService();
				smsService.setSmsServiceListener(listener);
			}
		};
		
		context.bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Detaching the listener first makes later SMS fall back to launching the activity; errors
	 * while unbinding are only printed.
	 */
	public static void unbindSmsService(Context context) {
		try {
			if (smsService != null) smsService.setSmsServiceListener(null);
			if (serviceConnection != null) context.unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
