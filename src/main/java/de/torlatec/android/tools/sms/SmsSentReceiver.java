/*
 * Logs the send result of an SMS under SmsTools.tag, numbering generic failure, no service, null
 * PDU and radio off as errors 1 to 4. It then unregisters itself from the context given to its
 * constructor.
 */
package de.torlatec.android.tools.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

// ---when the SMS has been sent---
class SmsSentReceiver extends BroadcastReceiver {

	private final Context context;

	SmsSentReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Result codes not listed here produce no log line, but the receiver still unregisters.
		switch (getResultCode())
		{
		case Activity.RESULT_OK:
			Log.i(SmsTools.tag, "... Data SMS send ...");
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			Log.i(SmsTools.tag, "... ERROR ON SMS (1) ...");
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Log.i(SmsTools.tag, "... ERROR ON SMS (2) : NO SERVICE ...");
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			Log.i(SmsTools.tag, "... ERROR ON SMS (3) ...");
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			Log.i(SmsTools.tag, "... ERROR ON SMS (4) : RADIO OFF ...");
			break;
		}
		// Unregistering inside onReceive means only the first send result after registration
		// reaches this instance.
		context.unregisterReceiver(this);
	}
}
