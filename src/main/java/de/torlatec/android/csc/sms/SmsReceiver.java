/*
 * Receives incoming SMS broadcasts and rebuilds the full text by joining all PDU parts in order.
 * The sender is taken from the first part. Only messages whose text starts with the app's data
 * prefix, compared case-insensitively, are passed on; they go to SmsService as a start Intent
 * carrying the sender and text. sendSMS logs the number and delegates to SmsTools.
 */
package de.torlatec.android.csc.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import de.torlatec.android.csc.CarSecurityControl;
import de.torlatec.android.tools.logconsole.LogConsole;
import de.torlatec.android.tools.sms.SmsTools;

/**
 * BroadcastReceiver that receives incoming SMS messages which are addressed to this application and starts the service {@link SmsService}
 * 
 */
public class SmsReceiver extends BroadcastReceiver {
	public static String tag = "SmsReceiver";

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "GOT INTENT '"+intent.getAction()+"'");

		// collect SMS text from multi-part message
		Object[] messages = (Object[]) intent.getExtras().get("pdus");
		// One SmsMessage is built per PDU, and the bodies of a multi-part message are concatenated
		// in array order.
		SmsMessage[] smsMessage = new SmsMessage[messages.length];
		String text = "";
		for (int n = 0; n < messages.length; n++) {
			smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
			text += smsMessage[n].getMessageBody();
		}
		// collect sender phone number from first SMS part
		String sender = smsMessage[0].getOriginatingAddress();
		
		boolean ignore = false;
		
		// skip to process if it is not the data section
		Log.i(tag, "Checking SMS");
		if (text == null) {Log.e(tag,"SMS Text is NULL"); ignore=true;}
		else {
			// Lower-casing both sides makes the prefix test ignore case.
			String comp = text.toLowerCase();
			if(!comp.startsWith(CarSecurityControl.smsDataIdPrefix.toLowerCase())) {
				Log.i(tag,"SMS has not data prefix for CarSecurityControl ... ignoring.");
				ignore = true;
			}
		}
		if (!ignore) {
			Log.i(tag,"pushing SMS data to smsService by Intent");
			Intent newIntent = new Intent(context, SmsService.class);
			newIntent.putExtra(SmsService.INTENT_EXTRA_SMS_SENDER, sender);
			newIntent.putExtra(SmsService.INTENT_EXTRA_SMS_TEXT, text);
			// The service receives this Intent in its start callback.
			context.startService(newIntent); // starting the service ...
		}

	}
	
	/**
	 * The send and delivery receivers are passed through unchanged to SmsTools.
	 */
	public static void sendSMS(Context context, String phoneNumber, String message, 
			BroadcastReceiver sendEvent, BroadcastReceiver deliveredEvent) {
		LogConsole.log("Sending SMS to "+phoneNumber);
		SmsTools.sendSMS(context, phoneNumber, message,  sendEvent, deliveredEvent) ;
	}
}
