/*
 * Logs the delivery report for a sent SMS under SmsTools.tag, then unregisters itself from the
 * context given to its constructor, which must be the context it was registered on.
 */
package de.torlatec.android.tools.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// ---when the SMS has been delivered---
class SmsDeliveredReceiver extends BroadcastReceiver {

	private final Context context;

	SmsDeliveredReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Only OK and CANCELED are logged; any other code skips the switch silently.
		switch (getResultCode())
		{
		case Activity.RESULT_OK:
			Log.i(SmsTools.tag, "... Data SMS delivered ...");
			break;
		case Activity.RESULT_CANCELED:
			Log.i(SmsTools.tag, "... ERROR ON REGISTRATION (5) : RADIO OFF ...");
			break;                        
		}
		// Unregistering here makes the receiver one-shot, so it sees only the first delivery
		// report after registration.
		context.unregisterReceiver(this);
	}
}
