/*
 * Gathers the Robolectric set-up the tests share. services creates the SMS and log console
 * services and registers their binders, so bindService calls from the app connect to them. The
 * controllers are kept so tests can start a service or reach its fields. cell sets the current GSM
 * cell and SIM country, and store and read go through PropertyStorage. pdu and smsReceived build
 * an incoming SMS broadcast. Call services before building an activity, since its onCreate binds
 * at once.
 */
package de.torlatec.android.csc.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import de.torlatec.android.tools.logconsole.LogConsoleService;
import de.torlatec.android.tools.storage.PropertyStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the phone's part that Robolectric only records: it creates the app's two services for
 * their binds and hands a started service its intent. The cell and SIM come from its shadows.
 */
public class Host {

	public static ServiceController<SmsService> smsService;
	public static ServiceController<LogConsoleService> logConsoleService;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void services() {
		smsService = bindable(SmsService.class);
		logConsoleService = bindable(LogConsoleService.class);
	}

	static <T extends Service> ServiceController<T> bindable(Class<T> serviceClass) {
		Intent intent = new Intent(app(), serviceClass);
		// create runs onCreate, and onBind on that instance gives the binder handed to later binds
		// for this intent.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), serviceClass), controller.get().onBind(intent));
		return controller;
	}

	/** Runs SmsService.onStart with the intent of the last startService call. */
	public static void startSmsService() {
		List<Intent> started = shadowOf(app()).getAllStartedServices();
		// The newest started intent is used, with flags 0 and start id 1.
		smsService.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
	}

	/** Takes the alarm pulse that SmsService scheduled off its timer, to be run by the test. */
	public static TimerTask alarmPulse() throws Exception {
		Timer timer = smsService.get().backgroundAlarmTimer;
		// Timer keeps its tasks in a private queue object whose own array is a heap with slot 0
		// unused, so slot 1 holds the next task due.
		Field queueField = Timer.class.getDeclaredField("queue");
		queueField.setAccessible(true);
		Object queue = queueField.get(timer);
		Field tasks = queue.getClass().getDeclaredField("queue");
		tasks.setAccessible(true);
		TimerTask pulse = ((TimerTask[]) tasks.get(queue))[1];
		// Cancelling ends the timer thread; the task object is still returned and can be run
		// directly.
		timer.cancel();
		return pulse;
	}

	public static void store(String name, String value) {
		PropertyStorage storage = new PropertyStorage(app());
		storage.storeString(name, value);
		storage.close();
	}

	public static String read(String name) {
		PropertyStorage storage = new PropertyStorage(app());
		// "" comes back when the name is not stored, so tests compare with "" for absent.
		String value = storage.readString(name, "");
		storage.close();
		return value;
	}

	public static void cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		TelephonyManager tm = app().getSystemService(TelephonyManager.class);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setSimCountryIso("de");
	}

	/** An SMS-DELIVER PDU as the network hands it on, text in UCS-2. */
	public static byte[] pdu(String sender, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: "+49170111" gives the digits "49170111", written with length 8 and type 0x91.
		String digits = sender.replace("+", "");
		out.write(0); // no service centre
		out.write(0x04); // SMS-DELIVER
		out.write(digits.length());
		// GSM type-of-address: international for a leading "+", otherwise unknown number type.
		out.write(sender.startsWith("+") ? 0x91 : 0x81);
		// An odd digit count is padded with F to fill the last byte.
		if (digits.length() % 2 == 1) digits += "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are packed two per byte, second digit in the high nibble, so "49" becomes
			// 0x94.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0); // protocol
		out.write(0x08); // UCS-2
		out.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0, 0, 0}); // sent at
		// UCS-2 text as UTF-16 big-endian; the length byte counts bytes, so "hello" gives 10.
		byte[] body = text.getBytes("UTF-16BE");
		out.write(body.length);
		out.write(body);
		return out.toByteArray();
	}

	public static Intent smsReceived(byte[]... pdus) {
		// Each PDU is one part; passing several gives a multi-part SMS.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus);
	}
}
