/*
 * Checks the shared helper classes one behaviour at a time under Robolectric: phone numbers, SMS
 * delivery to a static listener, dialogs, audio playback, telephony reads, and the number and
 * string helpers. Wherever the code posts work to the main looper, the test drives that looper by
 * hand.
 */
package de.torlatec.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import de.torlatec.android.csc.sms.Host;
import de.torlatec.android.tools.data.StringTools;
import de.torlatec.android.tools.format.Numbers;
import de.torlatec.android.tools.location.CellNetwork;
import de.torlatec.android.tools.location.MathTools;
import de.torlatec.android.tools.logconsole.LogConsole;
import de.torlatec.android.tools.sms.SmsIncommingListener;
import de.torlatec.android.tools.sms.SmsReceiver;
import de.torlatec.android.tools.sms.SmsTools;
import de.torlatec.android.tools.sound.Mediaplayer;
import de.torlatec.android.tools.ui.Dialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void phoneNumbersGetOneForm() {
		// A leading 00 becomes a plus sign, and spaces, brackets, dashes, slashes and dots are
		// dropped; a number that starts with a single 0 keeps it.
		assertEquals("+4917112345", SmsTools.toStandardFormat("0049 (171) 123-45"));
		assertEquals("+491715", SmsTools.toStandardFormat("+49/171.5"));
		assertEquals("0171555", SmsTools.toStandardFormat("0171 555"));
	}

	@Test
	public void incomingSmsReachesTheListenerAsOneText() throws Exception {
		final List<String> got = new ArrayList<String>();
		SmsReceiver.setListener(new SmsIncommingListener() {
			public void inCommingSMS(String sender, String message) { got.add(sender + ": " + message); }
		});
		// Two PDUs from different senders arrive as one message: the texts are joined in order and
		// the first PDU's sender is reported.
		new SmsReceiver().onReceive(Host.app(), Host.smsReceived(Host.pdu("+49170111", "first "), Host.pdu("+49999", "second")));
		assertEquals(List.of("+49170111: first second"), got);
		SmsReceiver.unssetListener();
		// After the listener is unset, a received SMS reaches no one, so the list keeps its single
		// entry.
		new SmsReceiver().onReceive(Host.app(), Host.smsReceived(Host.pdu("+49170111", "more")));
		assertEquals(1, got.size());
	}

	@Test
	public void infoDialogShowsItsTextUntilOkAndTheWaitDialogEndsByItself() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog info = Dialogs.infoDialog(activity, "Title", "Some text", null);
		assertEquals("Some text", ((TextView) info.findViewById(R.id.text)).getText().toString());
		info.findViewById(R.id.buttonOk).performClick();
		assertFalse(info.isShowing());

		ProgressDialog wait = Dialogs.waitDialog(activity, "Wait", "a moment", 50);
		assertTrue(wait.isShowing());
		// Sleeping in real time and then idling the main looper lets the dialog's own close run.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wait.isShowing());
	}

	@Test
	public void soundPlaysToItsEndAndAnUnplayableOneIsOnlyLogged() {
		// Every source reports a duration of 200 ms, so after 100 ms the completion callback has
		// not fired, and after 300 ms in total it has.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		final MediaPlayer[] done = {null};
		Mediaplayer.playAudio(Host.app(), R.raw.beep, player -> done[0] = player);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertNull(done[0]);
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		// The END state shows that the player was released after completion, not only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(done[0]).getState()); // released

		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the player knows no such sound
		Mediaplayer.playAudio(Host.app(), R.raw.click, null);
		// A sound that cannot play produces exactly one log entry under this tag, and no exception
		// leaves playAudio.
		assertEquals(1, ShadowLog.getLogsForTag("Tool/Mediaplayer").size());
	}

	@Test
	public void cellNetworkReadsTheCellAndSim() {
		Host.cell(815, 4242);
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setDeviceId("359000000000001");
		assertEquals(4242, CellNetwork.getActualCellID(Host.app()));
		assertEquals(815, CellNetwork.getActualLocalAreaCode(Host.app()));
		assertEquals("de", CellNetwork.getActualCountryCode(Host.app()));
		assertEquals("359000000000001", CellNetwork.getDeviceID(Host.app()));
	}

	@Test
	public void helpersDoWhatTheirCommentsSay() {
		// One degree of latitude along the same meridian comes to about 111,189 m, with 1 m of
		// tolerance.
		assertEquals(111189, MathTools.distance(52, 13, 53, 13), 1);
		assertEquals(0, MathTools.distance(41.1, 13.4, 41.1, 13.4), 0);
		assertEquals("1,234.6", Numbers.doubleF1(1234.56));
		// 0.25 gives 0.2, so ties round to even; doubleFn with -1 digits still turns 1.5 into 2.
		assertEquals("0.2", Numbers.doubleF1(0.25));
		assertEquals("2.5", Numbers.doubleF2(2.5));
		assertEquals("1.235", Numbers.doubleF3(1.23456));
		assertEquals("2", Numbers.doubleFn(1.5, -1));
		assertEquals("aaXaa", StringTools.replaceWordInString("aXa", "a", "aa"));
		// isNumber accepts a sign but no surrounding space, and it is false for null; isNumeric
		// accepts digits only, including leading zeros, and rejects the empty string.
		assertTrue(StringTools.isNumber("-5"));
		assertFalse(StringTools.isNumber(" 5"));
		assertFalse(StringTools.isNumber(null));
		assertTrue(StringTools.isNumeric("007"));
		assertFalse(StringTools.isNumeric("-5"));
		assertFalse(StringTools.isNumeric(""));
		// Word indexes start at zero and a run of spaces counts as one separator; an index past
		// the last word gives null.
		assertEquals("b", LogConsole.getWordFromString(1, "a   b"));
		assertNull(LogConsole.getWordFromString(2, "a b"));
	}
}
