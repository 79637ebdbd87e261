/*
 * Receives incoming SMS broadcasts, rebuilds the message text from its PDUs and passes sender and
 * text to one static listener shared by every instance. Callers install it with setListener and
 * remove it with unssetListener; while none is set, the message is only logged.
 */
package de.torlatec.android.tools.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * SMS Incoming intent receiver. Calls the listener set with {@link #setListener(SmsIncommingListener)} if a SMS has come in.
 *
 */
public class SmsReceiver extends BroadcastReceiver {
		
	public static String tag = "SmsReceiver";

	public static SmsIncommingListener listener = null;
	
	public static void setListener(SmsIncommingListener lis) {
		listener = lis;
	}
	
	public static void unssetListener() {
		listener = null;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "GOT INTENT '" + intent.getAction() + "'");

		// A long SMS arrives as several PDUs whose bodies are joined in order, so parts "Hel" and
		// "lo" give "Hello".
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		String str = "";
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			str += msgs[i].getMessageBody();
		}

		if (listener != null) {
			// The sender is read from the first PDU only.
			listener.inCommingSMS(msgs[0].getOriginatingAddress(), str);
			Log.i(tag, "Called inCommingSMS() on SMS receiver listener ");			
		} 
		else {
			Log.i(tag, "NO LISTENER ON SMS RECEIVER");			
		}
	}

}
